/*
 * Robolectric tests of the static NativeSupport entry points that the native game library calls.
 * They cover the buffered shared-preferences wrapper, JSON HTTP posts to the recording test
 * server, the profile update, and small helpers such as toast, browser and runAsync. Results come
 * back as string payloads keyed by callback id through NativeSide, and both callback ids of a call
 * are expected to be unregistered once it is answered. last() shows what the server received, and
 * stored() reads the preferences file the SDK writes.
 */
package com.ixberel.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.ixberel.api.NativeSupport.NativeHttpRequest;
import com.ixberel.api.NativeSupport.NativeSharedPreferences;
import com.ixberel.host.NativeCore;
import com.ixberel.host.NativeSide;
import com.ixberel.host.SdkServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class NativeCallsTest extends GameTest {
	/**
	 * Error payload with a numeric code, a message and an otherInfos JSON value; formatting -800,
	 * "invalid json in native interface" and "{}" gives the exact string that rejected calls
	 * deliver.
	 */
	private static final String FAIL = "{ \"errorCode\":%d, \"errorMsg\":\"%s\", \"otherInfos\":%s }";

	private SharedPreferences stored() {
		// Mode 0 is MODE_PRIVATE; the name must match the file the SDK commits to, or the
		// assertions would read an empty file.
		return activity.getSharedPreferences("PatiPublishSDKPref", 0);
	}

	/**
	 * The most recent recorded request; it can only be used after the server has received at least
	 * one.
	 */
	private SdkServer.Recorded last() {
		List<SdkServer.Recorded> all = server.requests();
		return all.get(all.size() - 1);
	}

	// Set/remove stay pending until save, which writes them to the SDK's preferences file.
	@Test
	public void preferencesCommitOnSave() {
		NativeSharedPreferences.set("k", "v");
		// A set stays invisible to contain and get until save commits it.
		assertFalse(NativeSharedPreferences.contain("k"));
		assertEquals("d", NativeSharedPreferences.get("k", "d"));
		assertTrue(NativeSharedPreferences.save());
		assertTrue(NativeSharedPreferences.contain("k"));
		assertEquals("v", NativeSharedPreferences.get("k", "d"));
		assertEquals("v", stored().getString("k", null));
		NativeSharedPreferences.remove("k");
		// A pending remove still leaves get returning the committed value.
		assertEquals("v", NativeSharedPreferences.get("k", "d"));
		assertTrue(NativeSharedPreferences.save());
		assertFalse(stored().contains("k"));
		// A save with nothing pending returns false.
		assertFalse(NativeSharedPreferences.save());
	}

	// Without Pati, get answers "", contain false and set/remove are dropped.
	@Test
	public void preferencesWithoutPati() {
		// Clearing Pati's singleton field makes the wrapper run with no instance.
		ReflectionHelpers.setStaticField(Pati.class, "_sharedInstance", null);
		NativeSharedPreferences.set("k", "v");
		NativeSharedPreferences.remove("k");
		// With no instance, get returns an empty string rather than the given default.
		assertEquals("", NativeSharedPreferences.get("k", "d"));
		assertFalse(NativeSharedPreferences.contain("k"));
		assertFalse(NativeSharedPreferences.save());
	}

	// Requests carry the client key and session cookie, keep the server's cookie, and the answer reaches native.
	@Test
	public void httpRequestsReachServer() throws Exception {
		NativeHttpRequest.setClientKey("ck");
		// The two cookies in this string, PATISESSION and o, must arrive at the server as separate
		// cookies.
		NativeHttpRequest.setSessionCookie("PATISESSION=abc; o=1");
		NativeHttpRequest.postRequestJSON("/echo", "{\"a\":1}", true, 1, 2);
		assertEquals("{\"a\":1}", NativeSide.await(1));
		// Both ids of the call, success 1 and failure 2, are unregistered after the single answer.
		assertEquals(Arrays.asList(1, 2), NativeSide.unregistered());
		assertEquals("/echo", last().path);
		assertEquals("ck", last().header(SdkServer.CLIENT_KEY_HEADER));
		assertEquals("abc", last().cookies.get("PATISESSION"));
		assertEquals("1", last().cookies.get("o"));

		NativeHttpRequest.clearCookie();
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), new byte[123]);
		NativeHttpRequest.postRequestJSONWithFiles("/up", "{\"b\":2}", "{\"img\":\"" + file.getPath() + "\"}", true, 3, 4);
		assertEquals("{\"b\":2}", NativeSide.await(3));
		// clearCookie dropped the session cookie set above, so this request carries none.
		assertTrue(last().cookies.isEmpty());
		// The files JSON maps the form field img to a path; the server records the 123-byte
		// upload's size under that field name.
		assertEquals(123, (int) last().files.get("img"));
		assertEquals(2, last().json.getInt("b"));

		NativeHttpRequest.postRequestJSON("/again", "{}", true, 5, 6);
		NativeSide.await(5);
		// The cookie was cleared before /up, so the PATISESSION that /again carries came from a
		// server answer, and it must match what the client stored as LastSessionStr.
		String issued = last().cookies.get("PATISESSION");
		assertEquals("PATISESSION=" + issued, stored().getString("LastSessionStr", null));
		// With the cookie flag false, the request goes out with no cookies at all.
		NativeHttpRequest.postRequestJSON("/nocookie", "{}", false, 7, 8);
		NativeSide.await(7);
		assertTrue(last().cookies.isEmpty());
	}

	// Invalid JSON fails at once with -800 and sends nothing; an error status, a non-JSON answer or a missing file reaches native as failure.
	@Test
	public void httpFailures() throws Exception {
		NativeHttpRequest.postRequestJSON("/x", "{bad", true, 1, 2);
		// A files argument of "[" is not a JSON object, so this call is also rejected before
		// anything is sent.
		NativeHttpRequest.postRequestJSONWithFiles("/x", "{}", "[", true, 3, 4);
		assertEquals(String.format(FAIL, -800, "invalid json in native interface", "{}"), NativeSide.payloads(2).get(0));
		// Both rejected calls give the same -800 payload to their failure callbacks.
		assertEquals(NativeSide.payloads(2), NativeSide.payloads(4));
		assertEquals(Arrays.asList(1, 2, 3, 4), NativeSide.unregistered());
		assertTrue(server.requests().isEmpty());

		// The next reply to /x is a 503 with a JSON body; the failure payload carries that body as
		// otherInfos and the HTTP reason phrase as its message.
		server.answerNext("/x", 503, "{\"why\":\"busy\"}");
		NativeHttpRequest.postRequestJSON("/x", "{}", true, 5, 6);
		assertEquals(String.format(FAIL, 503, "Service Unavailable", "{\"why\":\"busy\"}"), NativeSide.await(6));
		// An error status sends nothing to the success callback.
		assertTrue(NativeSide.payloads(5).isEmpty());
		server.answerNext("/x", 200, "not json");
		NativeHttpRequest.postRequestJSON("/x", "{}", true, 7, 8);
		assertEquals(String.format(FAIL, -800, "invalid json in server response", "{}"), NativeSide.await(8));
		NativeHttpRequest.postRequestJSONWithFiles("/x", "{}", "{\"img\":\"/no/\\\"pic\\\".png\"}", true, 9, 10);
		// The missing file's path contains quotes, yet the payload still parses as JSON and the
		// message starts with the path unescaped.
		assertTrue(new JSONObject(NativeSide.await(10)).getString("errorMsg").startsWith("/no/\"pic\".png"));
	}

	private static boolean updateProfile(String email, String phone) {
		// Invokes Pati's updateProfile reflectively with email and phone, as the native side does;
		// the parameter types must match String exactly.
		return ReflectionHelpers.callInstanceMethod(Pati.getInstance(), "updateProfile",
				ClassParameter.from(String.class, email), ClassParameter.from(String.class, phone));
	}

	// updateProfile, as the native library calls it: refused before a login; after one, the device's phone and Google account are posted.
	@Test
	public void profileUpdatedAfterLogin() throws Exception {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("010-1234-5678");
		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@mail.example", "com.google"));
		Pati.getInstance().initSDK("123");
		// Before NativeCore.setLoggedIn, updateProfile returns false and sends nothing.
		assertFalse(updateProfile("", ""));
		NativeCore.setLoggedIn(77, "ad", 0);
		// The posted email is the device's Google account, not the one passed in, and the empty
		// phone is filled from the line-1 number.
		assertTrue(updateProfile("old@mail.example", ""));
		// The post is sent off the test thread, so the test polls until the server has recorded
		// it.
		PaymentTest.until(() -> !server.requests().isEmpty());
		assertEquals(1, server.requests().size());
		assertEquals("/profile/update", last().path);
		assertEquals("010-1234-5678", last().json.getString("phone"));
		assertEquals("me@mail.example", last().json.getString("email"));
	}

	// Push token, toast, browser and runAsync as the native side calls them.
	@Test
	public void smallCalls() {
		// No registration has arrived yet, so the push token is empty.
		assertEquals("", NativeSupport.getPushToken());
		NativeSupport.showToastMessage("hi");
		// The toast is shown through the main looper, so the queue must run before the toast is
		// read.
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		NativeSupport.openWebBrowser("http://site.example/p");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://site.example/p", browser.getDataString());
		NativeSupport.runAsync(9);
		// runAsync answers its callback with an empty JSON object and then unregisters it.
		assertEquals("{}", NativeSide.await(9));
		assertEquals(Arrays.asList(9), NativeSide.unregistered());
	}
}
