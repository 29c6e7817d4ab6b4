/*
 * A Parcelable model for a remote file, folder or sandbox root that the UI lists. The companion
 * builders fill its fields either from a sandbox alone or from a sandbox and its metadata. Display
 * strings for suffix, date and size are derived lazily from the stored fields. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them.
 */
package norravio.android.markdown.data.bean

import android.os.Parcel
import android.os.Parcelable
import java.util.Date
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.TimeUtils
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.util.MetadataUtils

data class MyNorravioFile (
    var name: String,
    val absolutePath: String = "/",
    val size: Long,
    val isDirectory: Boolean,
    val isFile: Boolean,
    val isSyncDirectory: Boolean = false,
    val sandbox: Sandbox,
    val metadata: Metadata? = null
) : Parcelable {

    /**
     * The suffix keeps the dot and uses the last one, so notes.tar.md gives .md and a name with no
     * dot gives "". It is computed once, so a later change to name does not update it.
     */
    val suffix: String by lazy { if (name.lastIndexOf(".") >= 0) name.substring(name.lastIndexOf(".")) else "" }
    /**
     * mtime is treated as seconds and multiplied by 1000 for Date. With no metadata, such as a
     * sandbox root, the date is "".
     */
    val updateTime: String by lazy { if (metadata != null) TimeUtils.getReadableDate(Date(metadata.mtime * 1000)) else "" }
    val fileSize: String by lazy { FileUtil.readableFileSize(size) }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MyNorravioFile> {
            override fun createFromParcel(source: Parcel): MyNorravioFile = MyNorravioFile(source)
            override fun newArray(size: Int): Array<MyNorravioFile?> = arrayOfNulls(size)
        }


        /**
         * 构造 file 用来展示为文件夹，可以进入
         */
        fun buildWithSandbox(sandbox: Sandbox): MyNorravioFile {
            // A sandbox root: the path is "/", the size is the sandbox's used space, and it is
            // marked as a directory and a sync directory, with no metadata.
            return MyNorravioFile(sandbox.name ?: "", "/", sandbox.usedSpace, true, false, true, sandbox)
        }

        /**
         * 构造 file 用来展示文件或者文件夹
         */
        fun buildWithMetadata(sandbox: Sandbox, metadata: Metadata): MyNorravioFile {
            // isFile is always the negation of isDirectory here, and isSyncDirectory is false.
            return MyNorravioFile(
                MetadataUtils.getDisplayName(metadata),
                metadata.path,
                metadata.size,
                MetadataUtils.isDirectory(metadata),
                !MetadataUtils.isDirectory(metadata),
                false,
                sandbox,
                metadata
            )
        }
    }

    /**
     * The booleans are read back from ints, with 1 meaning true. Sandbox is required, while
     * metadata may be null.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readLong(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readParcelable<Sandbox>(Sandbox::class.java.classLoader)!!,
        source.readParcelable<Metadata>(Metadata::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(absolutePath)
        writeLong(size)
        writeInt(if (isDirectory) 1 else 0)
        writeInt(if (isFile) 1 else 0)
        writeInt(if (isSyncDirectory) 1 else 0)
        writeParcelable(sandbox, 0)
        // writeParcelable also writes a null metadata, which the constructor reads back as null.
        writeParcelable(metadata, 0)
    }
}
