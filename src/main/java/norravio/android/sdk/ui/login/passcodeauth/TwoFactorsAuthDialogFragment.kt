/*
 * Builds an alert around an inflated code field. OK checks the text and then either posts a
 * PasscodeMsg on the default EventBus or shows a toast. Cancel only closes the dialog. Whatever
 * subscribes to PasscodeMsg acts on the code, so the dialog never talks to a presenter itself.
 */
package norravio.android.sdk.ui.login.passcodeauth

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.bytedance.applog.tracker.Tracker

import norravio.android.sdk.R
import norravio.android.sdk.util.Validator

import org.greenrobot.eventbus.EventBus

/**
 * Asks for the authenticator-app code and posts it as a PasscodeMsg.
 */
class TwoFactorsAuthDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because AlertDialog supplies the container, so the layout
        // root's params are not applied.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.ns_dialog_two_factors_auth, null)
        val passcodeEdit = view.findViewById<EditText>(R.id.et_two_factors_passcode)
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.module_welcome_two_factors_auth_title)
                .setView(view)
                .setPositiveButton(R.string.common_ok) { dialog, which ->
                    Tracker.onClick(dialog, which)
                    val passcode = passcodeEdit.text.toString()
                    // The positive button closes the dialog in both branches, so after an invalid
                    // code the user has to open it again.
                    if (Validator.isPasscode(passcode)) {
                        EventBus.getDefault().post(PasscodeMsg(passcode))
                    } else {
                        // Uses the same message as PasscodeFragment, so both passcode entries
                        // report a bad code alike.
                        Toast.makeText(requireContext(), R.string.verifyphone_invaild_passcode_message, Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(R.string.common_cancel, null)
                .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(): TwoFactorsAuthDialogFragment {
            return TwoFactorsAuthDialogFragment()
        }
    }
}
