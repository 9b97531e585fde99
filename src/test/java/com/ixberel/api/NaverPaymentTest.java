/*
 * Tests the in-app store flow chosen by market code NStore, where the SDK reaches the store
 * through IAPNaverActivity started for a result. playStoreScreen acts for the device: it waits
 * until the SDK starts that activity, creates the activity from the same intent so it answers from
 * the store state set through NaverStore, and passes its result to Pati.onActivityResult. Purchase
 * serials are tracked in the nstorepiapsn preference, validations are read back from the test
 * server, and playRemoval runs the removal of a locally stored purchase.
 */
package com.ixberel.api;

import static com.ixberel.host.NativeSide.payloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixberel.api.NativeSupport.NativePayment;
import com.ixberel.host.NativeSide;
import com.nhn.android.appstore.iap.payment.support.NaverStore;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class NaverPaymentTest extends PaymentTest {
	/**
	 * The same string is the store's paid receipt and the data the test server accepts, and
	 * validated() compares against it verbatim.
	 */
	private static final String RECEIPT = "{\"paymentSeq\":\"p-1\",\"productCode\":\"n.gold\",\"extra\":\"sn-1\"}";

	private void playStoreScreen() throws Exception {
		// The SDK starts the screen asynchronously, so this polls until the request appears.
		until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(IAPNaverActivity.class, started.intent).create().get());
		// The result goes straight to Pati with the request code the SDK used, not back through
		// the game activity.
		Pati.getInstance().onActivityResult(started.requestCode, screen.getResultCode(), screen.getResultIntent());
	}

	private void playRemoval() {
		Intent i;
		// Skips the other started activities until the one whose method extra is
		// removeLocalStoredPurchase.
		do i = shadowOf(activity).getNextStartedActivity();
		while (!"removeLocalStoredPurchase".equals(i.getStringExtra("method")));
		Robolectric.buildActivity(IAPNaverActivity.class, i).create();
	}

	private void open() throws Exception {
		NaverStore.addProduct("n.gold", 1100);
		assertTrue(start("NStore"));
		NativePayment.setPurchaseResultCallback(RESULT);
		// The product query opens a store screen, which is answered here so that later purchases
		// find n.gold.
		NativePayment.retrieveCashProducts("{\"gold\":{\"productid\":\"n.gold\",\"priceInt\":1100}}", OK, FAIL);
		playStoreScreen();
	}

	@Test	// product infos from the store screen; ids whose code the store lacks are dropped; a store error fails with its code and message; bad JSON -800
	public void retrievesProducts() throws Exception {
		NaverStore.addProduct("n.gold", 1100);
		assertTrue(start("NStore"));
		// Both gem entries name n.gem, which the store lacks, so both are dropped, and the
		// remaining entry keeps only the fields it was given.
		NativePayment.retrieveCashProducts("{\"gold\":{\"productid\":\"n.gold\"},\"gem\":{\"productid\":\"n.gem\"},\"gem10\":{\"productid\":\"n.gem\"}}", OK, FAIL);
		playStoreScreen();
		assertEquals("{\"gold\":{\"productid\":\"n.gold\"}}", NativeSide.await(OK));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(301));	// a device clock, where the unset cache time is long past
		NativePayment.retrieveCashProducts("{\"gold\":{\"productid\":\"n.gold\"}}", 6, 7);
		until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The error result is given directly with code and message extras; the quotes in the
		// message must come out escaped, so the payload still parses.
		Pati.getInstance().onActivityResult(Pati.NAVER_REQUEST_PRODUCT_INFOS, IAPNaverActivity.RESULT_ERROR, new Intent().putExtra("errorCode", "ERS100").putExtra("errorMessage", "no \"n.gold\""));
		JSONObject failure = new JSONObject(NativeSide.await(7));
		assertEquals("ERS100 no \"n.gold\" false", failure.get("errorCode") + " " + failure.get("errorMsg") + " " + failure.getJSONObject("otherInfos").get("success"));
		assertTrue(payloads(6).isEmpty());
		NativePayment.retrieveCashProducts("{bad", 4, 5);
		assertEquals(List.of(error("-800", "invalid json in native interface")), payloads(5));
	}

	@Test	// serial kept while paying; unpaid -> -709 and serial forgotten; paid -> validated, success, serial and stored purchase removed
	public void purchaseValidates() throws Exception {
		open();
		NativePayment.purchaseCashProduct("n.gold", "sn-0", FAIL);
		// The serial is stored as a key of a JSON map before the store answers.
		assertEquals("{\"sn-0\":true}", pref("nstorepiapsn"));
		playStoreScreen();
		assertEquals(CANCEL, result(1));
		assertEquals("{}", pref("nstorepiapsn"));

		NaverStore.setPaidReceipt("n.gold", RECEIPT, "sig-1");
		// markPaid makes the server accept this receipt when it is validated.
		server.markPaid(RECEIPT);
		NativePayment.purchaseCashProduct("n.gold", "sn-1", FAIL);
		playStoreScreen();
		assertEquals(PAID, result(2));
		assertEquals(List.of(RECEIPT), validated("nstore"));
		assertEquals("{}", pref("nstorepiapsn"));
		playRemoval();
		assertTrue(NaverStore.localStoredPurchases().isEmpty());
	}

	@Test	// a paid purchase the server did not validate keeps its serial; the next start validates the stored purchase and removes both
	public void pendingPurchaseKeptAndRemoved() throws Exception {
		open();
		NaverStore.setPaidReceipt("n.gold", RECEIPT, "sig-1");
		NativePayment.purchaseCashProduct("n.gold", "sn-1", FAIL);
		playStoreScreen();
		// The store reports it paid but the server rejects the receipt, giving -713 with the
		// server's state as the message, and the serial is kept.
		assertEquals(UNPAID, result(1));
		assertEquals("{\"sn-1\":true}", pref("nstorepiapsn"));

		// Clearing the store singleton makes the next start build a new one, which picks up the
		// stored purchase.
		ReflectionHelpers.setStaticField(IAPNaver.class, "_instance", null);
		server.markPaid(RECEIPT);
		assertTrue(start("NStore"));
		NativePayment.setPurchaseResultCallback(RESULT);
		playStoreScreen();
		assertEquals(PAID, result(2));
		// In total the receipt was validated twice: once during the purchase and once on the
		// restart.
		assertEquals(List.of(RECEIPT, RECEIPT), validated("nstore"));
		assertEquals("{}", pref("nstorepiapsn"));
		playRemoval();
		assertTrue(NaverStore.localStoredPurchases().isEmpty());
	}
}
