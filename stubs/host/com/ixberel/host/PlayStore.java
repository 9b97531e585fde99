// Stand-in for the Play store's in-app billing service (device side), not the real store. Catalogue and owned
// purchases are set only by a test's own calls (addProduct, pay); nothing is owned by default.
package com.ixberel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private final Context _context;
	private final LinkedHashMap<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();	// sku -> details
	private final LinkedHashMap<String, String[]> _owned = new LinkedHashMap<String, String[]>();	// token -> {data, signature}
	private int _orders = 0;

	public PlayStore(Context context) {
		_context = context;
	}

	/** Makes a store and answers IAPGooglePlay's bind intent with it. */
	public static PlayStore install(Application app) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		PlayStore store = new PlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	public synchronized void addProduct(String sku, String price, String title) throws JSONException {
		_catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title));
	}

	/** The user paid for sku: records the purchase as owned and answers the buy activity's result intent. */
	public synchronized Intent pay(String sku, String developerPayload) throws Exception {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject()
			.put("orderId", "order-" + (++_orders))
			.put("packageName", _context.getPackageName())
			.put("productId", sku)
			.put("purchaseTime", System.currentTimeMillis())
			.put("purchaseState", 0)
			.put("developerPayload", developerPayload)
			.put("purchaseToken", token)
			.toString();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
		// The signature is a Base64 SHA-256 digest of the data, not an RSA signature by the app's
		// Play key as the real store gives, so it does not verify against the app's public key.
		String signature = Base64.encodeToString(digest, Base64.NO_WRAP);
		_owned.put(token, new String[] { data, signature });
		return new Intent()
			.putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", data)
			.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (_catalogue.containsKey(sku))
				details.add(_catalogue.get(sku).toString());
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (!_catalogue.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 4);	// ITEM_UNAVAILABLE
			return result;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE")
			.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : _owned.values()) {
			data.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return _owned.remove(purchaseToken) != null ? 0 : 8;	// 8: ITEM_NOT_OWNED
	}
}
