/*
 * Stores one path under a fixed key in the "sp_manager" preferences.
 */
package norravio.android.markdown.utils

import android.text.TextUtils

import norravio.androidx.common.utils.NSharePerference

object SPManager : NSharePerference("sp_manager") {


    /**
     * A missing or empty stored value both read back as null.
     */
    fun getNoSaveNewFile(): String? = get(KEY_NO_SAVE_LOCAL_PATH, "").takeIf { !TextUtils.isEmpty(it) }
    fun putNoSaveNewFile(path: String) { put(KEY_NO_SAVE_LOCAL_PATH, path) }
    fun removeNoSaveNewFile() { remove(KEY_NO_SAVE_LOCAL_PATH) }

    private const val KEY_NO_SAVE_LOCAL_PATH = "NO_SAVE_LOCAL_PATH"


}
