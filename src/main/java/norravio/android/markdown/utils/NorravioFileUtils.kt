/*
 * Holds a ROOT sentinel and tests whether a file is that root, either as the same value or as a
 * field-by-field match.
 */
package norravio.android.markdown.utils

import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.sdk.model.Sandbox

object NorravioFileUtils {

    val ROOT = MyNorravioFile("root", "", 0, true, false, true, Sandbox())

    /**
     * If equality fails, a file still counts as root when its directory and sync flags, name,
     * absolute path, sandbox id and magic all match ROOT.
     */
    fun isRootNorravioDirectory(norravioFile: MyNorravioFile): Boolean {
        if (norravioFile == ROOT) return true
        if (norravioFile.isDirectory != ROOT.isDirectory) return false
        if (norravioFile.isSyncDirectory != ROOT.isSyncDirectory) return false
        if (ROOT.name != norravioFile.name) return false
        if (ROOT.absolutePath != norravioFile.absolutePath) return false
        if (ROOT.sandbox.sandboxId != norravioFile.sandbox.sandboxId) return false
        if (ROOT.sandbox.magic != norravioFile.sandbox.magic) return false
        return true
    }
}
