/*
 * Shows a captcha page from the app's assets in a centered square WebView, with a spinner while
 * the page starts. load picks a language from the device locale, stores the request code, starts
 * the page and shows the spinner. The page calls back through the jsBridge object: ready() swaps
 * the spinner for the WebView, and getData() hands over a JSON result that handleTencentCaptcha
 * turns into at most one listener callback before hiding the WebView. Bridge calls are posted onto
 * the view's thread. destroy releases the WebView and drops the listener.
 */
package norravio.android.sdk.ui.welcome;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bytedance.applog.tracker.Tracker;

import java.lang.ref.WeakReference;
import java.util.Locale;

import norravio.android.sdk.ui.common.NorravioWebViewJavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customized view used for displaying Tencent captcha
 */
public class TencentCaptchaView extends FrameLayout {
    /**
     * Sent as the appid query parameter of the page URL built in load.
     */
    private static final String CAPTCHA_APP_ID = "YOUR_CAPTCHA_APP_ID";

    /**
     * Holds the captcha page; stays INVISIBLE until the page reports ready, and is null after
     * destroy.
     */
    private WebView mWebView;
    /**
     * Visible only between load and ready.
     */
    private ProgressBar mLoading;

    public interface VerifyListener {
        /**
         * Callback when verify failed.
         */
        void onVerifyFail(String error);

        /**
         * Callback when verify successfully.
         *
         * @param ticket      returned from captcha api indicates verify ticket
         * @param randomStr   returned from captcha apis indicates verify random string
         * @param requestCode of pass,indicate which scene in app that called verify
         */
        void onVerifySucc(String ticket, String randomStr, int requestCode);

        /**
         * Callback when user closed verify window.
         */
        void onVerifyCloseByUser();
    }


    /**
     * Gets one callback for each result handled, and none while it is null.
     */
    private VerifyListener mVerifyListener;
    /**
     * Stored by load and passed back unchanged in onVerifySucc so the caller can tell which
     * request succeeded.
     */
    private int requestCode;

    public TencentCaptchaView(Context context) {
        this(context, null);
    }

