/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry here serves. A WebView that
 * carries messages both ways between the page and native code, written from this app's callers.
 *
 * Page-side API (installed by BridgeWebViewClient when each page finishes loading):
 *
 *   window.WebViewJavascriptBridge.registerHandler(name, function (data, responseCallback) { ... })
 *       the page answers native callHandler(name, data, callback): data is a string;
 *       responseCallback(answer) hands answer (a string, or an object sent as JSON) to the callback.
 *   window.WebViewJavascriptBridge.callHandler(name, data, function (responseData) { ... })
 *       calls the native handler registered under name (registerHandler below); data may be a
 *       string or an object (sent as JSON), null is sent as ""; responseData is the string the
 *       native handler passed to its CallBackFunction. The callback is optional.
 *   The bridge fires the event 'WebViewJavascriptBridgeReady' on document once it is installed, so a
 *   page starts with:
 *     if (window.WebViewJavascriptBridge) start(); else document.addEventListener('WebViewJavascriptBridgeReady', start);
 *
 * Underneath, the page reaches native code through the JavaScript interface "__jsBridgeNative"
 * (send / respond), and native code reaches the page with evaluateJavascript. Native handlers run
 * on the main thread. Calls made with callHandler before the page is ready wait until it is.
 *
 * Robolectric's WebView runs no JavaScript: dispatchFromPage and respondFromPage do what the page's
 * bridge does, and getUnansweredCallsToPage shows what native code sent to the page.
 */
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";
    private static final String NATIVE_NAME = "__jsBridgeNative";

    private static final String PAGE_BRIDGE = "(function () {\n"
            + "  if (window.WebViewJavascriptBridge) { return; }\n"
            + "  var nat = window." + NATIVE_NAME + ";\n"
            + "  var handlers = {}, callbacks = {}, seq = 0;\n"
            + "  function str(d) { return d == null ? '' : (typeof d === 'string' ? d : JSON.stringify(d)); }\n"
            + "  var bridge = {\n"
            + "    registerHandler: function (name, fn) { handlers[name] = fn; },\n"
            + "    callHandler: function (name, data, cb) {\n"
            + "      if (typeof data === 'function') { cb = data; data = null; }\n"
            + "      var id = '';\n"
            + "      if (typeof cb === 'function') { id = 'js_cb_' + (++seq); callbacks[id] = cb; }\n"
            + "      nat.send(String(name), str(data), id);\n"
            + "    },\n"
            + "    _handleResponse: function (id, data) {\n"
            + "      var cb = callbacks[id];\n"
            + "      if (cb) { delete callbacks[id]; cb(data); }\n"
            + "    },\n"
            + "    _dispatch: function (name, data, id) {\n"
            + "      var h = handlers[name];\n"
            + "      if (!h) { return; }\n"
            + "      h(data, function (resp) { if (id) { nat.respond(id, str(resp)); } });\n"
            + "    }\n"
            + "  };\n"
            + "  window.WebViewJavascriptBridge = bridge;\n"
            + "  var ev = document.createEvent('Events');\n"
            + "  ev.initEvent('WebViewJavascriptBridgeReady', false, false);\n"
            + "  ev.bridge = bridge;\n"
            + "  document.dispatchEvent(ev);\n"
            + "})();";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /** callHandler calls waiting for the page's answer, by callback id: {handlerName, data}. */
    private final Map<String, String[]> unanswered = new LinkedHashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    /** Scripts for the page held back until its bridge is installed. */
    private final List<String> startupScripts = new ArrayList<>();
    private boolean pageReady;
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeSide(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /** Native handler the page calls by name. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        } else {
            handlers.remove(handlerName);
        }
    }

    /** Calls the page's handler registered under handlerName; its answer goes to responseCallback. */
    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        String callbackId = "";
        if (responseCallback != null) {
            callbackId = "native_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
            responseCallbacks.put(callbackId, responseCallback);
            unanswered.put(callbackId, new String[]{handlerName, data == null ? "" : data});
        }
        runOnPage("window.WebViewJavascriptBridge._dispatch(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data == null ? "" : data) + "," + JSONObject.quote(callbackId) + ");");
    }

    /**
     * What the page's bridge does for window.WebViewJavascriptBridge.callHandler(name, data, cb):
     * runs the native handler registered under handlerName (on the calling thread) with
     * responseCallback as its answer channel. Returns false when no handler has that name.
     */
    public boolean dispatchFromPage(String handlerName, String data, CallBackFunction responseCallback) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no native handler named " + handlerName);
            return false;
        }
        final CallBackFunction callback = responseCallback != null ? responseCallback : new CallBackFunction() {
            @Override
            public void onCallBack(String ignored) {
            }
        };
        handler.handler(data == null ? "" : data, new CallBackFunction() {
            @Override
            public void onCallBack(String answer) {
                callback.onCallBack(answer == null ? "" : answer);
            }
        });
        return true;
    }

    /**
     * What the page's bridge does when a page handler answers a native callHandler: hands data to
     * that call's CallBackFunction (on the calling thread). Unknown ids are ignored.
     */
    public void respondFromPage(String callbackId, String data) {
        unanswered.remove(callbackId);
        CallBackFunction callback = responseCallbacks.remove(callbackId);
        if (callback != null) {
            callback.onCallBack(data == null ? "" : data);
        }
    }

    /** The callHandler calls still waiting for the page's answer, oldest first: {callbackId, handlerName, data}. */
    public List<String[]> getUnansweredCallsToPage() {
        List<String[]> calls = new ArrayList<>();
        for (Map.Entry<String, String[]> e : unanswered.entrySet()) {
            calls.add(new String[]{e.getKey(), e.getValue()[0], e.getValue()[1]});
        }
        return calls;
    }

    void onBridgePageStarted() {
        pageReady = false;
    }

    void onBridgePageFinished() {
        evaluateJavascript(PAGE_BRIDGE, null);
        pageReady = true;
        List<String> scripts = new ArrayList<>(startupScripts);
        startupScripts.clear();
        for (String script : scripts) {
            evaluateJavascript(script, null);
        }
    }

    private void runOnPage(final String script) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOnPage(script);
                }
            });
            return;
        }
        if (pageReady) {
            evaluateJavascript(script, null);
        } else {
            startupScripts.add(script);
        }
    }

    /** The page's way in (JavaScript-interface calls arrive on a background thread). */
    private class NativeSide {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchFromPage(handlerName, data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            if (callbackId != null && !callbackId.isEmpty()) {
                                runOnPage("window.WebViewJavascriptBridge._handleResponse("
                                        + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer) + ");");
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    respondFromPage(callbackId, data);
                }
            });
        }
    }
}
