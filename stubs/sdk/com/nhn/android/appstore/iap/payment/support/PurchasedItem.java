// Stand-in for the Naver IAP SDK's PurchasedItem (a plain stand-in, not the real SDK).
package com.nhn.android.appstore.iap.payment.support;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedItem {
	private final String _receipt;
	private final String _signature;

	public PurchasedItem(String receipt, String signature) {
		_receipt = receipt;
		_signature = signature;
	}

	/** The receipt JSON's "paymentSeq" ("" if it has none). */
	public String getPaymentSeq() {
		try {
			return new JSONObject(_receipt).optString("paymentSeq");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getPurchaseResult() {
		return _receipt;
	}

	public String getSignature() {
		return _signature;
	}

	public void removeFromLocal() {
		NaverStore.removePaid(_receipt);
	}
}
