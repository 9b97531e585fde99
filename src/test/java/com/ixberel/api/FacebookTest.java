package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.ixberel.host.NativeSide;
import com.ixberel.api.NativeSupport.NativeFacebook;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FacebookTest extends GameTest {
	private String domain;

	@Before
	public void initFacebook() {
		domain = Settings.getFacebookDomain();
		Settings.setFacebookDomain("invalid");
		Pati.getInstance().initSDK("123");
		Pati.getInstance().initFacebook(null);
	}

	@After
	public void closeSession() {
		if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
		Settings.setFacebookDomain(domain);
	}

	private void open(String... permissions) {
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("tok", null, null, AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
		idle();
	}

	private int loginStarted() {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", started.intent.getComponent().getClassName());
		return started.requestCode;
	}

	// The message is passed on as the SDK words it, unescaped, so only the code is read.
	private static void assertFailure(int code, int id) {
		assertTrue(NativeSide.await(id).startsWith("{ \"errorCode\":" + code + ", "));
	}

	private WebView dialog() {
		idle();
		return ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
	}

	private void redirect(String url) {
		WebView view = dialog();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		idle();
	}

	// Job 11 login: Facebook's login screen opens and a cancel fails with -999; an open session skips it and its Graph failure fails with -999.
	@Test
	public void login() throws Exception {
		NativeFacebook.login(1, 2);
		Pati.getInstance().onActivityResult(loginStarted(), Activity.RESULT_CANCELED, null);
		assertEquals("{ \"errorCode\":-999, \"errorMsg\":\"user canceled\", \"otherInfos\":{} }", NativeSide.await(2));
		assertEquals(Arrays.asList(1, 2), NativeSide.unregistered());
		open("public_profile");
		NativeFacebook.login(3, 4);
		assertFailure(-999, 4);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(NativeSide.payloads(3).isEmpty());
	}

	// Job 11 logout: the session closes and forgets its token and grants, so the next login asks Facebook again.
	@Test
	public void logout() {
		open("public_profile");
		NativeFacebook.logout();
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(NativeFacebook.isGrantedPermission("public_profile"));
		NativeFacebook.login(1, 2);
		loginStarted();
	}

	// Job 11 unregister: the open session deletes its grants and, once Graph answers, is closed and forgets its token.
	@Test
	public void unregister() throws Exception {
		open("public_profile");
		NativeFacebook.unregister();
		for (int i = 0; i < 500 && !Session.getActiveSession().isClosed(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(Session.getActiveSession().isClosed());
		NativeFacebook.login(1, 2);
		loginStarted();
	}

	// Job 11 permissions/re-ask: grants answer from the session, a permission list Graph does not give fails with -714, re-ask opens the login screen.
	@Test
	public void permissions() throws Exception {
		NativeFacebook.reAskForDeclinedPermission("user_friends", 1, 2);
		assertFailure(-714, 2);
		Session.getActiveSession().closeAndClearTokenInformation();
		open("public_profile");
		shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(NativeFacebook.isGrantedPermission("public_profile"));
		assertFalse(NativeFacebook.isGrantedPermission("user_friends"));
		NativeFacebook.getPermissions(3, 4);
		assertFailure(-714, 4);
		NativeFacebook.reAskForDeclinedPermission("user_friends", 5, 6);
		assertEquals("{}", NativeSide.await(5));
		loginStarted();
	}

	// Job 11 friends: a Graph failure of the app friends request ends the chain with "code, message" as plain text.
	@Test
	public void friends() {
		open("public_profile", "user_friends");
		NativeFacebook.getFriends(1, 2);
		assertTrue(NativeSide.await(2).startsWith("-1, "));
		assertTrue(NativeSide.payloads(1).isEmpty());
	}

	// Job 11 request dialog: the web dialog opens on the session with message and title, and Facebook's redirect gives the request id.
	@Test
	public void requestDialog() {
		open("public_profile");
		NativeFacebook.requestWithRequestDialog("{\"data\":\"lvl3\"}", "Help me", "Lives", 1, 2);
		String url = shadowOf(dialog()).getLastLoadedUrl();
		assertTrue(url, url.contains("data=lvl3") && url.contains("message=Help%20me") && url.contains("title=Lives") && url.contains("access_token=tok"));
		redirect("fbconnect://success?request=42&to%5B0%5D=7");
		assertEquals(Arrays.asList("42"), NativeSide.payloads(1));
	}

	// Job 11 feed dialog: with no share app the session is closed and cleared and a fresh login starts, whose cancel fails the feed.
	@Test
	public void feedDialog() {
		open("public_profile");
		Session opened = Session.getActiveSession();
		NativeFacebook.feedWithFeedDialog("{\"name\":\"Jump\"}", 1, 2);
		Pati.getInstance().onActivityResult(loginStarted(), Activity.RESULT_CANCELED, null);
		assertTrue(opened.isClosed());
		assertEquals("", opened.getAccessToken());
		assertEquals("error sending request", NativeSide.await(2));
	}

	// Pati's Facebook calls: the game's Graph request runs on the open session and the request dialog answers its callback.
	@Test
	public void patiRequestAndDialog() throws Exception {
		open("public_profile");
		Response[] got = new Response[1];
		assertTrue(Pati.getInstance().executeAsyncFacebookRequest(new Request(null, "me/scores", null, null, response -> got[0] = response)));
		for (int i = 0; i < 500 && got[0] == null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertSame(Session.getActiveSession(), got[0].getRequest().getSession());
		String[] answer = new String[1];
		assertTrue(Pati.getInstance().showFacebookRequestDialog("Lives", "Help me", new Callback.FacebookDialogAction() {
			public void onFacebookDialogActionSuccess(String id) { answer[0] = id; }
			public void onFacebookDialogActionFailure(boolean canceled, String message) { answer[0] = "failed"; }
		}));
		assertTrue(shadowOf(dialog()).getLastLoadedUrl().contains("title=Lives"));
		redirect("fbconnect://success?request=43");
		assertEquals("43", answer[0]);
	}

	// Before initFacebook every call fails with -700 (or does nothing) and Pati's calls refuse.
	@Test
	public void notInitialized() {
		ReflectionHelpers.setStaticField(Pati.class, "_sharedFacebookInstance", null);
		NativeFacebook.login(1, 2);
		NativeFacebook.getPermissions(3, 4);
		NativeFacebook.reAskForDeclinedPermission("user_friends", 5, 6);
		NativeFacebook.getFriends(7, 8);
		NativeFacebook.requestWithRequestDialog("{}", "m", "t", 9, 10);
		NativeFacebook.feedWithFeedDialog("{}", 11, 12);
		NativeFacebook.logout();
		NativeFacebook.unregister();
		assertFalse(NativeFacebook.isGrantedPermission("public_profile"));
		for (int id = 2; id <= 12; id += 2) {
			assertEquals(Arrays.asList("{ \"errorCode\":-700, \"errorMsg\":\"facebook instance is not initialized.\", \"otherInfos\":{} }"), NativeSide.payloads(id));
		}
		assertEquals(6, NativeSide.calls().size());
		assertEquals(12, NativeSide.unregistered().size());
		assertFalse(Pati.getInstance().executeAsyncFacebookRequest(new Request()));
		assertFalse(Pati.getInstance().showFacebookFeedDialog("n", null, null, null, null, null));
		assertFalse(Pati.getInstance().showFacebookRequestDialog("t", "m", null));
	}

	// Dialog params keep only string values; params that are not JSON fail before any dialog.
	@Test
	public void dialogParams() {
		open("public_profile");
		NativeFacebook.requestWithRequestDialog("{\"data\":\"a\",\"level\":3,\"gift\":{\"id\":\"b\"}}", null, null, 1, 2);
		String url = shadowOf(dialog()).getLastLoadedUrl();
		assertTrue(url, url.contains("data=a") && !url.contains("level") && !url.contains("gift"));
		NativeFacebook.requestWithRequestDialog("{data", "m", "t", 3, 4);
		NativeFacebook.feedWithFeedDialog("[]", 5, 6);
		assertEquals(Arrays.asList("Invalid json params"), NativeSide.payloads(4));
		assertEquals(Arrays.asList("Invalid json params"), NativeSide.payloads(6));
		assertTrue(NativeSide.unregistered().containsAll(Arrays.asList(3, 4, 5, 6)));
	}

	// A dialog the user cancels (or that gives no id) reports "user canceled request"; a dialog error, or a queued feed whose login is aborted, "error sending request".
	@Test
	public void dialogCancelVersusError() {
		open("public_profile");
		NativeFacebook.requestWithRequestDialog("{}", "m", "t", 1, 2);
		redirect("fbconnect://cancel");
		NativeFacebook.requestWithRequestDialog("{}", "m", "t", 3, 4);
		redirect("fbconnect://success");
		NativeFacebook.requestWithRequestDialog("{}", "m", "t", 5, 6);
		redirect("fbconnect://success?error_code=100&error_message=bad");
		Session.getActiveSession().closeAndClearTokenInformation();
		idle();
		NativeFacebook.feedWithFeedDialog("{}", 7, 8);
		Pati.getInstance().onActivityResult(loginStarted(), Activity.RESULT_CANCELED, null);
		idle();
		NativeFacebook.feedWithFeedDialog("{}", 9, 10);
		loginStarted();
		NativeFacebook.logout();
		idle();
		assertEquals("[2:user canceled request, 4:user canceled request, 6:error sending request, 8:user canceled request, 10:error sending request]", NativeSide.calls().toString());
	}
}
