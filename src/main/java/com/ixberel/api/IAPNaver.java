/*
 * Drives a second store's billing by launching IAPNaverActivity with a "method" extra plus the app
 * code and keys read from manifest metadata, then handling activity results in the on...Result
 * methods. Transaction ids of purchases in progress live in _pendingSerials and are saved to
 * SharedPreferences under "nstorepiapsn". Because of that, getLocalStoredPurchases asks the store
 * only when some ids remain or the saved value could not be parsed. Stored purchases queue in
 * _purchaseResults and go to validatePurchase with the tag "nstore" one at a time, the next one
 * each time removeNaverLocalStoredPurchase runs. requestPayment reads the product maps that
 * requestProductInfos builds.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixberel.api.NativeSupport.NativePayment.PurchaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPNaver {

	private static IAPNaver _instance;
	/**
	 * Used as a set: keys are transaction ids, and values are always true.
	 */
	private JSONObject _pendingSerials;
	private JSONObject _products;
	/**
	 * Product code -> caller product ids, rebuilt by each requestProductInfos.
	 */
	private HashMap<String, ArrayList<String>> _productListByProductCode;
	/**
	 * These placeholders stay in place until the keyed constructor replaces them with the metadata
	 * values.
	 */
	private String appCode = "AppCode_NotInitialized";
	private String iapKey = "IapKey_NotInitialized";
	private String publicKey = "PublicKey_NotInitialized";

	/**
	 * True when the saved pending set could not be parsed, which forces a store query at startup.
	 */
	private boolean _forceGetLocalPurchaseResult;
	private ArrayList<PurchaseResult> _purchaseResults;
	/**
	 * Held across the activity round trip, so only the latest requestProductInfos caller is
	 * answered.
	 */
	private Callback.GetCashProducts _getProductsCallback;

	private int _lastUpdate;

	/**
	 * Returns false and leaves _instance null when reading metadata or constructing throws;
	 * otherwise returns true.
	 */
	public static boolean createInstance(Context context) {
		if (_instance == null) {
			try {
				String appCode = Utility.getApplicationMetaData(context, "com.ixberel.api.nstoreappcode");
				String iapKey = Utility.getApplicationMetaData(context, "com.ixberel.api.nstoreiapkey");
				String publicKey = Utility.getApplicationMetaData(context, "com.ixberel.api.nstorepublickey");

				_instance = new IAPNaver(appCode, iapKey, publicKey);
			} catch (Exception e) {
				Log.e("libpatisdk", "[PATI] create instance IAPNaver fail, error:" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	public static IAPNaver getInstance() {
		return _instance;
	}

	public static void onCallbackReady() {
		// Launches nothing when no serials are pending and the saved set was readable.
		_instance.getLocalStoredPurchases(Pati.NAVER_GET_LOCAL_STORED_PURCHASES);
	}

	/**
	 * Leaves the keys at their placeholders and _pendingSerials unset.
	 */
	public IAPNaver() {}

	public IAPNaver(String appCode, String iapKey, String publicKey) {
		this.appCode = appCode;
		this.iapKey = iapKey;
		this.publicKey = publicKey;

		try {
			// The default "{}" means no saved value gives an empty set; an unparsable value falls
			// to the catch.
			String pendingJson = Pati.getInstance().getSharedPreferences().getString("nstorepiapsn", "{}");
			_pendingSerials = new JSONObject(pendingJson);
			_forceGetLocalPurchaseResult = false;
		} catch (JSONException e) {
			_pendingSerials = new JSONObject();
			_forceGetLocalPurchaseResult = true;
		}

	}

	/**
	 * The transaction id is saved as pending before the activity starts, so an interrupted
	 * purchase is still queried at the next start. productId must be a code mapped by the last
	 * requestProductInfos.
	 */
	public void requestPayment(int requestCode, String productId, String transactionId) {
		Activity mainActivity = (Activity) Pati.getInstance().getContext();

		Intent i = createIntent(mainActivity);
		i.putExtra("method", "requestPayment");
		i.putExtra("productCode", productId);
		i.putExtra("extra", transactionId);

		try {
			_pendingSerials.put(transactionId, true);
			savePendingPurchaseSerials();
			// For code c1 -> [a, b], the price is a's "priceInt", and optInt gives 0 when it is
			// missing.
			String gProductId = _productListByProductCode.get(productId).get(0);
			i.putExtra("paymentPrice", _products.getJSONObject(gProductId).optInt("priceInt"));
		} catch (JSONException e) {

		}

		mainActivity.startActivityForResult(i, requestCode);
	}

	/**
	 * Replaces _products with the parsed jsonProducts and rebuilds the code index before launching
	 * the store activity; onRequestProductInfosResult later answers through the stored callback.
	 */
	public void requestProductInfos(int requestCode, String jsonProducts, Callback.GetCashProducts callback) {
		int cur = (int) (System.currentTimeMillis() / 1000L);
		if (_products != null && _lastUpdate + 300 > cur) {
			callback.onSuccess(_products);
		}

		try {

			// Malformed jsonProducts lands in the JSONException catch and is reported as -800.
			_products = new JSONObject(jsonProducts);
			_productListByProductCode = new HashMap<String, ArrayList<String>>();

			Activity mainActivity = (Activity) Pati.getInstance().getContext();

			Intent intent = createIntent(mainActivity);
			intent.putExtra("method", "requestProductInfos");

			ArrayList<String> productCodes = new ArrayList<String>();
			Iterator<String> keys = _products.keys();
			while (keys.hasNext()) {
				String productid = keys.next();
				JSONObject product = _products.optJSONObject(productid);
				if (product == null) continue;

				String productcode = product.optString("productid");
				if (productcode == null) continue;

				ArrayList<String> productList = _productListByProductCode.get(productcode);
				if (productList == null) {
					productList = new ArrayList<String>();
				}

				productList.add(productid);
				_productListByProductCode.put(productcode, productList);

				if (!productCodes.contains(productcode)) {
					productCodes.add(productcode);
				}
			}

			// Sent as a String[] of distinct product codes.
			intent.putExtra("productCodes", productCodes.toArray(new String[productCodes.size()]));

			_getProductsCallback = callback;

			mainActivity.startActivityForResult(intent, requestCode);
		} catch (JSONException e) {
			callback.onFailure("-800", "invalid json in native interface", new JSONObject());
		} catch (Exception e) {
			callback.onFailure("-999", "unknown exception in native interface", new JSONObject());
		}
	}

	public void getLocalStoredPurchases(int requestCode) {
		if (_forceGetLocalPurchaseResult || _pendingSerials.length() > 0) {
			Activity mainActivity = (Activity) Pati.getInstance().getContext();

			Intent i = createIntent(mainActivity);
			i.putExtra("method", "getLocalStoredPurchases");

			mainActivity.startActivityForResult(i, requestCode);
		}
	}

	/**
	 * Clears the pending serial, asks the store activity to delete the stored purchase by
	 * paymentSeq without expecting a result, then validates the next queued purchase.
	 */
	public void removeNaverLocalStoredPurchase(String paymentSeq, String platformSerial) {
		removePendingPurchaseSerials(platformSerial);

		Activity mainActivity = (Activity) Pati.getInstance().getContext();

		Intent i = createIntent(mainActivity);
		i.putExtra("method", "removeLocalStoredPurchase");
		i.putExtra("paymentSeq", paymentSeq);
		mainActivity.startActivity(i);

		validateRemainLocalPurchaseResult();
	}

	public void savePendingPurchaseSerials() {
		SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
		editor.putString("nstorepiapsn", _pendingSerials.toString());
		// commit writes synchronously, so the set is on disk before the store activity starts.
		editor.commit();
	}

	public void removePendingPurchaseSerials(String platformSerial) {
		_pendingSerials.remove(platformSerial);
		savePendingPurchaseSerials();
	}

	/**
	 * Called when the store holds no stored purchases, so nothing is left pending.
	 */
	public void resetPendingPurchaseSerials() {
		_pendingSerials = new JSONObject();
		savePendingPurchaseSerials();
	}

	/**
	 * Every launch carries appCode, iapKey and publicKey.
	 */
	private Intent createIntent(Activity mainActivity) {
		Intent i = new Intent(mainActivity, IAPNaverActivity.class);
		i.putExtra("appCode", appCode);
		i.putExtra("iapKey", iapKey);
		i.putExtra("publicKey", publicKey);

		return i;
	}

	/**
	 * RESULT_OK sends "result" and "signature" to validation, and the serial stays pending until
	 * removeNaverLocalStoredPurchase. Cancel and any other code remove the serial named in "extra"
	 * and report a failure: -709 for cancel, otherwise the activity's errorCode and errorMessage.
	 */
	public void onRequestPaymentResult(int resCode, Intent data) {

		switch (resCode) {
			case Activity.RESULT_OK:
				prepareAndValidatePurchase(data.getStringExtra("result"), data.getStringExtra("signature"), true);
				break;
			case Activity.RESULT_CANCELED:
				String canceledSerial = (data != null) ? data.getStringExtra("extra") : "";
				removePendingPurchaseSerials(canceledSerial);
				NativeSupport.NativePayment.callPurchaseResultFailure("-709", "user cancel purchase item");
				break;
			default:
				String failedSerial = (data != null) ? data.getStringExtra("extra") : "";
				String errorCode = (data != null) ? data.getStringExtra("errorCode") : null;
				String errorMessage = (data != null) ? data.getStringExtra("errorMessage") : null;
				removePendingPurchaseSerials(failedSerial);
				NativeSupport.NativePayment.callPurchaseResultFailure(errorCode, errorMessage);
				break;
		}

	}

	/**
	 * On RESULT_OK, drops every caller id whose product code the store lists under "invalid"; for
	 * example, [{productCode:c1}] with c1 -> [a, b] removes a and b. Other codes report failure
	 * with {"success":false,"error":...}.
	 */
	public void onRequestProductInfosResult(int resCode, Intent data) {
		String result = (data != null) ? data.getStringExtra("result") : null;
		JSONObject json = new JSONObject();
		try {
			if (resCode == Activity.RESULT_OK) {
				json.put("success", true);
				JSONObject result_json = new JSONObject(result);
				JSONArray invalids = result_json.optJSONArray("invalid");
				if (invalids != null) {
					for (int i = 0; i < invalids.length(); i++) {
						String productCode = invalids.getJSONObject(i).optString("productCode");
						ArrayList<String> productList = _productListByProductCode.get(productCode);

						for (String productid : productList) {
							_products.remove(productid);
						}
					}
				}
			} else {
				json.put("success", false);
				json.put("error", (result != null) ? new JSONObject(result) : null);
				_getProductsCallback.onFailure((data != null) ? data.getStringExtra("errorCode") : null, (data != null) ? data.getStringExtra("errorMessage") : null, json);
				return;
			}
		} catch (JSONException e) {
			// After a JSON error here, onSuccess is still called with _products as it stands.
			Log.e("libpatisdk", "[PATI] " + e.getMessage());
		}

		_getProductsCallback.onSuccess(_products);
	}

	public void onGetLocalStoredPurchasesResult(int resCode, Intent data) {
		// Missing data is read as "[]", which clears all pending serials.
		String result = (data != null) ? data.getStringExtra("result") : "[]";
		try {
			JSONArray localResult = new JSONArray(result);
			if (localResult.length() <= 0) {
				resetPendingPurchaseSerials();
			} else {
				_purchaseResults = new ArrayList<PurchaseResult>();

				for (int i = 0; i < localResult.length(); i++) {
					JSONObject obj = localResult.getJSONObject(i);
					// Each entry supplies its "result" and "signature" fields.
					_purchaseResults.add(new PurchaseResult(obj.optString("result"), obj.optString("signature")));
				}

				// Sends the first purchase; the next follows each removeNaverLocalStoredPurchase.
				validateRemainLocalPurchaseResult();
			}
		} catch (JSONException e) {
			Log.e("libpatisdk", e.getMessage());
		}
	}

	/**
	 * Removes the head before validating it, so each queued purchase is sent once.
	 */
	public void validateRemainLocalPurchaseResult() {
		if (_purchaseResults != null && _purchaseResults.size() > 0) {
			Iterator<PurchaseResult> iter = _purchaseResults.iterator();
			PurchaseResult result = iter.next();
			iter.remove();
			prepareAndValidatePurchase(result.getData(), result.getSignature(), false);
		}
	}

	/**
	 * Same wrapping as for the other store, tagged "nstore"; only fresh payments report a JSON
	 * error as -800.
	 */
	public void prepareAndValidatePurchase(String data, String signature, boolean reportFailOnPrepare) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("data", data);
			jsonObj.put("signature", signature);

			NativeSupport.NativePayment.validatePurchase(jsonObj, "nstore");
		} catch (JSONException e) {
			if (reportFailOnPrepare) {
				NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());
			}
			Log.e("libpatisdk", "[PATI] " + e.getMessage());
		}
	}

}
