/*
 * Shows a plain confirmation AlertDialog with a title, a message and two buttons whose texts come
 * from the arguments bundle written by newInstance. Each button reports the click to the Tracker,
 * calls the caller's listener if one is set, and then dismisses. The listeners are held only in
 * fields, so a fragment the system recreates has none, and its buttons just close it.
 */
package norravio.android.markdown.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bytedance.applog.tracker.Tracker;

public class OKCancelDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "key.TITLE";
    private static final String KEY_MESSAGE = "key.MESSAGE";
    private static final String KEY_POSITIVE_TEXT = "key.POSITIVE_TEXT";
    private static final String KEY_NEGATIVE_TEXT = "key.NEGATIVE_TEXT";

    private DialogInterface.OnClickListener positiveButtonListener;
    private DialogInterface.OnClickListener negativeButtonListener;

    public static OKCancelDialogFragment newInstance(String title, String message, String positiveText, String negativeText) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positiveText);
        args.putString(KEY_NEGATIVE_TEXT, negativeText);

        OKCancelDialogFragment fragment = new OKCancelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this for chaining; a null listener means the button only closes the dialog.
     */
    public OKCancelDialogFragment setPositiveButtonListener(DialogInterface.OnClickListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
        return this;
    }

    public OKCancelDialogFragment setNegativeButtonListener(DialogInterface.OnClickListener negativeButtonListener) {
        this.negativeButtonListener = negativeButtonListener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String message = "";
        // Title and message fall back to empty strings when no arguments were set.
        if (getArguments() != null) {
            title = getArguments().getString(KEY_TITLE);
            message = getArguments().getString(KEY_MESSAGE);
        }

        // Throws instead of building a dialog when the fragment has no context.
        if (getContext() == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getArguments().getString(KEY_POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    // The caller's listener runs before dismiss, so it still receives the live
                    // dialog and BUTTON_POSITIVE as the id.
                    public void onClick(DialogInterface dialog, int id) {
                        Tracker.onClick(dialog, id);
                        if (positiveButtonListener != null) {
                            positiveButtonListener.onClick(dialog, id);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getArguments().getString(KEY_NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    // Same order as the positive button; here the caller receives BUTTON_NEGATIVE
                    // as the id.
                    public void onClick(DialogInterface dialog, int id) {
                        Tracker.onClick(dialog, id);
                        if (negativeButtonListener != null) {
                            negativeButtonListener.onClick(dialog, id);
                        }
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
