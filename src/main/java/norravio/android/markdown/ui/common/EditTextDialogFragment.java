/*
 * Shows a dialog with a title, a subtitle, an editable text field and two buttons, built from a
 * custom layout rather than an AlertDialog. newInstance stores every text in the arguments bundle.
 * The click listeners are plain fields set through chainable setters, so they are gone after the
 * system recreates the fragment. onCreateView fills the views from the arguments and wires the
 * buttons, and onStart then sizes the window once the dialog exists.
 */
package norravio.android.markdown.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.applog.tracker.Tracker;

import norravio.android.markdown.R;

public class EditTextDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "key.TITLE";
    private static final String KEY_SUB_TITLE = "key.SUB_TITLE";
    private static final String KEY_MESSAGE = "key.MESSAGE";
    private static final String KEY_POSITIVE_TEXT = "key.POSITIVE_TEXT";
    private static final String KEY_NEGATIVE_TEXT = "key.NEGATIVE_TEXT";

    private OnPositiveClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;

    public static EditTextDialogFragment newInstance(String title, String subTitle, String message, String positiveText, String negativeText) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_SUB_TITLE, subTitle);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_TEXT, positiveText);
        args.putString(KEY_NEGATIVE_TEXT, negativeText);

        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    public EditTextDialogFragment setPositiveClickListener(OnPositiveClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
        return this;
    }

    public EditTextDialogFragment setNegativeClickListener(View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Removes the window's own title bar because the layout supplies its own title and
        // subtitle views. This has to happen before the content view is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        String title = null;
        String subTitle = null;
        String message = null;
        String positiveText = null;
        String negativeText = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE);
            subTitle = bundle.getString(KEY_SUB_TITLE);
            message = bundle.getString(KEY_MESSAGE);
            positiveText = bundle.getString(KEY_POSITIVE_TEXT);
            negativeText = bundle.getString(KEY_NEGATIVE_TEXT);
        }

        View root = inflater.inflate(R.layout.fragment_edit_text_dialog, container);
        TextView tvTitle = root.findViewById(R.id.tv_dialog_title);
        TextView tvSubTitle = root.findViewById(R.id.tv_dialog_sub_title);
        EditText etContent = root.findViewById(R.id.et_dialog_content);
        TextView btnPositive = root.findViewById(R.id.btn_dialog_positive);
        TextView btnNegative = root.findViewById(R.id.btn_dialog_negative);

        tvTitle.setText(title);
        tvSubTitle.setText(subTitle);
        // A null or empty message leaves the field blank; otherwise the cursor goes to the end, so
        // "draft" puts it at position 5.
        if (!TextUtils.isEmpty(message)) {
            etContent.setText(message);
            etContent.setSelection(message.length());
        }
        btnPositive.setText(positiveText);
        btnNegative.setText(negativeText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                // The text is read at click time, so it includes whatever the user typed.
                String content = etContent.getText().toString();
                if (positiveClickListener != null) {
                    // The entered text is also stored as the button's tag, and the listener runs
                    // before dismiss.
                    v.setTag(content);
                    positiveClickListener.onClick(v, content);
                }
                // Dismisses whether or not a listener is set; the text is not checked.
                dismiss();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.onClick(v);
                if (negativeClickListener != null) {
                    negativeClickListener.onClick(v);
                }
                dismiss();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        // Until the dialog, the activity and the window all exist there is nothing to size, so the
        // default layout stays.
        if (dialog == null || activity == null || dialog.getWindow() == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Takes 90% of the screen width, truncated: a 1080-pixel-wide display gives a 972-pixel
        // dialog, and the height wraps the content.
        int dialogWidth = (int) (dm.widthPixels * 0.9);
        int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
    }

    public interface OnPositiveClickListener {
        void onClick(View v, String text);
    }
}
