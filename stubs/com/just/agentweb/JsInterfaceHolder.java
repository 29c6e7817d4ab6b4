/*
 * Stand-in for AgentWeb (com.just.agentweb), which no registry here serves. Type only: WebViewActivity
 * hands it out and nothing in this app calls its members.
 */
package com.just.agentweb;

public interface JsInterfaceHolder {
}
