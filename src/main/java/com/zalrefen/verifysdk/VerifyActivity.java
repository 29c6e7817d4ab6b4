/*
 * Hosts the verification page: onCreate takes a WebView from the shared VerifyCoder for the
 * "jsurl" extra, and the listener turns the page's verdict into this activity's result and
 * finishes. On RESULT_OK the caller reads "ticket" and "randstr" from the result intent.
 */
package com.zalrefen.verifysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.bytedance.applog.tracker.Tracker;

public class VerifyActivity extends Activity{
	private VerifyCoder.VerifyListener listener = new VerifyCoder.VerifyListener() {
		
		@Override
		public void onVerifySucc(String ticket, String randstr) {
			Intent intent = new Intent();
			intent.putExtra("ticket", ticket);
			intent.putExtra("randstr", randstr);
			setResult(Activity.RESULT_OK, intent); 
			VerifyActivity.this.finish();	
		}
		
		@Override
		public void onVerifyFail() {
			setResult(Activity.RESULT_CANCELED);
			VerifyActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String jsurl = getIntent().getStringExtra("jsurl");
		if (jsurl == null) {
			// No result is set here, so the caller gets the default RESULT_CANCELED with no
			// extras.
			finish();
			return;
		}
		WebView webView = VerifyCoder.getVerifyCoder().getWebView(this, jsurl, listener);
		webView.requestFocus();
		webView.forceLayout();
		this.setContentView(webView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the shared VerifyCoder once the page is done, so options set on it apply to one
		// verification only; a page recreated after a configuration change keeps them.
		if (isFinishing()) {
			VerifyCoder.getVerifyCoder().release();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch is reported to the analytics Tracker before normal dispatch, and the
		// Tracker's own result is ignored.
		Tracker.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
}
