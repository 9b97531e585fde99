/*
 * A WebView preset for SDK pages: JavaScript is on, scripts may open windows, two script bridges
 * are registered as patijs and patijsAndroid, and alerts and confirms appear as native dialogs.
 * Links with the market scheme, or links to a host other than the open page's, are handed to an
 * external app. Same-host links load inside the view. Bridge methods run on a WebView background
 * thread, and view work is posted to a Handler bound to the constructing thread. Closing goes
 * through the owner's WebViewEventHandler, and page-load completion goes through an optional
 * OnPageFinishedHandler.
 */
package com.ixberel.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PatiWebView extends WebView {
	public static abstract class WebViewEventHandler {
		public abstract void onFinish();
	}
	
	public static abstract class OnPageFinishedHandler {
		public abstract void onPageFinished(WebView view, String url);
	}
	
	private Activity _activity = null;
	private OnPageFinishedHandler _onPageFinishedHandler = null;
	/**
	 * A Handler with no Looper argument binds to the constructing thread. The view must therefore
	 * be created on a thread with a Looper, normally the UI thread.
	 */
	private final Handler _handler = new Handler();
	private WebViewEventHandler _eventHandler = null;
	
	public PatiWebView(Activity activity) {
		super(activity);
		_activity = activity;
		this.getSettings().setJavaScriptEnabled(true);
		applyLollipopOption();
		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.setWebViewClient(new CustomWebViewClient());
		this.setWebChromeClient(new CustomWebChromeClient());
    	this.addJavascriptInterface(new Bridge(), "patijs");
    	this.addJavascriptInterface(new AndroidBridge(), "patijsAndroid");
    }
	
	public void setOnPageFinishedHandler(OnPageFinishedHandler handler) {
		_onPageFinishedHandler = handler;
	}
	
	/**
	 * If no handler is set, onFinish does nothing, so close and back on the first page have no
	 * visible effect.
	 */
	public void setEventHandler(WebViewEventHandler eventHandler) {
		_eventHandler = eventHandler;
	}
	
	private void onFinish() {
		if (_eventHandler != null) {
			_eventHandler.onFinish();
		}
	}
    
	
	/**
	 * On API 21 and later, this blocks http content inside https pages and accepts third-party
	 * cookies for this view. It also asks WebView to draw the whole document rather than only the
	 * visible part.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyLollipopOption() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(this, true);
			enableSlowWholeDocumentDraw();
		}
	}
	
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Flushes this page's cookies to storage before the owner's handler runs.
			CookieSyncManager.getInstance().sync();
			Log.i("libpatisdk", "onPageFinished: " + url);
			
			if(_onPageFinishedHandler != null) {
				_onPageFinishedHandler.onPageFinished(view, url);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    Uri uri = Uri.parse(url);
		    // market: links, and pages off the open page's host, go to another app, so only the
		    // opened site reaches the bridges.
		    if (uri.getScheme().equals("market") || (view.getUrl() != null && !TextUtils.equals(uri.getHost(), Uri.parse(view.getUrl()).getHost()))) {
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        try {
		        	_activity.startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	Log.w("libpatisdk", "[PATI] no app opens " + url);
		        }
		        return true;
		    }
		    return false;
		}
	}
	
	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Returns true so WebView shows no dialog of its own. The dialog cannot be cancelled,
			// so only OK resolves the result that the page's script is waiting on.
			new AlertDialog.Builder(view.getContext())
					.setTitle("알림")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
				            new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
				            })
							.setCancelable(false).create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// Yes confirms (true in script), and No cancels (false in script). Because the dialog
			// cannot be cancelled, one of the two always resolves the result.
			new AlertDialog.Builder(view.getContext())
					.setTitle("알림")
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
					.setCancelable(false).create().show();
			return true;
		}
	}

	private class Bridge {
		@JavascriptInterface
		public void close() {
			_handler.post(new Runnable() {
				@Override
		    	public void run() {
					onFinish();
		    	}
			});

			Log.d("libpatisdk", "[PATI:Bridge] close");
		}
		
		@JavascriptInterface
		public void back() {
			_handler.post(new Runnable() {
				@Override
		    	public void run() {
					if (canGoBack()) {
						goBack();
					}
					else {
						onFinish();
					}
		    	}
			});
			Log.d("libpatisdk", "[PATI:Bridge] back");
		}
		
		@JavascriptInterface
		public void closeDontOpenForDay(final int day) {
			_handler.post(new Runnable() {
				@Override
		    	public void run() {
					// days converted to seconds
					Pati.getInstance().setDontOpenForTime(getUrl(), day * 24L * 60 * 60);
					onFinish();
		    	}
			});
		}

		@JavascriptInterface
		public void link(final String url) {
			_handler.post(new Runnable() {
				@Override
		    	public void run() {
					loadUrl(url);
		    	}
			});
		}
		
		@JavascriptInterface
		public void openWebBrowser(final String url) {
			_handler.post(new Runnable() {
				@Override
		    	public void run() {
			    	Intent intent = new Intent(Intent.ACTION_VIEW);
			    	intent.setData(Uri.parse(url));
			    	try {
			    		_activity.startActivity(intent);
			    	} catch (ActivityNotFoundException e) {
			    		Log.w("libpatisdk", "[PATI] no app opens " + url);
			    	}
		      	}
			});
			Log.d("libpatisdk", "[PATI:Bridge] openWebBrowser: " + url);
		}
		
		@JavascriptInterface
		public final long getUid() {
			return Pati.getInstance().getLoggedInUserId();
		}
		
		@JavascriptInterface
		public final String getAdId() {
			return Pati.getInstance().getLoggedInAdid();
		}
	}
	
	/**
	 * Exposed to page scripts as patijsAndroid. It returns the device id and the Wi-Fi MAC read
	 * through Utility.
	 */
	private class AndroidBridge {
		AndroidBridge() { }
		
		@JavascriptInterface
		public final String getDeviceId() {
			return Utility.getDeviceId();
		}
		
		@JavascriptInterface
		public final String getWifiMac() {
			return Utility.getWiFiMAC();
		}
	}
}
