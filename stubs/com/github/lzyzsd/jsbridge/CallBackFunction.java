/*
 * Stand-in for JsBridge (com.github.lzyzsd.jsbridge), which no registry here serves: the answer
 * channel of one bridge message (see BridgeWebView).
 */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    /** data is never null. */
    void onCallBack(String data);
}
