/*
 * Preferences store named "fileLock" with no members of its own.
 */
package norravio.android.markdown.utils

import norravio.androidx.common.utils.NSharePerference

object FileLockSP : NSharePerference("fileLock") {
}
