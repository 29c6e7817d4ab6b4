/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry here serves: the WebView's part of
 * the activity life cycle.
 */
package com.just.agentweb;

public interface WebLifeCycle {
    void onResume();

    void onPause();

    void onDestroy();
}