    public TencentCaptchaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TencentCaptchaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setWebContentsDebuggingEnabled exists from API 19 and is static, so it turns off remote
        // debugging for every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // initWebView creates both children, so it must run before they are added; adding the
        // WebView first draws the spinner above it.
        initWebView(context);
        addView(mWebView);
        addView(mLoading);
    }

    private void initWebView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString("android");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int margin = getMargin();
        // The square side is the screen width minus 24dp; for example a 1080px-wide screen at
        // density 3 gives a 72px margin and a 1008x1008 WebView.
        int width = dm.widthPixels - margin;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, width);
        layoutParams.gravity = Gravity.CENTER;
        webView.setLayoutParams(layoutParams);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Tracker.loadUrl(view, url);
                // Returning true tells the WebView the host handled the navigation, so the URL
                // goes to Tracker.loadUrl instead of loading directly.
                return true;
            }
        });
        // Page scripts reach the bridge as window.jsBridge; the bridge holds the view only weakly.
        webView.addJavascriptInterface(new TencentCaptchaJsBridge(this), "jsBridge");
        mWebView = webView;
        mWebView.setVisibility(View.INVISIBLE);

        mLoading = new ProgressBar(context);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER;
        mLoading.setLayoutParams(loadingParams);
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Listening verify action
     *
     * @param l params of {@link VerifyListener}
     */
    public void setVerifyListener(VerifyListener l) {
        mVerifyListener = l;
    }

    /**
     * Load tencent captcha
     *
     * @param requestCode usually use to identify which scene in app that called verify
     */
    public void load(int requestCode) {
        Locale locale = getLanguage(getContext());
        String language = "en";
        String channelLanguage = Locale.CHINA.getLanguage();
        String curLanguage = locale.getLanguage();
        // Locale.CHINA's language is "zh", so any Chinese locale enters here; others keep "en".
        if (channelLanguage.equals(curLanguage)) {
            // language === zh
            String channelCountry = Locale.SIMPLIFIED_CHINESE.getCountry();
            String curCountry = locale.getCountry();
            // Only country CN gives "zh-cn"; any other Chinese locale, such as zh-TW, falls to
            // "zh-hk".
            if (channelCountry.equals(curCountry)) {
                // use zh-cn
                language = "zh-cn";
            } else {
                // use zh-hk
                language = "zh-hk";
            }
        }
        this.requestCode = requestCode;
        // %1s and %2s are %s with minimum width 1, so non-empty values are inserted unpadded.
        String url = String.format("file:///android_asset/TencentCaptchaH5.html?appid=%1s&language=%2s", CAPTCHA_APP_ID, language);
        Tracker.loadUrl(mWebView, url);
        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the view's thread because the bridge posts it there.
     */
    public void ready() {
        mWebView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
    }

    public void handleTencentCaptcha(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // A result with no ret reads as 0, because optInt defaults to 0, and so takes the
            // success branch with empty ticket strings.
            int ret = object.optInt("ret");
            if (ret == 0) {
                // 如果ret = 0，说明验证成功
                String ticket = object.optString("ticket");
                String randstr = object.optString("randstr");
                if (mVerifyListener != null) {
                    mVerifyListener.onVerifySucc(ticket, randstr, requestCode);
                }
            } else if (ret == 2) {
                // ret = 2，用户点击了验证码关闭按钮
                if (mVerifyListener != null) {
                    mVerifyListener.onVerifyCloseByUser();
                }
            } else {
                String errorMessage = object.optString("errorMessage");
                if (mVerifyListener != null) {
                    mVerifyListener.onVerifyFail(errorMessage);
                }
            }
        } catch (JSONException e) {
            // Unparseable results are reported as failures carrying the parser's message.
            e.printStackTrace();
            if (mVerifyListener != null) {
                mVerifyListener.onVerifyFail(e.getMessage());
            }
        } finally {
            // Runs on every path, so the WebView is hidden after any outcome, unless the listener
            // destroyed it.
            if (mWebView != null) {
                mWebView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private int getMargin() {
        int margin = 24;
        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts 24dp to pixels, rounded to nearest; density 3 gives 72.5, truncated to 72.
        return (int) ((margin * density) + 0.5f);
    }

    /**
     * Remember to call this method when captcha not used anymore.
     */
    public void destroy() {
        // mWebView is null after the first call, so a repeated destroy only clears the listener.
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            // The WebView is detached from its parent before destroy, since a destroyed WebView
            // should not stay in the view tree.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        mVerifyListener = null;
    }

    private Locale getLanguage(Context context) {
        Locale language = null;
        // getLocales exists from API 24; the first entry is the primary locale, and older versions
        // read the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            language = context.getResources().getConfiguration().locale;
        }
        return language;
    }
    
    public static class TencentCaptchaJsBridge implements NorravioWebViewJavascriptInterface {

        /**
         * A weak reference stops the bridge, which the WebView keeps, from holding the view alive;
         * once the view is collected, bridge calls do nothing.
         */
        private final WeakReference<TencentCaptchaView> reference;

        public TencentCaptchaJsBridge(TencentCaptchaView view) {
            reference = new WeakReference<>(view);
        }

        @JavascriptInterface
        public void ready() {
            TencentCaptchaView captchaView = reference.get();
            if (captchaView != null) {
                // JavaScript interface methods run on a WebView background thread, so the work is
                // posted to the view's thread.
                captchaView.post(captchaView::ready);
            }
        }

        @JavascriptInterface
        public void getData(String result) {
            TencentCaptchaView captchaView = reference.get();
            if (captchaView != null) {
                captchaView.post(() -> captchaView.handleTencentCaptcha(result));
            }
        }
    }

}
