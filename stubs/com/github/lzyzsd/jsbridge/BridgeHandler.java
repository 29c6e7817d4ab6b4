/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry here serves: a native handler
 * that the page calls by name through window.WebViewJavascriptBridge.callHandler (see BridgeWebView).
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** data: the page's data (never null); function: answers the page's responseCallback. */
    void handler(String data, CallBackFunction function);
}
