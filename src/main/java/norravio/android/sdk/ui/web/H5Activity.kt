/*
 * Shows a web page inside the app, or first offers an address to an external viewer and falls back
 * to this screen. Callers go through the companion helpers, which put the address and title into
 * intent extras that onCreate reads back. onCreate then sets the window chrome from the title,
 * configures one WebView and starts the page load through Tracker. The up arrow in the action bar
 * closes the screen.
 */
package norravio.android.sdk.ui.web

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.bytedance.applog.tracker.Tracker
import com.just.agentweb.LollipopFixedWebView

import norravio.android.sdk.R
import norravio.android.sdk.ui.base.BaseActivity

class H5Activity : BaseActivity() {

    companion object {

        const val TERMS_OF_SERVICE_URL = "http://help.sdk-vendor.example/?page_id=490"
        const val PRIVACY_POLICY_URL = "http://help.sdk-vendor.example/?p=3961"

        private const val INTENT_ADDRESS = "address"
        private const val INTENT_TITLE = "title"

        /**
         * Both extras are written under the same private keys that onCreate reads, so this is the
         * supported way to open the screen with an address.
         */
        @JvmStatic
        fun startActivity(context: Context, url: String, title: String) {
            val i = Intent(context, H5Activity::class.java)
            i.putExtra(INTENT_ADDRESS, url)
            i.putExtra(INTENT_TITLE, title)
            context.startActivity(i)
        }

        @Suppress("TooGenericException")
        fun startByBrowser(ctx: Context, url: String, title: String) {
            // An empty address never reaches an intent: the user gets a toast and nothing opens.
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(ctx, R.string.error_url_empty, Toast.LENGTH_LONG).show()
                return
            }

            // Any exception from building or starting the view intent, such as no app answering
            // ACTION_VIEW, sends the same url and title to the in-app screen.
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                ctx.startActivity(intent)
            } catch (e: Exception) {
                // No browser could handle the address, open it in-app instead
                startActivity(ctx, url, title)
            }
        }
    }

    /**
     * The address extra is required; if it is absent, the !! throws before any window setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Obtain page address
        val address = intent.getStringExtra(INTENT_ADDRESS)!!

        val title = intent.getStringExtra(INTENT_TITLE) ?: ""
        // An empty or missing title removes the title bar. This request must come before
        // super.onCreate and setContentView, because window features cannot be requested once
        // content is added.
        if (title.isEmpty()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_h5_main)

        // The title is only set when an action bar exists to show it.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            setTitle(title)
        }

        findViewById<LollipopFixedWebView>(R.id.webview).apply {
            settings.apply {
                javaScriptEnabled = true
                // Pages are fetched fresh on each load, and local files are not reachable from the
                // page.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = false
                setNeedInitialFocus(true)

                // Pinch zoom works while the on-screen zoom buttons stay hidden; wide viewport
                // plus overview mode fits wide pages to the screen width.
                setSupportZoom(true)
                setBuiltInZoomControls(true)
                loadWithOverviewMode = true
                useWideViewPort = true
                setDisplayZoomControls(false)

                domStorageEnabled = true
            }

            // Remote inspection of page contents is turned on only for debuggable builds on API 19
            // and up, where the call exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            webChromeClient = WebChromeClient()
            // Setting a WebViewClient keeps links tapped in the page loading inside this WebView
            // instead of opening another app.
            webViewClient = WebViewClient()

            // Inside apply, this is the WebView, so the page load goes through Tracker with the
            // view and the address.
            Tracker.loadUrl(this, address)
        }
    }

    /**
     * The up arrow closes the screen, but the item is still passed to super and its result
     * returned, so this method does not itself report the item as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            supportFinishAfterTransition()
        }
        return super.onOptionsItemSelected(item)
    }
}
