/*
 * Shows one URL in an AgentWeb-backed web view, with a title in the action bar. makeIntent packs
 * the title and URL into extras. onCreate reads them, inflates the container, builds the web view
 * through the overridable setUpWebView, and loads the URL. The lifecycle callbacks forward to the
 * web view's lifecycle. The Up button and key events try the web view's history before closing the
 * activity.
 */
package norravio.android.sdk.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.just.agentweb.AgentWeb
import com.just.agentweb.JsAccessEntrace
import com.just.agentweb.JsInterfaceHolder
import norravio.android.sdk.R
import norravio.android.sdk.ui.base.BaseActivity

internal open class WebViewActivity : BaseActivity() {

    /**
     * Assigned in initWebView during onCreate. The accessors and lifecycle overrides throw if they
     * run before that.
     */
    lateinit var mAgentWeb: AgentWeb
    lateinit var url: String

    fun getWebView(): WebView {
        return mAgentWeb.webCreator.webView
    }

    fun getJsEntrance(): JsAccessEntrace {
        return mAgentWeb.jsAccessEntrace
    }

    fun getJsInterfaceHolder(): JsInterfaceHolder {
        return mAgentWeb.jsInterfaceHolder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before initWebView, because setUpWebView looks up R.id.frameLayout in
        // this layout.
        setContentView(R.layout.ns_framelayout_container)

        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The !! throws when EXTRA_URL is missing, so the starting intent must carry it, as
        // makeIntent's does.
        url = intent.getStringExtra(EXTRA_URL)!!
        initWebView()

    }

    private fun initWebView() {
        mAgentWeb = setUpWebView()
                .createAgentWeb()
                .ready()
                .go(url)
    }

    /**
     * Open so subclasses can extend the builder before createAgentWeb. The web view fills
     * R.id.frameLayout.
     */
    open fun setUpWebView(): AgentWeb.CommonBuilder {
        return AgentWeb.with(this)
                .setAgentWebParent(
                        findViewById<FrameLayout>(R.id.frameLayout), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(
                        ContextCompat.getColor(
                                this,
                                R.color.accent)
                )
    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // back() returns false when there is no earlier page to return to, so the activity
            // closes instead.
            if (!mAgentWeb.back()) {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys the web view handles, such as back while it has history, stop here. Others fall
        // through to the default Activity handling.
        return if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            true
        } else super.onKeyDown(keyCode, event)

    }

    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }


    companion object {

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_URL = "extra_url"

        fun makeIntent(context: Context, title: String, url: String): Intent {
            // The intent always targets WebViewActivity itself, never a subclass.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }
}
