package com.ixberel.api;

import static com.ixberel.host.NativeSide.payloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ixberel.api.NativeSupport.NativePayment;
import com.ixberel.host.NativeSide;
import com.ixberel.host.PlayStore;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class GooglePlayPaymentTest extends PaymentTest {
	private PlayStore store;

	private void install() throws Exception {
		store = PlayStore.install(RuntimeEnvironment.getApplication());
		store.addProduct("sku.gold", "$1.00", "Gold");
	}

	private void open() throws Exception {
		install();
		assertTrue(start(null));
		NativePayment.setPurchaseResultCallback(RESULT);
		until(() -> ReflectionHelpers.getField(IAPGooglePlay.getInstance(), "_purchaseResults") != null);
	}

	private Intent buy(String sn) throws Exception {
		ShadowActivity game = shadowOf(activity);
		ShadowActivity.IntentSenderRequest before = game.getLastIntentSenderRequest();
		NativePayment.purchaseCashProduct("sku.gold", sn, FAIL);
		until(() -> game.getLastIntentSenderRequest() != before);
		assertEquals(90001, game.getLastIntentSenderRequest().requestCode);
		return store.pay("sku.gold", sn);
	}

	private List<String> owned() {
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	@Test	// products the store knows, ids sharing a sku together, unknown skus dropped; a second ask within 300 s is the cache; bad JSON -800
	public void retrievesProducts() throws Exception {
		open();
		NativePayment.retrieveCashProducts("{\"gold\":{\"productid\":\"sku.gold\"},\"gem\":{\"productid\":\"sku.gem\"},\"gold10\":{\"productid\":\"sku.gold\"}}", OK, FAIL);
		String gold = "{\"gold\":{\"productid\":\"sku.gold\"},\"gold10\":{\"productid\":\"sku.gold\"}}";
		assertEquals(gold, NativeSide.await(OK));
		store.addProduct("sku.gem", "$2.00", "Gem");
		NativePayment.retrieveCashProducts("{\"gem\":{\"productid\":\"sku.gem\"}}", 4, 5);
		assertEquals(gold, NativeSide.await(4));
		NativePayment.retrieveCashProducts("{bad", 6, 7);
		assertEquals(List.of(error("-800", "invalid json in native interface")), payloads(7));
	}

	@Test	// the receipt goes to validation; unpaid -> failure, paid -> success and the purchase consumed
	public void purchaseValidatesAndConsumes() throws Exception {
		open();
		Intent unpaid = buy("sn-1");
		Pati.getInstance().onActivityResult(90001, Activity.RESULT_OK, unpaid);
		assertEquals(UNPAID, result(1));
		Intent paid = buy("sn-2");
		server.markPaid(paid.getStringExtra("INAPP_PURCHASE_DATA"));
		Pati.getInstance().onActivityResult(90001, Activity.RESULT_OK, paid);
		assertEquals(PAID, result(2));
		String first = unpaid.getStringExtra("INAPP_PURCHASE_DATA");
		assertEquals(List.of(first, paid.getStringExtra("INAPP_PURCHASE_DATA")), validated("google"));
		until(() -> owned().size() == 1);
		assertEquals(List.of(first), owned());
		assertEquals(List.of(), payloads(FAIL));
	}

	@Test	// owned purchases are validated one at a time: a failed one holds the rest; the next bind validates and consumes each in turn
	public void restoresOwnedPurchasesOneAtATime() throws Exception {
		install();
		String a = store.pay("sku.gold", "sn-1").getStringExtra("INAPP_PURCHASE_DATA");
		String b = store.pay("sku.gold", "sn-2").getStringExtra("INAPP_PURCHASE_DATA");
		assertTrue(start(null));
		NativePayment.setPurchaseResultCallback(RESULT);
		assertEquals(UNPAID, result(1));
		server.markPaid(a);
		server.markPaid(b);
		NativePayment.setPurchaseResultCallback(RESULT);
		assertEquals(PAID, result(2));
		assertEquals(PAID, result(3));
		until(() -> owned().isEmpty());
		assertEquals(List.of(a, a, b), validated("google"));
	}

	@Test	// the store's refusals: unknown sku -> 4 to the purchase's failure callback, user cancel -> -709 result
	public void purchaseRefusedOrCancelled() throws Exception {
		open();
		NativePayment.purchaseCashProduct("sku.none", "sn-1", 4);
		assertEquals(error("4", "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE"), NativeSide.await(4));
		buy("sn-2");
		Pati.getInstance().onActivityResult(90001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(CANCEL, result(1));
	}

	@Test	// billing service not bound (lost): code 3 to the result callback, then to product and purchase calls
	public void billingServiceNotBound() throws Exception {
		open();
		shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
			.onServiceDisconnected(new ComponentName("com.android.vending", "x"));
		String unavailable = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
		assertEquals(failed("3", unavailable), result(1));
		NativePayment.retrieveCashProducts("{}", OK, FAIL);
		NativePayment.purchaseCashProduct("sku.gold", "sn-1", 4);
		assertEquals(List.of(error("3", unavailable)), payloads(FAIL));
		assertEquals(List.of(error("3", unavailable)), payloads(4));
	}

	@Test	// payment disabled: every payment call answers -720 (before -712) and no store is made
	public void paymentDisabled() {
		setMetaData("com.ixberel.api.disablePayment", true);
		assertTrue(start(null));
		NativePayment.purchaseCashProduct("sku.gold", "sn-1", 4);
		NativePayment.retrieveCashProducts("{}", OK, FAIL);
		NativePayment.setPurchaseResultCallback(RESULT);
		String disabled = error("-720", "payment disabled");
		assertEquals(List.of(disabled), payloads(4));
		assertEquals(List.of(disabled), payloads(FAIL));
		assertEquals(List.of(failed("-720", "payment disabled")), payloads(RESULT));
		assertNull(IAPGooglePlay.getInstance());
	}

	@Test	// a purchase before the result callback is set answers -712
	public void purchaseBeforeResultCallback() {
		assertTrue(start(null));
		NativePayment.purchaseCashProduct("sku.gold", "sn-1", FAIL);
		assertEquals(List.of(error("-712", "purchase callback must be settled")), payloads(FAIL));
		assertTrue(NativeSide.unregistered().contains(FAIL));
	}

	@Test	// an unknown market makes no store; the result callback answers -713 and is dropped, so purchases answer -712
	public void unknownMarket() {
		assertFalse(start("XX"));
		NativePayment.setPurchaseResultCallback(RESULT);
		assertEquals(List.of(failed("-713", "can't found market. payment unavailable.")), payloads(RESULT));
		assertTrue(NativeSide.unregistered().contains(RESULT));
		NativePayment.purchaseCashProduct("sku.gold", "sn-1", FAIL);
		assertEquals(List.of(error("-712", "purchase callback must be settled")), payloads(FAIL));
	}
}
