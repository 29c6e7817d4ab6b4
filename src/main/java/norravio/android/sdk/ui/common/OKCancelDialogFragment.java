/*
 * Two-button alert dialog that reports a press on either button as an OKCancelMsg on the default
 * EventBus instead of through a callback. newInstance packs the title, message, button labels, a
 * caller-chosen id and an options Bundle into the fragment arguments. onCreate reads the id and
 * options back, and onCreateDialog builds the AlertDialog from the remaining strings. Because all
 * state lives in the arguments, the fragment manager can recreate the dialog without losing it.
 */
package norravio.android.sdk.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bytedance.applog.tracker.Tracker;

import org.greenrobot.eventbus.EventBus;

public class OKCancelDialogFragment extends DialogFragment {

    /**
     * Argument keys; newInstance writes each value under a key and onCreate and onCreateDialog
     * read it back under the same key.
     */
    private static final String KEY_TITLE         = "key.TITLE";
    private static final String KEY_MESSAGE       = "key.MESSAGE";
    private static final String KEY_POSITIVE_TEXT = "key.POSITIVE_TEXT";
    private static final String KEY_NEGATIVE_TEXT = "key.NEGATIVE_TEXT";
    private static final String KEY_DIALOG_ID     = "key.DIALOG_ID";
    private static final String KEY_OPTIONS       = "key.OPTIONS";
    private int    mDialogId;
    private Bundle mOptions;

    /**
     * dialogId lets subscribers tell apart several dialogs that post the same message type, and
     * options is handed back in the message so the caller can attach its own context.
     */
    public static OKCancelDialogFragment newInstance(String title,
                                                     String message,
                                                     String positiveText,
                                                     String negativeText,
                                                     int dialogId,
                                                     Bundle options) {

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positiveText);
        args.putString(KEY_NEGATIVE_TEXT, negativeText);
        args.putInt(KEY_DIALOG_ID, dialogId);
        args.putBundle(KEY_OPTIONS, options);
        OKCancelDialogFragment fragment = new OKCancelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails at once when the fragment was built without newInstance, since onCreateDialog also
        // reads the arguments without a check.
        if (getArguments() == null) {
            throw new NullPointerException();
        }
        mDialogId = getArguments().getInt(KEY_DIALOG_ID);
        mOptions = getArguments().getBundle(KEY_OPTIONS);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(getArguments().getString(KEY_POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        // which holds the platform button constant, so a subscriber separates OK
                        // from Cancel by comparing it with DialogInterface.BUTTON_POSITIVE.
                        EventBus.getDefault().post(new OKCancelMsg(which, mDialogId, mOptions));
                    }
                })
                .setNegativeButton(getArguments().getString(KEY_NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        EventBus.getDefault().post(new OKCancelMsg(which, mDialogId, mOptions));
                    }
                })
                .create();
        return alertDialog;
    }

    /**
     * Event posted for either button; its fields are final and its constructor is private, so only
     * this dialog creates it.
     */
    public static class OKCancelMsg {

        public final int  which;
        public final int    dialogId;
        public final Bundle options;

        private OKCancelMsg(int which, int dialogId, Bundle options) {
            this.which = which;
            this.dialogId = dialogId;
            this.options = options;
        }
    }
}
