/*
 * Identifies a location inside a sandbox as a sub path plus the sandbox's encoded id and magic
 * value, and passes it through Parcels and through intent extras under EXTRA_NORRAVIO_PATH.
 */
package norravio.android.sdk.ui.norravio

import android.os.Parcel
import android.os.Parcelable
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.util.SandboxUtils

data class NorravioPath(val sandbox: Sandbox, val subPath: String = "") : Parcelable {
    /**
     * Derived from sandbox at construction and not parceled, so both values are recomputed when an
     * instance is restored.
     */
    val sandboxId: String = SandboxUtils.encodeSandboxId(sandbox)
    val magicId: String = SandboxUtils.encodeMagic(sandbox)
    /**
     * Declared outside the primary constructor, so it is left out of equals, hashCode and copy,
     * and a copy starts with it empty again.
     */
    var displayPath = ""

    companion object {

        const val EXTRA_NORRAVIO_PATH = "extra_norravio_path"

        @JvmField
        val CREATOR = object : Parcelable.Creator<NorravioPath> {
            override fun createFromParcel(source: Parcel): NorravioPath {
                return NorravioPath(source)
            }

            override fun newArray(size: Int): Array<NorravioPath?> {
                return arrayOfNulls(size)
            }
        }
    }

    constructor(source: Parcel) : this(
        source.readParcelable<Sandbox>(Sandbox::class.java.classLoader)!!,
        source.readString()!!
    ) {
        displayPath = source.readString()!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeParcelable(sandbox, 0)
        writeString(subPath)
        writeString(displayPath)
    }

    override fun describeContents() = 0
}
