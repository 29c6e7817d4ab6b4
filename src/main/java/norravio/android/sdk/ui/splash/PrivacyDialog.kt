/*
 * Shows a consent dialog that cannot be dismissed by back or outside taps, so only its agree and
 * cancel buttons close it. newInstance stores a replacement string in the arguments, and onCreate
 * reads it back. onViewCreated inserts that string into two string resources: one becomes plain
 * paragraph text, and the other is parsed as HTML with tappable links. The two buttons dismiss the
 * dialog and then invoke callbacks set through chained setters; agree also records the consent
 * through SPManager first.
 */
package norravio.android.sdk.ui.splash

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bytedance.applog.tracker.Tracker
import norravio.android.sdk.R
import norravio.android.sdk.ui.web.H5ClickableSpan
import norravio.android.sdk.util.SPManager

class PrivacyDialog : DialogFragment() {
    companion object {
        private const val KEY_REPLACE = "key.REPLACE"

        /**
         * The string goes into the arguments Bundle so it survives the fragment being recreated,
         * unlike the two callback fields.
         */
        fun newInstance(replace: String): PrivacyDialog = PrivacyDialog()
            .apply {
                arguments = Bundle().apply {
                    putString(KEY_REPLACE, replace)
                }
            }
    }

    /**
     * Held only in fields, so a dialog recreated by the system has null callbacks and its buttons
     * just dismiss.
     */
    private var onCancelCallback: View.OnClickListener? = null
    private var onAgreeCallback: View.OnClickListener? = null

    /**
     * Filled in onCreate, before onViewCreated and setReplaceString read it.
     */
    lateinit var replace: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // Both `!!` throw if the dialog was built without newInstance or the key holds no string.
        replace = arguments!!.getString(KEY_REPLACE)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_privacy, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_paragraph).setReplaceString(R.string.splash_privacy_paragraph)

        val privacyAndTermsofService = getString(R.string.splash_privacy_and_terms_of_service, replace)
        // The flags overload of fromHtml exists only from API 24; older devices use the
        // single-argument form.
        val spannedText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(privacyAndTermsofService, Html.FROM_HTML_MODE_COMPACT)
        }else {
            Html.fromHtml(privacyAndTermsofService)
        }

        val tvClickable = requireView().findViewById<TextView>(R.id.tv_clickable)
        tvClickable.text = spannedText
        // Without LinkMovementMethod, taps on the parsed link spans are not delivered to them.
        tvClickable.movementMethod = LinkMovementMethod.getInstance()
        // Runs after the spanned text is set, so it receives the TextView with the spans already
        // in place.
        H5ClickableSpan.replaceClickSpan(tvClickable)

        requireView().findViewById<TextView>(R.id.tv_confim)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    Tracker.onClick(v)
                    // Order matters: consent is recorded before dismissing, and the caller's
                    // callback runs last.
                    SPManager.recordShowSplashPrivacy()
                    dismiss()
                    onAgreeCallback?.onClick(v)
                }
            })

        requireView().findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    Tracker.onClick(v)
                    dismiss()
                    // The cancel path records nothing, so SPManager keeps no consent mark.
                    onCancelCallback?.onClick(v)
                }
            })
    }

    override fun onStart() {
        super.onStart()
        // Window settings are applied in onStart because the dialog and its window exist by then.
        dialog?.apply {
            window?.run {
                decorView.setPadding(0, 0, 0, 0)
                attributes = attributes.apply {
                    gravity = Gravity.CENTER
                }
                setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT)
                // Clearing the window background leaves only the inflated layout visible, and with
                // zero padding and WRAP_CONTENT the layout is centered at its own size.
                setBackgroundDrawable(null)
            }
        }
    }

    /**
     * Returns this so calls can chain after newInstance.
     */
    fun setOnCancelClick(onCancelCallback: View.OnClickListener): PrivacyDialog {
        this.onCancelCallback = onCancelCallback
        return this
    }

    fun setOnAgreeClick(onAgreeCallback: View.OnClickListener): PrivacyDialog {
        this.onAgreeCallback = onAgreeCallback
        return this
    }

    private fun TextView.setReplaceString(resId: Int) {
        // getString here is the fragment's, so it formats the resource with replace as its first
        // argument.
        val string = getString(resId, replace)
        text = SpannableStringBuilder(string)
    }
}
