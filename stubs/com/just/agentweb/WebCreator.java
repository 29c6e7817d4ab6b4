/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry here serves: gives the WebView that
 * AgentWeb put into its parent.
 */
package com.just.agentweb;

import android.webkit.WebView;

public interface WebCreator {
    WebView getWebView();
}
