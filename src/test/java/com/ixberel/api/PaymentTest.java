/*
 * Base for the payment tests: fixed callback ids, builders for the exact result and error strings
 * the SDK sends, and helpers to start the SDK for a market, to poll for a condition, and to read
 * preferences and validation requests.
 */
package com.ixberel.api;

import static org.junit.Assert.assertTrue;

import com.ixberel.host.NativeSide;
import com.ixberel.host.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the payment tests: the native side's callback ids, the payloads the SDK defines, bounded waits. */
abstract class PaymentTest extends GameTest {
	static final int RESULT = 1, OK = 2, FAIL = 3;
	static final String PAID = "{\"success\":true,\"result\":{\"state\":\"success\"}}";
	static final String CANCEL = failed("-709", "user cancel purchase item");
	/**
	 * The message is the server's state JSON, escaped once more because it sits inside a JSON
	 * string value.
	 */
	static final String UNPAID = failed("-713", "{\\\"state\\\":\\\"fail\\\"}");

	static String failed(String code, String msg) {
		return "{\"success\":false,\"result\":{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}}";
	}

	static String error(String code, String msg) {
		return "{ \"errorCode\":\"" + code + "\", \"errorMsg\":\"" + msg + "\", \"otherInfos\":{} }";
	}

	static boolean start(String market) {
		if (market != null) setMetaData("com.ixberel.api.marketData", market);
		return Pati.getInstance().initSDK("123");
	}

	/**
	 * Tries up to 1000 times, about ten seconds, running queued work on each pass, then fails the
	 * test if the condition still does not hold.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * n counts from 1: result(2) waits for a second payload on RESULT and returns it.
	 */
	static String result(int n) throws InterruptedException {
		until(() -> NativeSide.payloads(RESULT).size() >= n);
		return NativeSide.payloads(RESULT).get(n - 1);
	}

	static String pref(String key) {
		return Pati.getInstance().getSharedPreferences().getString(key, null);
	}

	List<String> validated(String store) {
		List<String> data = new ArrayList<String>();
		// Collects the data field of each validate request for the store, in arrival order; a
		// request without the field adds an empty string.
		for (SdkServer.Recorded r : server.requests())
			if (r.path.equals("/c/1/payment/validate/" + store)) data.add(r.json.optString("data"));
		return data;
	}
}
