/*
 * Builds the verification WebView through one process-wide instance. Callers set showtitle and
 * json on getVerifyCoder() before VerifyActivity starts, because its onCreate calls getWebView,
 * which stores the listener and loads the HTML from getContent. The page reports its result
 * through prompt(), which mChromeClient parses and routes to the listener. release() clears the
 * options and the instance.
 */
package com.zalrefen.verifysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bytedance.applog.tracker.Tracker;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCoder {

	private static VerifyCoder verifyCoder;
	private String json;
	private boolean showtitle;
	VerifyListener listener;
	
	public boolean isShowtitle() {
		return showtitle;
	}

	public void setShowtitle(boolean showtitle) {
		this.showtitle = showtitle;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Has no locking, and after release() the next call returns a new instance with default
	 * options.
	 */
	public static VerifyCoder getVerifyCoder() {
		if (verifyCoder == null) {
			verifyCoder = new VerifyCoder();
		}
		return verifyCoder;
	}

	public void release() {
		listener = null;
		json = null;
		showtitle = false;
		verifyCoder = null;
	}

	public void startVerifyActivityForResult(Context context, String jsurl, int requestCode) {
		if (context == null) {
			Log.e("verify_error", "context is null");
			return;
		}
		if (jsurl == null) {
			Log.e("verify_error", "jsurl is null");
			return;
		}
		Intent intent = new Intent(context, VerifyActivity.class);
		intent.putExtra("jsurl", jsurl);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

	public WebView getWebView(Context context, String jsurl, VerifyListener listener) {
		WebView web;
		if (context == null) {
			Log.e("verify_error", "context is null");
			return null;
		}
		if (jsurl == null) {
			Log.e("verify_error", "jsurl is null");
			return null;
		}
		// Kept on the instance because mChromeClient is shared by every WebView this instance
		// builds and reaches the current listener only through this field.
		this.listener = listener;
		web = new WebView(context);
		web.getSettings().setDefaultTextEncodingName("UTF-8");
		web.setWebChromeClient(mChromeClient);
		try {
			// Found by reflection, and removes the interface registered under that name; any
			// failure is printed and the WebView is still built.
			Method method = web.getClass().getMethod("removeJavascriptInterface", String.class);
			if (method != null) {
				method.invoke(web, "searchBoxJavaBridge_");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebSettings webSettings = web.getSettings();
		webSettings.setUserAgentString("android");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		Tracker.loadDataWithBaseURL(web,null,getContent(jsurl), "text/html", "UTF-8", null);
		return web;
	}

	public interface VerifyListener {
		
		public void onVerifySucc(String ticket, String randstr);
		
		public void onVerifyFail();
	}

	private final WebChromeClient mChromeClient = new WebChromeClient() {

		@Override
		public void onReceivedTitle(WebView view, String title) {

		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			String ticket;
			String randstr;
			try {
				final JSONObject jsonObj = new JSONObject(message);
				// optInt gives 0 when "ret" is missing or not a number, so such an object takes
				// the success branch; e.g. {"ret":0,"ticket":"t","randstr":"r"} calls
				// onVerifySucc("t","r").
				int ret = jsonObj.optInt("ret");
				if (ret == 0) {
					ticket = jsonObj.optString("ticket");
					randstr = jsonObj.optString("randstr");

					if (listener != null) {
						listener.onVerifySucc(ticket, randstr);
					}

				} else {
					if (listener != null) {
						listener.onVerifyFail();
					}
				}
			} catch (JSONException e) {
				// A message that is not a JSON object calls neither listener method, so the
				// activity stays open.
				e.printStackTrace();
			}

			// In every case true is returned after cancelling, so WebView shows no dialog of its
			// own and prompt() in the page gets null.
			result.cancel(); // 不需要再弹出确认取消框了
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Tracker.onProgressChanged(this, view, newProgress);
		}
	};

	/**
	 * content1 ends inside a script tag's src attribute, content3 closes that tag and opens an
	 * inline script whose CapCallBack passes the result to prompt as JSON, and content5 closes
	 * CapArgs and calls capInit on load.
	 */
	static String content1 = "<html><head lang=\"zh-CN\"><title>验证码</title><meta charset=\"UTF-8\"><meta name=\"renderer\" content=\"webkit\">"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, "
			+ "maximum-scale=1.0, user-scalable=no\">" + "<meta name=\"format-detection\" content=\"address=no; email=no\"></head>"
			+ "<body></body></html>" + "<script src=\"";

	static String content3 = "\"></script>"
			+ "<script type=\"text/javascript\">\nfunction CapCallBack(resultJson)\n{\n  prompt(JSON.stringify(resultJson));"
			+ "\n}\nvar CapArgs = {"
			+ "\n\"showHeader\":";
	static String content5 = ",\n\"callback\": CapCallBack\n}\n" + "window.onload=function(){" + "capInit(document.body,CapArgs);" + "}\n</script>";

	public String getContent(String jsurl) {

		if (jsurl == null) {
			Log.e("verify_error", "jsurl is null");
			return null;
		}

		// Example: showtitle false and json "\"a\":1" give CapArgs {"showHeader":false, "a":1,
		// "callback": CapCallBack}. json is inserted as it is, so it must be comma-separated
		// members with no braces or trailing comma.
		StringBuffer strBuffer = new StringBuffer();
		String showtitle = this.showtitle ? "true" : "false";
		strBuffer.append(content1).append(jsurl).append(content3).append(showtitle);
		if (json != null) {
			strBuffer.append(",\n").append(json);
		}
		strBuffer.append(content5);
		return strBuffer.toString();
	}

}
