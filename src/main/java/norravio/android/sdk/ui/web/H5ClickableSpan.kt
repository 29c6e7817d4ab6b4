package norravio.android.sdk.ui.web

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

/**
 * Opens a link of a text in the app's own web page screen instead of the system browser, with the
 * link text as the page title.
 */
class H5ClickableSpan(private val url: String, private val title: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        H5Activity.startActivity(widget.context, url, title)
    }

    companion object {
        /**
         * Replaces every URLSpan of the text, over the same range, with an H5ClickableSpan.
         */
        @JvmStatic
        fun replaceClickSpan(textView: TextView) {
            val spannable = SpannableString(textView.text)
            for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                spannable.removeSpan(span)
                spannable.setSpan(H5ClickableSpan(span.url, spannable.subSequence(start, end).toString()),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            textView.text = spannable
        }
    }
}
