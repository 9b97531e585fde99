/*
 * Drives T store purchases through PaymentHelper and keeps each unfinished one on disk so it
 * survives a restart. requestPayment records the serial before the store is asked; onPaid replaces
 * it with the receipt and sends it to server validation, and onFailed drops it. After a restart,
 * onCallbackReady queues the paid but unvalidated serials, and each removePendingPurchaseSerial
 * validates the next one. Every change to the map is written back at once.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.tstore.iap.PaymentHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T store purchases go through the store's PaymentHelper. Unfinished purchases persist in shared
 * preferences under tstorepiapsn as serial -> receipt: {} until paid, then {"data","signature"}
 * until the server has validated it.
 */
public class IAPTstore {

	private static IAPTstore _instance;
	private PaymentHelper _helper;
	private JSONObject _pendingSerials;
	private ArrayList<String> _remainSerials;

	/**
	 * Builds the singleton once, from the app id in the app's meta-data. A later call returns true
	 * without rebuilding; any exception while building leaves the instance null and returns false.
	 */
	public static boolean createInstance(Activity activity) {
		if (_instance == null) {
			try {
				String appId = Utility.getApplicationMetaData(activity, "com.ixberel.api.tstoreappid");

				_instance = new IAPTstore(new PaymentHelper(activity, appId));
			} catch (Exception e) {
				Log.e("libpatisdk", "[PATI] create instance IAPTstore fail, error:" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	public static IAPTstore getInstance() {
		return _instance;
	}

	/**
	 * Purchases paid but not validated (the app closed in between) are validated again, one at a
	 * time: removePendingPurchaseSerial moves on to the next.
	 */
	public static void onCallbackReady() {
		// Needs createInstance to have succeeded. Receipts still {} were never paid, so only those
		// holding data are queued.
		_instance._remainSerials = new ArrayList<String>();
		Iterator<String> keys = _instance._pendingSerials.keys();
		while (keys.hasNext()) {
			String sn = keys.next();
			JSONObject receipt = _instance._pendingSerials.optJSONObject(sn);
			if (receipt != null && receipt.has("data")) {
				_instance._remainSerials.add(sn);
			}
		}
		_instance.validateRemainPurchase();
	}

	private IAPTstore(PaymentHelper helper) {
		_helper = helper;
		try {
			// Needs Pati's instance to exist already; stored text that is not valid JSON starts an
			// empty map.
			_pendingSerials = new JSONObject(Pati.getInstance().getSharedPreferences().getString("tstorepiapsn", "{}"));
		} catch (JSONException e) {
			_pendingSerials = new JSONObject();
		}
	}

	public void requestPayment(String productId, final String platformSerial) {
		try {
			// The serial is saved as {} before the store opens, so an interrupted purchase is
			// still on record, though unpaid entries are never queued for validation.
			_pendingSerials.put(platformSerial, new JSONObject());
			savePendingPurchaseSerials();
		} catch (JSONException e) {

		}

		_helper.request(productId, platformSerial, new PaymentHelper.Listener() {
			@Override
			public void onPaid(String data, String signature) {
				try {
					JSONObject receipt = new JSONObject();
					receipt.put("data", data);
					receipt.put("signature", signature);
					// The receipt is saved before validation, so it survives if the app closes
					// before the server answers.
					_pendingSerials.put(platformSerial, receipt);
					savePendingPurchaseSerials();
					validate(platformSerial, receipt);
				} catch (JSONException e) {
					NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());
				}
			}

			@Override
			public void onFailed(int code, String message) {
				_pendingSerials.remove(platformSerial);
				savePendingPurchaseSerials();
				// A user cancel is reported as -709; other failures pass on the store's own code
				// and message.
				if (code == PaymentHelper.USER_CANCEL)
					NativeSupport.NativePayment.callPurchaseResultFailure("-709", "user cancel purchase item");
				else
					NativeSupport.NativePayment.callPurchaseResultFailure(String.valueOf(code), message);
			}
		});
	}

	public void removePendingPurchaseSerial(String sn) {
		_pendingSerials.remove(sn);
		savePendingPurchaseSerials();

		// Dropping one serial starts validation of the next queued one, so revalidation runs one
		// purchase at a time.
		validateRemainPurchase();
	}

	private void validateRemainPurchase() {
		if (_remainSerials != null && _remainSerials.size() > 0) {
			String sn = _remainSerials.remove(0);
			JSONObject receipt = _pendingSerials.optJSONObject(sn);
			if (receipt != null) {
				validate(sn, receipt);
			}
		}
	}

	private void validate(String sn, JSONObject receipt) {
		JSONObject jsonObj = new JSONObject();
		try {
			// optString gives an empty string for a missing field, so a receipt without data or
			// signature is still sent.
			jsonObj.put("data", receipt.optString("data"));
			jsonObj.put("signature", receipt.optString("signature"));
			jsonObj.put("sn", sn);

			NativeSupport.NativePayment.validatePurchase(jsonObj, "tstore");
		} catch (JSONException e) {
			Log.e("libpatisdk", "[PATI] " + e.getMessage());
		}
	}

	private void savePendingPurchaseSerials() {
		SharedPreferences.Editor editor = Pati.getInstance().getSharedPreferences().edit();
		editor.putString("tstorepiapsn", _pendingSerials.toString());
		// commit writes synchronously, so the map is on disk before the store call or validation
		// that follows.
		editor.commit();
	}
}
