package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.ixberel.host.FacebookGraph;
import com.ixberel.host.NativeSide;
import com.ixberel.api.NativeSupport.NativeFacebook;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	// Graph knows the token "tok" as user 1 with these grants.
	private void open(String... permissions) {
		FacebookGraph.signIn("tok", "1", "Me", permissions);
		session(permissions);
	}

	private void session(String... permissions) {
		Session.openActiveSessionWithAccessToken(activity, AccessToken.createFromExistingAccessToken("tok", null, null, AccessTokenSource.TEST_USER, Arrays.asList(permissions)), null);
		idle();
	}

	private ShadowActivity.IntentForResult startedLogin() {
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", started.intent.getComponent().getClassName());
		return started;
	}

	private int loginStarted() {
		return startedLogin().requestCode;
	}

	// Logs in on Facebook's login screen, which the game started, as the user whom Graph knows by this token.
	private void loginScreen(String token) {
		ShadowActivity.IntentForResult started = startedLogin();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, started.intent);
		shadowOf(screen.get()).setCallingActivity(activity.getComponentName());
		screen.setup();
		redirect("fbconnect://success#access_token=" + token + "&expires_in=3600");
		Pati.getInstance().onActivityResult(started.requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		idle();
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

	// Login: on Facebook's login screen the user's token gives their id, name, picture and token; a cancel, or a token Graph does not know, fails with -999.
	@Test
	public void login() throws Exception {
		FacebookGraph.signIn("tok7", "7", "Kim", "public_profile");
		NativeFacebook.login(1, 2);
		loginScreen("tok7");
		JSONObject user = new JSONObject(NativeSide.await(1));
		assertEquals("7 Kim tok7", user.get("fbid") + " " + user.get("fbname") + " " + user.get("fbaccess"));
		assertTrue(user.getString("fbpic").endsWith("/7/picture"));
		NativeFacebook.logout();
		NativeFacebook.login(3, 4);
		Pati.getInstance().onActivityResult(loginStarted(), Activity.RESULT_CANCELED, null);
		assertEquals("{ \"errorCode\":-999, \"errorMsg\":\"user canceled\", \"otherInfos\":{} }", NativeSide.await(4));
		assertEquals(Arrays.asList(1, 2, 3, 4), NativeSide.unregistered());
		NativeFacebook.login(5, 6);
		loginScreen("tok8");
		assertFailure(-999, 6);
		assertTrue(NativeSide.payloads(5).isEmpty());
	}

	// Logout: the session closes and forgets its token and grants, so the next login asks Facebook again.
	@Test
	public void logout() {
		open("public_profile");
		NativeFacebook.logout();
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(NativeFacebook.isGrantedPermission("public_profile"));
		NativeFacebook.login(1, 2);
		loginStarted();
	}

	// Unregister: the open session deletes its grants and, once Graph answers, is closed and forgets its token, which Graph then refuses.
	@Test
	public void unregister() throws Exception {
		open("public_profile");
		NativeFacebook.unregister();
		PaymentTest.until(() -> Session.getActiveSession().isClosed());
		NativeFacebook.login(1, 2);
		loginStarted();
		session("public_profile");
		NativeFacebook.getPermissions(3, 4);
		assertFailure(-714, 4);
	}

	// Permissions/re-ask: re-ask before a session opens fails with -714; grants answer from the session, the list from Graph; re-ask opens the login screen.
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
		assertEquals("[{\"status\":\"granted\",\"permission\":\"public_profile\"}]", NativeSide.await(3));
		NativeFacebook.reAskForDeclinedPermission("user_friends", 5, 6);
		assertEquals("{}", NativeSide.await(5));
		loginStarted();
	}

	// Friends: app and invitable friends arrive keyed by id; a Graph failure ends the chain with "code, message" as plain text.
	@Test
	public void friends() throws Exception {
		open("public_profile", "user_friends");
		FacebookGraph.addFriend("tok", "2", "Ann", true);
		FacebookGraph.addFriend("tok", "3", "Bob", false);
		NativeFacebook.getFriends(1, 2);
		JSONObject friends = new JSONObject(NativeSide.await(1));
		assertEquals("[\"2\"]", friends.get("app_fids").toString());
		assertEquals("Ann", friends.getJSONObject("app_finfos").getJSONObject("2").get("fbname"));
		assertTrue(friends.getJSONObject("nonapp_finfos").getJSONObject("3").getString("fbpic").endsWith("/3/picture"));
		FacebookGraph.reset();
		NativeFacebook.getFriends(3, 4);
		assertEquals("190, Invalid OAuth access token.", NativeSide.await(4));
		assertTrue(NativeSide.payloads(3).isEmpty());
	}

	// Request dialog: the web dialog opens on the session with message and title, and Facebook's redirect gives the request id.
	@Test
	public void requestDialog() {
		open("public_profile");
		NativeFacebook.requestWithRequestDialog("{\"data\":\"lvl3\"}", "Help me", "Lives", 1, 2);
		String url = shadowOf(dialog()).getLastLoadedUrl();
		assertTrue(url, url.contains("data=lvl3") && url.contains("message=Help%20me") && url.contains("title=Lives") && url.contains("access_token=tok"));
		redirect("fbconnect://success?request=42&to%5B0%5D=7");
		assertEquals(Arrays.asList("42"), NativeSide.payloads(1));
	}

	// Feed dialog: with no share app the session is closed and cleared, and after a fresh login the web feed dialog opens on its token and gives the post id.
	@Test
	public void feedDialog() throws Exception {
		open("public_profile");
		Session opened = Session.getActiveSession();
		FacebookGraph.signIn("tok9", "9", "Lee", "public_profile");
		NativeFacebook.feedWithFeedDialog("{\"name\":\"Level 5 cleared\"}", 1, 2);
		loginScreen("tok9");
		assertTrue(opened.isClosed());
		assertEquals("", opened.getAccessToken());
		PaymentTest.until(() -> shadowOf(dialog()).getLastLoadedUrl().contains("/dialog/feed?access_token=tok9"));
		assertTrue(shadowOf(dialog()).getLastLoadedUrl().contains("name=Level%205%20cleared"));
		redirect("fbconnect://success?post_id=9_5");
		assertEquals(Arrays.asList("9_5"), NativeSide.payloads(1));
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
