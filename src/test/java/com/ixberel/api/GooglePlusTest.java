/*
 * Tests the Google+ login, logout and unregister calls of NativeGooglePlus, with DeviceAccount
 * holding the device's signed-in account and granted tokens. Each test starts from the fresh game
 * of GameTest, and the @Before then makes the SDK and its Google+ instance. A login that lacks an
 * account or consent starts an activity for result: the account picker with request code 10102,
 * the consent screen with 20100. The test finds that activity with started() and feeds the user's
 * answer back through Pati.onActivityResult. Each call gets a success id and a failure id, and
 * NativeSide shows what each id was answered and which ids were unregistered.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.DeviceAccount;
import com.google.android.gms.common.ConnectionResult;
import com.ixberel.api.NativeSupport.NativeGooglePlus;
import com.ixberel.host.NativeSide;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class GooglePlusTest extends GameTest {
	private static final String ACCOUNT = "kim@example.com";
	private static final String PICK = "com.google.android.gms.common.account.CHOOSE_ACCOUNT", CONSENT = "com.google.android.gms.auth.CONSENT";

	@Before
	public void initGooglePlus() {
		Pati.getInstance().initSDK("123");
		Pati.getInstance().initGooglePlus();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so it waits
	 * about 5 s for the flow to start an activity. It returns that activity's action after
	 * checking the request code, or null if none starts. Each started intent is taken from the
	 * queue, so a later call sees only newer ones.
	 */
	private String started(int requestCode) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null) {
				assertEquals(requestCode, started.requestCode);
				return started.intent.getAction();
			}
			Thread.sleep(10);
		}
		return null;
	}

	private static void consent() {
		// Grants a token for the plus.login scope, so the login's token request succeeds with
		// "tok" and needs no consent screen.
		DeviceAccount.grantToken(ACCOUNT, "oauth2:https://www.googleapis.com/auth/plus.login", "tok");
	}

	/**
	 * Builds the code and msg JSON that the PATI and GOOG failures carry; it is compared as text,
	 * so the key order matters.
	 */
	private static String error(String code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg).toString();
	}

	/**
	 * Signs in and grants consent first, so the login finishes without starting any activity; the
	 * success id is id and the failure id is id + 1.
	 */
	private static void loggedIn(int id) throws Exception {
		DeviceAccount.signIn(ACCOUNT, "g7", "http://plus/g7");
		consent();
		NativeGooglePlus.login(id, id + 1);
		assertEquals("tok", new JSONObject(NativeSide.await(id)).getString("token"));
	}

	// Login: with no account the picker and then the consent screen are asked for; login then answers profile, account and token.
	@Test
	public void login() throws Exception {
		NativeGooglePlus.login(1, 2);
		// No account is signed in yet, so the login asks for the account picker.
		assertEquals(PICK, started(10102));
		DeviceAccount.signIn(ACCOUNT, "g7", "http://plus/g7");
		// The intent data is null because the chosen account is taken from the DeviceAccount
		// sign-in above.
		Pati.getInstance().onActivityResult(10102, Activity.RESULT_OK, null);
		assertEquals(CONSENT, started(20100));
		consent();
		Pati.getInstance().onActivityResult(20100, Activity.RESULT_OK, null);
		// The expected text is put through JSONObject, so its escaping and key order match
		// JSONObject's own output.
		assertEquals(new JSONObject("{\"profile_url\":\"http://plus/g7\",\"id\":\"g7\",\"accountName\":\"" + ACCOUNT + "\",\"token\":\"tok\"}").toString(), NativeSide.await(1));
		// After a success the failure id 2 is unregistered too, so each pair is released together.
		assertEquals(Arrays.asList(1, 2), NativeSide.unregistered());
	}

	// Logout: the signed-in user is signed out, so the next login asks for an account again.
	@Test
	public void logout() throws Exception {
		loggedIn(1);
		NativeGooglePlus.logout(3, 4);
		assertEquals("{}", NativeSide.await(3));
		NativeGooglePlus.login(5, 6);
		// The account picker shows again, so logout really signed the user out.
		assertEquals(PICK, started(10102));
	}

	// Unregister: access is revoked, so the next login asks for an account and consent again.
	@Test
	public void unregister() throws Exception {
		loggedIn(1);
		NativeGooglePlus.unregister(3, 4);
		assertEquals("{}", NativeSide.await(3));
		NativeGooglePlus.login(5, 6);
		assertEquals(PICK, started(10102));
		DeviceAccount.signIn(ACCOUNT, "g7", "http://plus/g7");
		Pati.getInstance().onActivityResult(10102, Activity.RESULT_OK, null);
		// Even with an account signed in, consent is asked again, so unregister revoked the
		// granted token.
		assertEquals(CONSENT, started(20100));
	}

	// Before initGooglePlus each call fails with -700.
	@Test
	public void notInitialized() {
		// Clears the instance the @Before made, which gives the state before initGooglePlus.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedGooglePlusInstance", null);
		NativeGooglePlus.login(1, 2);
		NativeGooglePlus.logout(3, 4);
		NativeGooglePlus.unregister(5, 6);
		// Only the first answer is checked as raw text; it uses errorCode, errorMsg and otherInfos
		// instead of code and msg. The next asserts compare the other failure ids with it.
		assertEquals("[2:{ \"errorCode\":-700, \"errorMsg\":\"google+ instance is not initialized.\", \"otherInfos\":{} }]", NativeSide.calls().subList(0, 1).toString());
		assertEquals(NativeSide.payloads(2), NativeSide.payloads(4));
		assertEquals(NativeSide.payloads(2), NativeSide.payloads(6));
		// All six ids are unregistered, though only the failure ids were answered.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), NativeSide.unregistered());
	}

	// Logout and unregister without a login fail with PATI-3.
	@Test
	public void logoutWithoutLogin() throws Exception {
		NativeGooglePlus.logout(1, 2);
		NativeGooglePlus.unregister(3, 4);
		String required = error("PATI-3", "Google plus login is required");
		assertEquals(required, NativeSide.await(2));
		assertEquals(required, NativeSide.await(4));
		assertEquals(Arrays.asList(1, 2, 3, 4), NativeSide.unregistered());
	}

	// A login while a login waits fails the waiting one with PATI-2 and goes on; each callback pair is answered once.
	@Test
	public void loginInProgress() throws Exception {
		DeviceAccount.signIn(ACCOUNT, "g7", "http://plus/g7");
		// Both the account and consent are ready, so either login could finish without an
		// activity.
		consent();
		NativeGooglePlus.login(1, 2);
		NativeGooglePlus.login(3, 4);
		assertEquals("tok", new JSONObject(NativeSide.await(3)).getString("token"));
		// Idles so that any answer still posted to the main looper is recorded. Then calls() shows
		// exactly two answers: no success for 1 and no failure for 3.
		idle();
		assertEquals("[2:" + error("PATI-2", "Google plus login is in progress") + ", 3:" + NativeSide.payloads(3).get(0) + "]", NativeSide.calls().toString());
	}

	// Canceled account choice or consent fail with PATI-4; a connection error without resolution with GOOG<code>, a missing service with PATI-1.
	@Test
	public void loginFailures() throws Exception {
		NativeGooglePlus.login(1, 2);
		// The action is ignored here; the call only waits until the picker has been started.
		started(10102);
		Pati.getInstance().onActivityResult(10102, Activity.RESULT_CANCELED, null);
		assertEquals(error("PATI-4", "user canceled to select account"), NativeSide.await(2));
		// With an account signed in, the next login skips the picker and goes straight to consent.
		DeviceAccount.signIn(ACCOUNT, "g7", "http://plus/g7");
		NativeGooglePlus.login(3, 4);
		started(20100);
		Pati.getInstance().onActivityResult(20100, Activity.RESULT_CANCELED, null);
		assertEquals(error("PATI-4", "user canceled to select account"), NativeSide.await(4));
		NativeGooglePlus.login(5, 6);
		started(20100);
		// A ConnectionResult with code 7 and no resolution is answered as GOOG followed by that
		// code.
		Pati.getGooglePlusInstance().onConnectionFailed(new ConnectionResult(7, null));
		assertEquals(error("GOOG7", "google play service can't resolve connection error. need to check error code"), NativeSide.await(6));
		NativeGooglePlus.login(7, 8);
		started(20100);
		// SERVICE_MISSING gets its own PATI-1 answer instead of a GOOG code.
		Pati.getGooglePlusInstance().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
		assertEquals(error("PATI-1", "google play service missing"), NativeSide.await(8));
	}
}
