/*
 * Shows a blocking progress dialog with a transparent window that neither back presses nor outside
 * touches can cancel. The companion helpers share the FRAGMENT_TAG_PROGRESS tag.
 * showProgressDialog adds a new instance under that tag, and dismissProgressDialog looks the tag
 * up to close whichever fragment holds it. Callers therefore open and close the dialog through the
 * FragmentManager rather than keeping a reference to it.
 */
package norravio.android.sdk.ui.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import norravio.android.sdk.R

internal class ProgressDialogFragment : DialogFragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        dialog?.run {
            this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.setCancelable(false)
            this.setCanceledOnTouchOutside(false)
            // The back key is consumed here, so pressing it leaves the dialog open. Every other
            // key returns false and passes through.
            this.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return@setOnKeyListener true
                }
                false
            }
        }
        return inflater.inflate(R.layout.ns_fragment_progress_dialog, container, false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // If the transaction or show throws, for example after state is saved, the stack trace is
        // printed and the dialog does not appear.
        try {
            // Remove any previous attachment of this fragment before showing it again
            val transaction = manager.beginTransaction()
            transaction.remove(this).commit()
            super.show(manager, tag)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    companion object {

        const val FRAGMENT_TAG_PROGRESS = "fragment.tag.PROGRESS"

        fun newInstance(): ProgressDialogFragment {
            return ProgressDialogFragment()
        }

        fun showProgressDialog(supportFragmentManager: FragmentManager) {
            val progressDialogFragment = ProgressDialogFragment()
            progressDialogFragment.show(supportFragmentManager, FRAGMENT_TAG_PROGRESS)
        }

        fun dismissProgressDialog(supportFragmentManager: FragmentManager) {
            (supportFragmentManager
                    .findFragmentByTag(FRAGMENT_TAG_PROGRESS) as? DialogFragment).let {
                // When no fragment has the tag, or it is not a DialogFragment, the cast yields
                // null and nothing happens. Dismissing while allowing state loss avoids a crash
                // when state is already saved.
                it?.dismissAllowingStateLoss()
            }
        }
    }
}
