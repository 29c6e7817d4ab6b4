/*
 * Models one entry of a sandbox listing, either a sandbox root built from a Sandbox or a file or
 * folder built from its Metadata, and passes it between components as a Parcelable. The companion
 * builders set the type flags, size and path, and the Parcel constructor reads the fields in the
 * same order that writeToParcel writes them.
 */
package norravio.android.sdk.ui.norravio

import android.os.Parcel
import android.os.Parcelable
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.util.MetadataUtils
import norravio.android.sdk.util.StringUtils

data class NorravioFile(
    var name: String,
    val path: String = "/",
    val size: Long,
    val isDirectory: Boolean,
    val isFile: Boolean,
    val isSyncDirectory: Boolean = false,
    val sandbox: Sandbox,
    val metadata: Metadata? = null,
) : Parcelable {
    /**
     * Takes the text from the last dot onward, dot included, so "a.tar.gz" gives ".gz" and a name
     * with no dot gives "". The value is computed on first use, so a later change to name does not
     * alter it.
     */
    val suffix: String by lazy {
        if (name.lastIndexOf(".") >= 0)
            name.substring(name.lastIndexOf("."))
        else
            ""
    }

    val fileSize: String by lazy {
        StringUtils.readableFileSize(size)
    }

    companion object {
        /**
         * A sandbox root is a sync directory at the default path "/", sized by the sandbox's used
         * space, with no metadata.
         */
        fun buildWithSandbox(sandbox: Sandbox): NorravioFile {
            return NorravioFile(
                name = sandbox.name ?: "",
                size = sandbox.usedSpace,
                isDirectory = true,
                isFile = false,
                isSyncDirectory = true,
                sandbox = sandbox
            )
        }

        /**
         * isFile is always the opposite of isDirectory here.
         */
        fun buildWithMetadata(sandbox: Sandbox, metadata: Metadata): NorravioFile {
            return NorravioFile(
                name = MetadataUtils.getDisplayName(metadata),
                path = metadata.path,
                size = metadata.size,
                isDirectory = MetadataUtils.isDirectory(metadata),
                isFile = !MetadataUtils.isDirectory(metadata),
                isSyncDirectory = false,
                sandbox = sandbox,
                metadata = metadata
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NorravioFile> {
            override fun createFromParcel(source: Parcel): NorravioFile {
                return NorravioFile(source)
            }

            override fun newArray(size: Int): Array<NorravioFile?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Booleans are read back from the 1 or 0 ints that writeToParcel writes. Metadata is not in
     * the parcel, so a restored instance keeps its default of null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readLong(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readParcelable<Sandbox>(Sandbox::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(path)
        writeLong(size)
        writeInt(if (isDirectory) 1 else 0)
        writeInt(if (isFile) 1 else 0)
        writeInt(if (isSyncDirectory) 1 else 0)
        writeParcelable(sandbox, 0)
    }

    override fun describeContents() = 0
}
