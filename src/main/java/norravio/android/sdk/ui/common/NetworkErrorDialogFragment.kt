/*
 * Shows a fixed alert about a failed connection, wrapped in a DialogFragment so the fragment
 * manager recreates it after a configuration change. newInstance just calls the empty constructor
 * that this recreation requires.
 */
package norravio.android.sdk.ui.common

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import norravio.android.sdk.R

/**
 * Tells the user the server could not be reached; OK only closes it.
 */
class NetworkErrorDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.module_welcome_network_error_title)
                .setMessage(R.string.module_welcome_network_error_text)
                .setPositiveButton(R.string.common_ok, null)
                .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(): NetworkErrorDialogFragment {
            return NetworkErrorDialogFragment()
        }
    }
}
