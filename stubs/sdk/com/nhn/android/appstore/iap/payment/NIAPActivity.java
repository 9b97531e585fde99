// Stand-in for the Naver IAP SDK's NIAPActivity (a plain stand-in, not the real SDK).
// Answers come synchronously from NaverStore's state (set by the caller's own calls).
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.nhn.android.appstore.iap.payment.listener.LocalStoredPurchasesListener;
import com.nhn.android.appstore.iap.payment.support.NaverStore;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NIAPActivity extends Activity {
	public static class PurchasesHelper {
		public void getLocalStoredPurchases(LocalStoredPurchasesListener listener) {
			listener.onRetrivePurchasedItem(NaverStore.localStoredPurchases());
		}
	}

	protected PurchasesHelper purchasesHelper = new PurchasesHelper();

	/**
	 * Empty here, while the SDK sets up its payment client with the app code and IAP key.
	 */
	public void initialize(String appCode, String iapKey) {}

	public void requestProductInfos(ArrayList<String> productCodes) {
		try {
			JSONArray products = new JSONArray();
			JSONArray invalid = new JSONArray();
			for (String code : productCodes) {
				Integer price = NaverStore.price(code);
				if (price == null) invalid.put(new JSONObject().put("productCode", code));
				else products.put(new JSONObject().put("productCode", code).put("productPrice", price.intValue()));
			}
			onReceivedProductInfos(new NIAPResult(new JSONObject().put("products", products).put("invalid", invalid).toString(), "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void requestPayment(String productCode, int price, String extra) {
		// The price argument is ignored and no payment screen is shown; the outcome comes only
		// from NaverStore's state.
		String[] paid = NaverStore.paid(productCode);
		try {
			if (paid == null) {
				onPaymentCanceled(new NIAPResult(new JSONObject().put("productCode", productCode).put("extra", extra).toString(), "{}"));
			} else {
				onPaymentCompleted(new NIAPResult(paid[0], new JSONObject().put("signature", paid[1]).toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onError(NIAPResult result);
}
