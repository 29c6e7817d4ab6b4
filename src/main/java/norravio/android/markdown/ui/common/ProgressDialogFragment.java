/*
 * Shows a cancellable AlertDialog with a title, a message and a custom progress layout whose
 * message line can be updated while the dialog is open. onCreateDialog inflates the layout and
 * keeps its TextView, and setProgress writes into it. A user cancel is forwarded to the listener
 * given through setOnCancelListener.
 */
package norravio.android.markdown.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import norravio.android.markdown.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "key.TITLE";
    private static final String KEY_MESSAGE = "key.MESSAGE";
    /**
     * Null until onCreateDialog runs, so setProgress calls made before the dialog is created are
     * dropped.
     */
    private TextView tvMessage;
    private DialogInterface.OnCancelListener onCancelListener;

    public static ProgressDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the text rather than appending: "3/10" followed by "4/10" shows only "4/10".
     */
    public void setProgress(String msg) {
        if (tvMessage != null) {
            tvMessage.setText(msg);
        }
    }

    /**
     * Called when the user cancels the dialog (back or outside touch); DialogFragment owns the
     * dialog's own cancel listener, so callers set theirs here.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The base handling runs first, then the caller's listener receives the same dialog.
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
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
        if (getContext() == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        } else if (getActivity() == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true);
        // Inflated with a null parent because the AlertDialog hosts the view itself; its
        // tv_message backs setProgress.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_progress_dialog, null);
        tvMessage = view.findViewById(R.id.tv_message);
        builder.setView(view);
        Dialog dialog = builder.create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        return dialog;
    }
}
