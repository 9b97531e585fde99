/*
 * Connects to the Play Store in-app billing service (API version 3) to look up products, start
 * purchases, replay purchases that were never consumed, and consume them. Every purchase is handed
 * to NativeSupport.NativePayment.validatePurchase with the store tag "google". createInstance
 * builds the singleton, and onCallbackReady then binds the service. Once connected, getPurchases
 * queues owned purchases in _purchaseResults, and validateRemainPurchaseResult sends them out one
 * at a time; the next one goes out each time a consumeProduct call completes. Remote calls run on
 * ThreadPool, while the purchase screen's result comes back through onActivityResult.
 */
package com.ixberel.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.ixberel.api.NativeSupport.NativePayment.PurchaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class IAPGooglePlay {

	/**
	 * Request code given to startIntentSenderForResult; onActivityResult claims only results that
	 * carry this code.
	 */
	final public static int GOOGLE_REQUEST_PURCHASE_PRODUCT = 90001;

	/**
	 * Set once by createInstance, which must run before onCallbackReady because that method
	 * dereferences it.
	 */
	private static IAPGooglePlay _instance;
	/**
	 * Remote billing interface. It is null before onServiceConnected and after
	 * onServiceDisconnected, and public calls that need it report code 3 while it is null.
	 */
	private IInAppBillingService _mService;
	private ServiceConnection _mServiceConnection;
	/**
	 * Owned but unconsumed purchases, drained from the front by validateRemainPurchaseResult and
	 * replaced whole on each successful getPurchases.
	 */
	private ArrayList<PurchaseResult> _purchaseResults;

	private final int kInAppBillingApiVersion = 3;
	/**
	 * Names for billing response codes used in failure messages; codes not listed here, such as 2,
	 * get a generated name in getResponseResultString.
	 */
	private SparseArray<String> kResponseCodes = new SparseArray<String>();
	/**
	 * Epoch seconds of the last successful product query, which together with _products forms a
	 * 300-second cache.
	 */
	private int _lastUpdate;
	private JSONObject _products;
	private Context _context;

	/**
	 * Always returns true; a later call keeps the first instance and ignores the new context.
	 */
	public static boolean createInstance(Context context) {
		if (_instance == null) {
			_instance = new IAPGooglePlay(context);
		}

		return true;
	}

	public static IAPGooglePlay getInstance() {
		return _instance;
	}

	public static void onCallbackReady() {
		_instance.onReady();
	}

	public IAPGooglePlay(Context context) {
		kResponseCodes.put(0, "BILLING_RESPONSE_RESULT_OK");
		kResponseCodes.put(1, "BILLING_RESPONSE_RESULT_USER_CANCELED");
		kResponseCodes.put(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
		kResponseCodes.put(4, "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
		kResponseCodes.put(5, "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
		kResponseCodes.put(6, "BILLING_RESPONSE_RESULT_ERROR");
		kResponseCodes.put(7, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
		kResponseCodes.put(8, "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
		// -999 is also the value getResponseCode returns when a bundle lacks RESPONSE_CODE.
		kResponseCodes.put(-999, "BILLING_RESPONSE_RESULT_UNKOWN_ERROR");

		_lastUpdate = (int) (System.currentTimeMillis() / 1000L);
		_products = null;
		_context = context;
	}

	/**
	 * Binding is asynchronous, so this returns before _mService is set, and calls made right after
	 * it can still fail with code 3.
	 */
	public void onReady() {
		_mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_mService = null;
				// Losing the connection is reported to the native side as a purchase failure with
				// code 3.
				NativeSupport.NativePayment.callPurchaseResultFailure("3", getResponseResultString(3));
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// From here on getCashProducts and purchaseProduct can reach the service.
				_mService = IInAppBillingService.Stub.asInterface(service);

				// request not consumed products
				getPurchases();
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the store package makes the intent explicit, which recent Android releases
		// require for bindService.
		serviceIntent.setPackage("com.android.vending");
		_context.bindService(serviceIntent, _mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns true only for GOOGLE_REQUEST_PURCHASE_PRODUCT so the host can pass other results on;
	 * resultCode is ignored, and the outcome is read from the extras instead.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		switch (requestCode) {
			case GOOGLE_REQUEST_PURCHASE_PRODUCT:
				onRequestPurchaseProductResult(data);
				result = true;
				break;
		}
		return result;
	}

	public void onDestroy() {
		// Unbinds only while connected; after onServiceDisconnected, _mService is null and nothing
		// is unbound.
		if (_mService != null) {
			_context.unbindService(_mServiceConnection);
		}
	}

	public int getResponseCode(Bundle bundle) {
		return bundle.getInt("RESPONSE_CODE", -999); 
	}

	public String getResponseResultString(int responseCode) {
		// For example, code 2 yields "BILLING_RESPONSE_RESULT_UNKOWN_CODE_2".
		return kResponseCodes.get(responseCode, "BILLING_RESPONSE_RESULT_UNKOWN_CODE_" + responseCode);
	}

	/**
	 * products maps caller ids to objects whose "productid" field holds the store SKU, and several
	 * ids may share one SKU. A cache hit answers synchronously on the calling thread, while a real
	 * query answers from a ThreadPool thread.
	 */
	public void getCashProducts(final Context context, final JSONObject products, final Callback.GetCashProducts callback) {
		if (_mService == null) {
			callback.onFailure("3", getResponseResultString(3), null);
			return;
		}

		final int cur = (int) (System.currentTimeMillis() / 1000L);
		// Cache is valid for less than 300 seconds: with an update at 1000, a call at 1299 gives
		// 1300 > 1299 and returns the cache, while a call at 1300 refetches. On a hit the products
		// argument is not consulted.
		if (_products != null && (_lastUpdate + 300 > cur)) {
			callback.onSuccess(_products);
			return;
		}

		final ArrayList<String> skuList = new ArrayList<String>();
		// Reverse index: {a:{productid:s1}, b:{productid:s1}} gives s1 -> [a, b] and skuList [s1].
		final HashMap<String, ArrayList<String>> productListBysku = new HashMap<String, ArrayList<String>>();

		Iterator<String> keys = products.keys();
		while (keys.hasNext()) {
			String productid = keys.next();
			JSONObject product = products.optJSONObject(productid);
			if (product == null) continue;

			String sku = product.optString("productid");
			if (sku == null) continue;

			ArrayList<String> productList = productListBysku.get(sku);
			if (productList == null) {
				productList = new ArrayList<String>();
			}

			productList.add(productid);
			productListBysku.put(sku, productList);

			// Keeps the queried SKU list free of duplicates.
			if (!skuList.contains(sku)) {
				skuList.add(sku);
			}
		}

		final Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		ThreadPool.execute(new Runnable() {
			public void run() {
				try {
					// getSkuDetails is a blocking remote call, hence the worker thread.
					Bundle detailBundle = _mService.getSkuDetails(kInAppBillingApiVersion, context.getPackageName(), "inapp", querySkus);

					int responseCode = getResponseCode(detailBundle);
					if (responseCode == 0) {
						ArrayList<String> responseList = detailBundle.getStringArrayList("DETAILS_LIST");
						// The cache is rebuilt from scratch and keeps only caller ids whose SKU
						// came back in DETAILS_LIST.
						_products = new JSONObject();
						for (String response : responseList) {
							JSONObject jObject = new JSONObject(response);
							String sku = jObject.getString("productId");
							ArrayList<String> productList = productListBysku.get(sku);

							for (String productId : productList) {
								JSONObject pProduct = products.optJSONObject(productId);
								if (pProduct == null) continue;

								_products.put(productId, pProduct);
							}
						}

						// Stamps the time the request started, not when it finished.
						_lastUpdate = cur;
						callback.onSuccess(_products);
					} else {
						callback.onFailure(String.valueOf(responseCode), getResponseResultString(responseCode), null);
					}
				} catch (JSONException e) {
					Log.e("libpatisdk", "[PATI] json exception : " + e.getMessage());
				} catch (RemoteException e) {
					Log.e("libpatisdk", "[PATI] remote exception : " + e.getMessage());
				}
			}
		});
	}

	/**
	 * paymentSN goes to the store as the buy intent's developer payload. callback hears only about
	 * failures before the purchase screen opens; the outcome arrives later through
	 * onActivityResult.
	 */
	public void purchaseProduct(final String productId, final String paymentSN, final Callback.PurchaseCashProductFailure callback) {
		if (_mService == null) {
			callback.onFailure("3", getResponseResultString(3), null);
			return;
		}

		ThreadPool.execute(new Runnable() {
			public void run() {
				try {
					Bundle buyBundle = _mService.getBuyIntent(kInAppBillingApiVersion, _context.getPackageName(), productId, "inapp", paymentSN);

					int responseCode = getResponseCode(buyBundle);
					if (responseCode == 0) {
						PendingIntent pendingIntent = buyBundle.getParcelable("BUY_INTENT");

						// _context must be an Activity, because the purchase screen is launched
						// from it.
						Activity activity = (Activity) _context;
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), GOOGLE_REQUEST_PURCHASE_PRODUCT, new Intent(), 0, 0, 0);
					} else {
						callback.onFailure(String.valueOf(responseCode), getResponseResultString(responseCode), null);
					}
				} catch (Exception ex) {
					Log.e("libpatisdk", ex.getMessage());
				}
			}
		});
	}

	/**
	 * Response 1 (user cancel) maps to the native code -709, and other non-zero codes pass through
	 * unchanged. Code 0 sends the purchase data and signature to validation, with preparation
	 * errors reported.
	 */
	public void onRequestPurchaseProductResult(Intent data) {
		Bundle bundle = data.getExtras();

		int responseCode = getResponseCode(bundle);

		if (responseCode == 1) {
			NativeSupport.NativePayment.callPurchaseResultFailure("-709", "user cancel purchase item");
		} else if (responseCode != 0) {
			NativeSupport.NativePayment.callPurchaseResultFailure(String.valueOf(responseCode), getResponseResultString(responseCode));
		} else {
			prepareAndValidatePurchase(bundle.getString("INAPP_PURCHASE_DATA"), bundle.getString("INAPP_DATA_SIGNATURE"), true);
		}
	}

	private void getPurchases() {
		ThreadPool.execute(new Runnable() {
			public void run() {
				try {
					// A null continuation token means only the first page of owned items is read.
					Bundle ownedItems = _mService.getPurchases(kInAppBillingApiVersion, _context.getPackageName(), "inapp", null);

					int responseCode = getResponseCode(ownedItems);
					if (responseCode == 0) {
						ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						if (dataList != null && signatureList != null) {
							_purchaseResults = new ArrayList<PurchaseResult>();

							Iterator<String> dataIter = dataList.iterator();
							Iterator<String> sigIter = signatureList.iterator();
							// Pairs data and signature by position; if the two lists differ in
							// length, the surplus entries of the longer one are dropped.
							while (dataIter.hasNext() && sigIter.hasNext()) {
								_purchaseResults.add(new PurchaseResult(dataIter.next(), sigIter.next()));
							}

							// Sends only the first purchase; the rest follow as consumeProduct
							// completes.
							validateRemainPurchaseResult();
						}
					} else {
						NativeSupport.NativePayment.callPurchaseResultFailure(String.valueOf(responseCode), getResponseResultString(responseCode));
					}
				} catch (Exception ex) {
					Log.e("libpatisdk", ex.getMessage());
				}
			}
		});
	}

	/**
	 * Removes the head before validating it, so each queued purchase is sent once; a null or empty
	 * queue does nothing.
	 */
	private void validateRemainPurchaseResult() {
		if (_purchaseResults != null && _purchaseResults.size() > 0) {
			Iterator<PurchaseResult> iter = _purchaseResults.iterator();
			PurchaseResult result = iter.next();
			iter.remove();
			prepareAndValidatePurchase(result.getData(), result.getSignature(), false);
		}
	}

	/**
	 * Wraps the purchase as {"data":..., "signature":...}. A fresh purchase passes true, so a JSON
	 * error reaches the native side as -800, while replayed purchases only log it.
	 */
	private void prepareAndValidatePurchase(String data, String signature, boolean reportFailOnPrepare) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("data", data);
			jsonObj.put("signature", signature);

			NativeSupport.NativePayment.validatePurchase(jsonObj, "google");
		} catch (JSONException e) {
			if (reportFailOnPrepare) {
				NativeSupport.NativePayment.callPurchaseResultFailure("-800", e.getMessage());
			}
			Log.e("libpatisdk", e.getMessage());
		}
	}

	/**
	 * Releases the next queued purchase whatever the consume response was; only an exception from
	 * the remote call stops the chain.
	 */
	public void consumeProduct(final String purchaseToken) {
		ThreadPool.execute(new Runnable() {
			public void run() {
				try {
					int response = _mService.consumePurchase(kInAppBillingApiVersion, _context.getPackageName(), purchaseToken);
					validateRemainPurchaseResult();

					Log.i("libpatisdk", "[PATI] in app purchase consume state : " + response);
				} catch (Exception ex) {
					Log.e("libpatisdk", ex.getMessage());
				}
			}
		});
	}

}
