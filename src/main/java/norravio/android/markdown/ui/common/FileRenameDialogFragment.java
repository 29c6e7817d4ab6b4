/*
 * Asks for a new file name in an AlertDialog whose text field is prefilled with the current name,
 * and validates the entry before passing it on. onCreateDialog builds the dialog and keeps the
 * positive handler in positiveClick. onStart then attaches that handler directly to the shown
 * button, so a rejected name shows a toast and leaves the dialog open. Only a name that passes
 * every check reaches the caller's OnPositiveBtnClickListener, after which the dialog is
 * dismissed.
 */
package norravio.android.markdown.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bytedance.applog.tracker.Tracker;

import norravio.android.markdown.R;
import norravio.android.sdk.util.StringUtils;
import norravio.android.markdown.utils.UiUtils;

public class FileRenameDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "key.TITLE";
    private static final String KEY_MESSAGE = "key.MESSAGE";
    private static final String KEY_POSITIVE_TEXT = "key.POSITIVE_TEXT";
    private static final String KEY_NEGATIVE_TEXT = "key.NEGATIVE_TEXT";

    private OnPositiveBtnClickListener positiveBtnListener;
    private DialogInterface.OnClickListener negativeBtnListener;
    /**
     * Set inside onCreateDialog and read by onStart, which runs later, so it is non-null when the
     * button is rewired.
     */
    private DialogInterface.OnClickListener positiveClick;

    public static FileRenameDialogFragment newInstance(String title, String message, String positiveText, String negativeText) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positiveText);
        args.putString(KEY_NEGATIVE_TEXT, negativeText);

        FileRenameDialogFragment fragment = new FileRenameDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FileRenameDialogFragment setPositiveBtnListener(OnPositiveBtnClickListener positiveBtnListener) {
        this.positiveBtnListener = positiveBtnListener;
        return this;
    }

    public FileRenameDialogFragment setNegativeBtnListener(DialogInterface.OnClickListener negativeBtnListener) {
        this.negativeBtnListener = negativeBtnListener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String message = "";
        if (getArguments() != null) {
            title = getArguments().getString(KEY_TITLE);
            message = getArguments().getString(KEY_MESSAGE);
        }

        // Both checks throw, so the dialog is only built while the fragment is attached to a host
        // activity.
        if (getContext() == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        } else if (getActivity() == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }

        AlertDialog.Builder build = new AlertDialog.Builder(getContext());

        View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_file_rename_dialog, null);
        EditText etContent = root.findViewById(R.id.et_dialog_content);
        if (StringUtils.isNotEmpty(message)) {
            etContent.setText(message);
            etContent.setSelection(message.length());
        }
        build.setTitle(title)
                .setView(root)
                .setPositiveButton(getArguments().getString(KEY_POSITIVE_TEXT), positiveClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);
                        String content = etContent.getText().toString();
                        // Checks run in order, and each failure shows its own toast and returns
                        // without dismissing: empty text, then more than 50 UTF-16 chars (a
                        // 51-character name fails here), then a forbidden character.
                        if (content.length() <= 0) {
                            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_null);
                            return;
                        }
                        if (content.length() > 50) {
                            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_over_length);
                            return;
                        }
                        // For example, "my notes.md" is rejected for its space and "a:b.md" for
                        // its colon.
                        if (fileNameFilter(content)) {
                            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_error);
                            return;
                        }
                        if (positiveBtnListener != null) {
                            positiveBtnListener.onClick(dialog, content);
                        }
                        // Reached only for an accepted name, after the listener has already run.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getArguments().getString(KEY_NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tracker.onClick(dialog, which);

                        if (negativeBtnListener != null) {
                            negativeBtnListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
        return build.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton only returns the buttons once it is shown,
        // so this call must come first.
        super.onStart();
        // AlertDialog buttons always dismiss; taking the click here lets a rejected name keep the
        // dialog open with its text (the handler dismisses on success itself).
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Only the positive button is rewired; the negative button still closes through the
            // stock handling after its listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveClick.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                }
            });
        }
    }

    /**
     * Returns true, meaning rejected, when the name contains a backslash, slash, colon or question
     * mark (ASCII or full-width), double quote, angle bracket, vertical bar, asterisk or any
     * whitespace.
     */
    public boolean fileNameFilter(String str) {
        String regEx = ".*[\\\\/:?：？\"<>|*\\s].*";
        return str.matches(regEx);
    }

    public interface OnPositiveBtnClickListener {
        void onClick(DialogInterface dialog, String content);
    }
}
