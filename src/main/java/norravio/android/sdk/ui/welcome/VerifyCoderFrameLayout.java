/*
 * Older variant of the captcha view that builds the page HTML in memory instead of loading an
 * asset. getContent joins fixed HTML fragments around a script URL, a header flag and optional
 * extra arguments, and loadJsurl loads the result. The page's callback passes its result JSON to
 * prompt(), which the chrome client intercepts in onJsPrompt, maps to a listener callback and
 * cancels. setShowTitle, setJson and setRequestCode take effect only if called before loadJsurl;
 * refreshContent reloads the last built page.
 */
package norravio.android.sdk.ui.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bytedance.applog.tracker.Tracker;
import com.just.agentweb.LollipopFixedWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class VerifyCoderFrameLayout extends FrameLayout {


    /**
     * Serves as the return channel: every prompt() call in the page arrives here instead of
     * showing a dialog.
     */
    private final WebChromeClient mChromeClient = new WebChromeClient() {


        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                JSONObject object = new JSONObject(message);
                // A missing ret reads as 0 and counts as success; any non-zero value, including 2,
                // goes to onVerifyFail with no message.
                int ret = object.optInt("ret");
                if (ret == 0) {
                    String ticket = object.optString("ticket");
                    String randStr = object.optString("randstr");
                    if (mVerifyListener != null) {
                        mVerifyListener.onVerifySucc(ticket, randStr, requestCode);
                    }
                } else {
                    if (mVerifyListener != null) {
                        mVerifyListener.onVerifyFail();
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, so no listener method is called for it.
                e.printStackTrace();
            }
            // Cancelling answers the prompt without a dialog, and returning true tells the WebView
            // the prompt was handled.
            result.cancel();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Tracker.onProgressChanged(this, view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    };

    private LollipopFixedWebView mWebView;

    public VerifyCoderFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
        addView(mWebView);

    }

    public VerifyCoderFrameLayout(Context context) {
        this(context, null);
    }

    public VerifyCoderFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initWebView(Context context) {
        LollipopFixedWebView webView = new LollipopFixedWebView(context);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebChromeClient(mChromeClient);
        try {
            // 移除js风险接口
            Method method = webView.getClass().getMethod("removeJavascriptInterface", String.class);
            if (method != null) {
                method.invoke(webView, "searchBoxJavaBridge_");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString("android");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The WebView wraps its content, centered, with 16dp on each side.
        layoutParams.leftMargin = dpToPx(16);
        layoutParams.rightMargin = dpToPx(16);
        webView.setLayoutParams(layoutParams);

        mWebView = webView;
    }

    private VerifyListener mVerifyListener;

    public interface VerifyListener {
        /**
         * 验证失败
         */
        void onVerifyFail();

        /**
         * 验证成功
         */
        void onVerifySucc(String ticket, String randStr, int requestCode);

    }


    /**
     * Appended as extra members of the page's CapArgs object, so it must be members without the
     * enclosing braces.
     */
    private String mJson;
    private boolean mShowTitle;
    /**
     * Last built HTML, reused by refreshContent; null if loadJsurl was never called or got null.
     */
    private String mContent;


    public void setVerifyListener(VerifyListener l) {
        mVerifyListener = l;

    }


    public void loadJsurl(String jsurl) {
        mContent = getContent(jsurl);
        Tracker.loadDataWithBaseURL(mWebView, null, mContent, "text/html", "UTF-8", null);
    }

    public void setShowTitle(boolean showTitle) {
        mShowTitle = showTitle;
    }

    public void setJson(String json) {
        mJson = json;
    }

    private int requestCode;

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Order is content1, jsurl, content3, the header flag, the optional ",\n" plus mJson, then
     * content5; content1 ends inside the script src attribute, so jsurl is inserted raw there.
     */
    static String content1 = "<html><head lang=\"zh-CN\"><title>验证码</title><meta charset=\"UTF-8\"><meta name=\"renderer\" content=\"webkit\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"><meta name=\"format-detection\" content=\"address=no; email=no\"></head><body></body></html><script src=\"";
    static String content3 = "\"></script><script type=\"text/javascript\">\n" +
            "function CapCallBack(resultJson)\n" +
            "{\n" +
            "  prompt(JSON.stringify(resultJson));\n" +
            "}\n" +
            "var CapArgs = {\n" +
            "\"showHeader\":";
    static String content5 = ",\n" +
            "\"callback\": CapCallBack\n" +
            "}\n" +
            "window.onload=function(){capInit(document.body,CapArgs);}\n" +
            "</script>";

    private String getContent(String jsurl) {
        if (jsurl == null) {
            Log.e("verify_error", "jsurl is null");
            return null;
        }
        // For example, showTitle false with mJson "\"x\":1" yields CapArgs of "showHeader":false,
        // "x":1 and "callback": CapCallBack.
        String showTitle = mShowTitle ? "true" : "false";
        StringBuffer sb = new StringBuffer();
        sb.append(content1);
        sb.append(jsurl);
        sb.append(content3);
        sb.append(showTitle);
        if (mJson != null) {
            sb.append(",\n");
            sb.append(mJson);
        }
        sb.append(content5);
        return sb.toString();
    }

    private int dpToPx(float dp) {

        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to nearest pixel; 16dp at density 2 gives 32.5, truncated to 32.
        return (int) ((dp * density) + 0.5f);
    }

    public void refreshContent() {
        if (mContent == null) {
            // Fails fast when there is no built page to reload.
            throw new NullPointerException("mContent == null");
        }
        Tracker.loadDataWithBaseURL(mWebView, null, mContent, "text/html", "UTF-8", null);
    }

    /**
     * 当不再使用腾讯的验证码时请调用本方法
     */
    public void destroy() {
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.freeMemory();
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // Resetting the listener, JSON and title flag leaves mContent in place, but the WebView is
        // gone.
        mVerifyListener = null;
        mJson = null;
        mShowTitle = false;
    }
}
