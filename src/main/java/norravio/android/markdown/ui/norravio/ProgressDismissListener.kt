/*
 * Marks dialog cancel listeners for progress dialogs, adding no members.
 */
package norravio.android.markdown.ui.norravio

import android.content.DialogInterface

interface ProgressDismissListener: DialogInterface.OnCancelListener
