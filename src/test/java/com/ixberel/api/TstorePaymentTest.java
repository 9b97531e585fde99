/*
 * Tests the TStore payment path through NativePayment. It covers the product list, a purchase
 * whose serial is kept in the "tstorepiapsn" preference while it is pending, and the validate
 * request sent to the test server. It also covers the retry of a kept receipt when the payment
 * starts again. PaymentHelper's paid receipt decides whether a purchase counts as paid, and
 * server.markPaid decides whether validation succeeds.
 */
package com.ixberel.api;

import static com.ixberel.host.NativeSide.payloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixberel.api.NativeSupport.NativePayment;
import com.tstore.iap.PaymentHelper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TstorePaymentTest extends PaymentTest {
	@After
	public void clearReceipt() {
		// The paid receipt is static state, so it is cleared after each test to keep one test's
		// receipt out of the next test's purchase.
		PaymentHelper.setPaidReceipt("t.gold", null, null);
	}

	@Test	// the game's product list is answered as given; invalid JSON -800
	public void retrievesProducts() {
		assertTrue(start("TStore"));
		String products = "{\"gold\":{\"productid\":\"t.gold\"}}";
		NativePayment.retrieveCashProducts(products, OK, FAIL);
		// The malformed list names callbacks 4 and 5, and the error payload is asserted on the
		// second id, 5.
		NativePayment.retrieveCashProducts("{bad", 4, 5);
		assertEquals(List.of(products), payloads(OK));
		assertEquals(List.of(error("-800", "invalid json in native interface")), payloads(5));
	}

	@Test	// unpaid -> -709 and serial forgotten; paid -> validated with its serial, success, serial removed
	public void purchaseValidates() throws Exception {
		assertTrue(start("TStore"));
		NativePayment.setPurchaseResultCallback(RESULT);
		NativePayment.purchaseCashProduct("t.gold", "sn-1", FAIL);
		// The serial is stored as an empty entry as soon as the purchase starts, before any result
		// arrives, and the unpaid result at 39 removes it again.
		assertEquals("{\"sn-1\":{}}", pref("tstorepiapsn"));
		assertEquals(CANCEL, result(1));
		assertEquals("{}", pref("tstorepiapsn"));

		PaymentHelper.setPaidReceipt("t.gold", "receipt-2", "sig-2");
		server.markPaid("receipt-2");
		NativePayment.purchaseCashProduct("t.gold", "sn-2", FAIL);
		assertEquals(PAID, result(2));
		// The newest recorded request is the validate call, and its body pairs the receipt and
		// signature with the game's serial sn-2.
		assertEquals("{\"data\":\"receipt-2\",\"signature\":\"sig-2\",\"sn\":\"sn-2\"}", server.requests().get(server.requests().size() - 1).json.toString());
		assertEquals("{}", pref("tstorepiapsn"));
		assertEquals(List.of(), payloads(FAIL));
	}

	@Test	// a paid purchase whose validation did not reach the server keeps its receipt; the next start validates and removes it
	public void pendingPurchaseKeptAndRemoved() throws Exception {
		assertTrue(start("TStore"));
		NativePayment.setPurchaseResultCallback(RESULT);
		PaymentHelper.setPaidReceipt("t.gold", "receipt-1", "sig-1");
		// Only the next validate call gets the 500, so the purchase fails with that status and the
		// receipt and signature stay stored under sn-1.
		server.answerNext("/c/1/payment/validate/tstore", 500, "");
		NativePayment.purchaseCashProduct("t.gold", "sn-1", FAIL);
		assertEquals(failed("500", "Internal Server Error"), result(1));
		assertEquals("{\"sn-1\":{\"data\":\"receipt-1\",\"signature\":\"sig-1\"}}", pref("tstorepiapsn"));

		// Clearing IAPTstore's static instance makes the next start build a new one, as a fresh
		// launch would, and that start validates the stored receipt.
		ReflectionHelpers.setStaticField(IAPTstore.class, "_instance", null);
		server.markPaid("receipt-1");
		assertTrue(start("TStore"));
		NativePayment.setPurchaseResultCallback(RESULT);
		assertEquals(PAID, result(2));
		// receipt-1 was validated twice: once in the failed purchase and once on the restart.
		assertEquals(List.of("receipt-1", "receipt-1"), validated("tstore"));
		assertEquals("{}", pref("tstorepiapsn"));
	}
}
