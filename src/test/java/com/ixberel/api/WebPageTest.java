/*
 * Drives the in-game web pages and dialogs that NativeSupport and Pati open, checking what they
 * load or post and how the patijs JavaScript bridge closes or navigates them. It also covers the
 * one-day don't-open block, link routing, and JS alert and confirm dialogs. A page is read back by
 * building the WebViewActivity that the game activity asked to start, and a dialog by taking the
 * latest WebViewDialog. The bridge is called by reflection, as page script would call it.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixberel.host.NativeCore;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every WebView in this class gets PostingWebView as its shadow, so the post variants below can be
 * read back.
 */
@Config(shadows = WebPageTest.PostingWebView.class)
public class WebPageTest extends GameTest {
	/** Robolectric's WebView shadow drops postUrl; this one records it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			// Decodes with the platform default charset, which is enough for the ASCII form data
			// the tests post.
			postedData = new String(data);
		}
	}

	private WebView page() {
		// Each call consumes one started-activity intent, so every openWebView must be matched by
		// exactly one page() call, or the next page() reads a stale or missing intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is built through setup() so that its onCreate runs and the WebView loads;
		// the WebView is taken as the first child of the content view.
		Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean closed(WebView view) {
		// A close from the bridge is seen as the page activity having called finish().
		return ((Activity) view.getContext()).isFinishing();
	}

	private static WebView dialogView() {
		// Works only when the latest dialog is a WebViewDialog; any other dialog shown afterwards
		// would make this cast fail.
		return ((WebViewDialog) ShadowDialog.getLatestDialog()).webview;
	}

	private static void js(WebView view, String method, Object... args) throws Exception {
		// The bridge is registered under the script name "patijs".
		Object bridge = shadowOf(view).getJavascriptInterface("patijs");
		// Every declared method with that name is invoked with the same args, so a bridge method
		// name must not be overloaded with other parameter types. setAccessible covers a bridge
		// class that is not public.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				idle();
			}
		}
	}

	// Pages and dialogs load or post their url, and patijs.close() closes each.
	@Test
	public void webViewsLoadPostAndClose() throws Exception {
		NativeSupport.openWebView("http://page.example/a", 0);
		WebView view = page();
		assertEquals("http://page.example/a", shadowOf(view).getLastLoadedUrl());
		// The orientation 0 passed to openWebView becomes the page activity's requested
		// orientation.
		assertEquals(0, ((Activity) view.getContext()).getRequestedOrientation());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
		js(view, "close");
		assertTrue(closed(view));

		NativeSupport.openWebViewPostData("http://page.example/b", "a=1&b=2", -1);
		PostingWebView posted = Shadow.extract(page());
		assertEquals("http://page.example/b", posted.postedUrl);
		assertEquals("a=1&b=2", posted.postedData);
		// The post variant only posts, so no plain URL load is recorded.
		assertNull(posted.getLastLoadedUrl());

		NativeSupport.openWebViewDialog("http://page.example/c", 300, 200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("http://page.example/c", shadowOf(dialogView()).getLastLoadedUrl());
		js(dialogView(), "close");
		assertFalse(dialog.isShowing());

		NativeSupport.openWebViewDialogPostData("http://page.example/d", "x=1", 300, 200);
		// Shadow.extract returns the PostingWebView shadow of the dialog's WebView so the recorded
		// post can be read.
		posted = Shadow.extract(dialogView());
		assertEquals("http://page.example/d", posted.postedUrl);
		assertEquals("x=1", posted.postedData);
		((ViewGroup) dialogView().getParent()).getChildAt(1).performClick();
		// The view after the WebView in its parent, index 1, dismisses the dialog when clicked,
		// just as patijs.close() does.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// closeDontOpenForDay keeps the page (and its dialog) from opening until the day is over.
	@Test
	public void dontOpenForDay() throws Exception {
		NativeSupport.openWebView("http://page.example/e", -1);
		WebView view = page();
		js(view, "closeDontOpenForDay", 1);
		assertTrue(closed(view));
		NativeSupport.openWebView("http://page.example/e", -1);
		NativeSupport.openWebViewDialog("http://page.example/e", 300, 200);
		// Page e is blocked both as a page and as a dialog, while page f still opens at 188, so
		// the block is kept per URL.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		NativeSupport.openWebView("http://page.example/f", -1);
		assertNotNull(shadowOf(activity).getNextStartedActivity());

		// One day plus one second is past the block. The entry is then gone from "PatiWVDontOpen",
		// which reads "{}".
		ShadowSystemClock.advanceBy(Duration.ofDays(1).plusSeconds(1));
		NativeSupport.openWebView("http://page.example/e", -1);
		assertEquals("http://page.example/e", shadowOf(page()).getLastLoadedUrl());
		assertEquals("{}", Pati.getInstance().getSharedPreferences().getString("PatiWVDontOpen", null));
	}

	// market: links and other hosts go to another app, without one nothing happens; the page's host stays in the page; patijs link/openWebBrowser/back; the help page.
	@Test
	public void linksAndHelpPage() throws Exception {
		NativeSupport.openWebView("http://page.example/g", -1);
		WebView view = page();
		// A true return means the WebView does not load the URL itself; the market link becomes an
		// ACTION_VIEW intent for another app.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=game"));
		Intent market = shadowOf((Activity) view.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=game", market.getDataString());
		// A link on the page's own host, page.example, returns false and loads in place;
		// site.example at 206 is handed to another app.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://page.example/h"));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://site.example/h"));
		assertEquals("http://site.example/h", shadowOf((Activity) view.getContext()).getNextStartedActivity().getDataString());
		// With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
		// resolves an intent. The market link and openWebBrowser still run without throwing, so
		// with no app to take them nothing happens.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=game"));
		js(view, "openWebBrowser", "http://site.example/j");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// link loads the URL in the same WebView rather than starting another app.
		js(view, "link", "http://page.example/i");
		assertEquals("http://page.example/i", shadowOf(view).getLastLoadedUrl());
		js(view, "openWebBrowser", "http://site.example/j");
		assertEquals("http://site.example/j", shadowOf((Activity) view.getContext()).getNextStartedActivity().getDataString());
		js(view, "back");
		assertTrue(closed(view));

		// openCSWebPage builds its URL from the game id, market and version; once
		// NativeCore.setLoggedIn has set user 77, uid=77 is appended.
		Pati.getInstance().initSDK("123");
		Pati.getInstance().openCSWebPage();
		assertEquals("http://ask.vendor.example/cs_page/?gameid=1&market=GOOG&ver=1.0", shadowOf(page()).getLastLoadedUrl());
		NativeCore.setLoggedIn(77, "ad", 0);
		Pati.getInstance().openCSWebPage();
		assertEquals("http://ask.vendor.example/cs_page/?gameid=1&market=GOOG&ver=1.0&uid=77", shadowOf(page()).getLastLoadedUrl());
	}

	// JS alert and confirm show a dialog whose buttons answer the page.
	@Test
	public void jsAlertAndConfirm() {
		NativeSupport.openWebView("http://page.example/k", -1);
		WebView view = page();
		boolean[] ok = new boolean[1];
		// The receiver stores the JsResult's answer, so clicking the positive button at 236 leaves
		// ok[0] true.
		shadowOf(view).getWebChromeClient().onJsAlert(view, "u", "hi", new JsResult(r -> ok[0] = r.getResult()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hi", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A receiver that fails the test shows that the negative button never confirms; the cancel
		// is read from the shadow at 242.
		JsResult confirm = new JsResult(r -> fail());
		shadowOf(view).getWebChromeClient().onJsConfirm(view, "u", "sure?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ok[0]);
		assertTrue(shadowOf(confirm).wasCancelled());
	}
}
