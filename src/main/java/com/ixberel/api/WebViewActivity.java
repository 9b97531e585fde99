/*
 * Shows one page in a PatiWebView that fills the activity, loaded with GET, or with POST when post
 * data has been set. The URL, post data and orientation are static and are read in onCreate, so
 * they must be set before the activity starts, and they stay set for later launches. The web
 * view's finish event and the back key with no history left both close the activity.
 */
package com.ixberel.api;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends Activity {
	private static String _url = null;
	private static String _postData = null;
	private static int _orientation = -1;
	
	private PatiWebView _webview = null;
	
	public static void setUrl(String url) {
		_url = url;
	}
	
	public static void setPostData(String data) {
		_postData = data;
	}
	
	public static void setOrientation(int orientation) {
		_orientation = orientation;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 means no orientation was set, so the activity keeps its default.
		if (_orientation != -1) {
			setRequestedOrientation(_orientation);
		}
		
		_webview = new PatiWebView(this);
		_webview.setEventHandler(new PatiWebView.WebViewEventHandler() {
			@Override
			public void onFinish() {
				finish();
			}
		});
		setContentView(_webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		Log.d("libpatisdk", "[PATI] WebViewActivity url: " + _url + ", postData: " + _postData);
		
		if (_postData == null) {
			_webview.loadUrl(_url);
		}
		else {
			_webview.postUrl(_url, EncodingUtils.getBytes(_postData, "BASE64"));
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through the page history first and closes the activity only when none is
		// left.
		if (_webview.canGoBack()) {
			_webview.goBack();
		}
		else {
			finish();
		}
	}
}
