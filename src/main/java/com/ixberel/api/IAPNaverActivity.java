/*
 * Runs one in-app purchase operation per launch and returns its outcome to the caller through the
 * activity result. onCreate reads the appCode, iapKey and publicKey extras, calls initialize, then
 * dispatches on the "method" extra to a payment request, a product-info request, a listing of
 * locally stored purchases, or the removal of one stored purchase. Most outcomes arrive through
 * the base class callbacks or a LocalStoredPurchasesListener and end the activity via the
 * finishActivityWith helpers. Those helpers write "result", "signature" and "signatureVerified",
 * or "errorCode" and "errorMessage", into the launching intent and hand it back with setResult.
 * When publicKey is non-empty, each returned purchase also carries a verification flag.
 */
package com.ixberel.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.payment.listener.LocalStoredPurchasesListener;
import com.nhn.android.appstore.iap.payment.support.PurchasedItem;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPNaverActivity extends NIAPActivity {
    /**
     * These values must match the "method" extra exactly; a missing or unknown method throws in
     * callMethodWithIntent and ends the activity with ERS999.
     */
    public static final String METHOD_REQUEST_PAYMENT = "requestPayment";
    public static final String METHOD_REQUEST_PRODUCT_INFOS = "requestProductInfos";
    public static final String METHOD_GET_LOCAL_STORED_PURCHASES = "getLocalStoredPurchases";
    public static final String METHOD_REMOVE_LOCAL_STORED_PURCHASE = "removeLocalStoredPurchase";

    public static final String TAG = "NIAP";

    /**
     * Equals Activity.RESULT_FIRST_USER, so it differs from RESULT_OK (-1) and RESULT_CANCELED (0)
     * and the caller can tell errors from cancellations.
     */
    public static final int RESULT_ERROR = 1;

    /**
     * Set once in onCreate from intent extras; a null or empty publicKey turns off every signature
     * check in this class.
     */
    private String appCode;
    private String iapKey;
    private String publicKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        appCode = intent.getStringExtra("appCode");
        iapKey = intent.getStringExtra("iapKey");
        publicKey = intent.getStringExtra("publicKey");

        Log.e(TAG, "appCode : " + appCode);
        try {
            Log.e(TAG, "niap");
            // Any exception from initialize or from the dispatch below, such as the unknown-method
            // IllegalArgumentException, is caught here and returned as ERS999 with the exception
            // message.
            initialize(appCode, iapKey);
            Log.e(TAG, "niap");
            callMethodWithIntent(intent);
        } catch (Exception e ) {
            Log.e(TAG, "Exception occured while processing intent " + intent.toString());
            Log.e(TAG, e.getMessage());
            finishActivityWithError("ERS999", e.getMessage());
        }
    }

    private void callMethodWithIntent(Intent intent) {
        // The constant is the receiver of each equals call, so a null method skips every branch
        // and reaches the throw instead of failing on null.
        String method = intent.getStringExtra("method");
        if (METHOD_REQUEST_PAYMENT.equals(method)) {
            requestPaymentWithIntent(intent);
        } else if (METHOD_REQUEST_PRODUCT_INFOS.equals(method)) {
            requestProductInfosWithIntent(intent);
        } else if (METHOD_GET_LOCAL_STORED_PURCHASES.equals(method)) {
            getLocalStoredPurchases();
        } else if (METHOD_REMOVE_LOCAL_STORED_PURCHASE.equals(method)) {
            removeLocalStoredPurchase(intent);
        } else {
            throw new IllegalArgumentException("Invalid intent method: " + method);
        }
    }

    private void requestPaymentWithIntent(Intent intent) {
        String productCode = intent.getStringExtra("productCode");
        // A missing paymentPrice extra is passed on as 0.
        int paymentPrice = intent.getIntExtra("paymentPrice", 0);
        String extra = intent.getStringExtra("extra");
        requestPayment(productCode, paymentPrice, extra);
    }

    private void requestProductInfosWithIntent(Intent intent) {
        String[] productCodes = intent.getStringArrayExtra("productCodes");
        // A missing productCodes extra makes Arrays.asList throw NullPointerException, which
        // onCreate turns into an ERS999 result.
        requestProductInfos(new ArrayList<String>(Arrays.asList(productCodes)));
    }

    private void getLocalStoredPurchases() {
        // The listing is delivered through the listener, and both paths finish the activity: items
        // become a JSON array and errors become RESULT_ERROR.
        purchasesHelper.getLocalStoredPurchases(new LocalStoredPurchasesListener() {

            @Override
            public void onRetrivePurchasedItem(List<PurchasedItem> purchasedItemList) {
                finishActivityWithPurchasedItems(purchasedItemList);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                finishActivityWithError(errorCode, errorMessage);
            }
        });
    }

    private void removeLocalStoredPurchase(Intent intent) {
        final String paymentSeq = intent.getStringExtra("paymentSeq");
        // This path never calls setResult, so the caller receives Android's default
        // RESULT_CANCELED whether or not a purchase was removed.
        purchasesHelper.getLocalStoredPurchases(new LocalStoredPurchasesListener() {

            @Override
            public void onRetrivePurchasedItem(List<PurchasedItem> purchasedItemList) {
                for(PurchasedItem each : purchasedItemList) {
                    // Only the first item whose payment sequence matches is removed; a null
                    // paymentSeq extra matches none, and the activity still finishes.
                    if (each.getPaymentSeq().equals(paymentSeq)) {
                        each.removeFromLocal();
                        break;
                    }
                }
                finish();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                Log.e(TAG, "error getting local stored purchases: " + errorCode + "," + errorMessage);
                finish();
            }
        });
    }

    @Override
    public void onReceivedProductInfos(NIAPResult result) {
        printResult("call onReceivedProductInfos", result);
        finishActivityWithResult(Activity.RESULT_OK, result);
    }

    /**
     * Unlike the other callbacks this does not finish, so the activity stays open until a
     * completion, cancel or error callback arrives.
     */
    @Override
    public void onReceivedPaymentSeq(NIAPResult result) {
        printResult("call onReceivedPaymentSeq", result);
    }

    @Override
    public void onPaymentCompleted(NIAPResult result) {
        printResult("call onPaymentCompleted", result);
        finishActivityWithResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onPaymentCanceled(NIAPResult result) {
        printResult("call onPaymentCanceled", result);
        finishActivityWithResult(Activity.RESULT_CANCELED, result);
    }

    @Override
    public void onReceivedLicenses(NIAPResult result) {
        printResult("call onReceivedLicenses", result);
        finishActivityWithResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onReceivedReceipt(NIAPResult result) {
        printResult("call onReceivedReceipt", result);
        finishActivityWithResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onError(NIAPResult result) {
        printErrorResult(result);
        finishActivityWithError(result);
    }

    /**
     * For example, with an empty publicKey and an extra value of {"signature":"s"}, the intent
     * gets "result" and "signature" but no "signatureVerified"; with no usable signature, only
     * "result" is added.
     */
    private void finishActivityWithResult(int resultCode, NIAPResult result) {
        Intent data = getIntent();
        data.putExtra("result", result.getResult());
        String signature = fetchSignatureFromResult(result);
        if (signature != null) {
            data.putExtra("signature", signature);
        }
        if (isSignatureVerificationEnabled()) {
            data.putExtra("signatureVerified", verifySignature(result));
        }
        setResult(resultCode, data);
        finish();
    }

    private boolean isSignatureVerificationEnabled() {
        return !TextUtils.isEmpty(publicKey);
    }

    /**
     * Returns null when the extra value is null, is not JSON, or has no "signature" key, because
     * getString throws for a missing key and the catch swallows it.
     */
    private static String fetchSignatureFromResult(NIAPResult result) {
        String signature = null;
        if (result.getExtraValue() != null) {
            try {
                signature = new JSONObject(result.getExtraValue()).getString("signature");
            } catch (Exception e) {
                // no signature available
            }
        }
        return signature;
    }

    /**
     * An empty list still succeeds with RESULT_OK and the result "[]"; any exception while
     * building the array turns the whole response into ERS999.
     */
    protected void finishActivityWithPurchasedItems(List<PurchasedItem> purchasedItemList) {
        try {
            JSONArray payments = new JSONArray();
            for (PurchasedItem each : purchasedItemList) {
                String signedData = each.getPurchaseResult();
                String signature = each.getSignature();
                JSONObject payment = new JSONObject();
                payment.put("result", signedData);
                payment.put("signature", signature);
                if (isSignatureVerificationEnabled()) {
                    // Each stored purchase is checked on its own against publicKey, so one array
                    // can mix true and false flags.
                    boolean signatureVerified = AppstoreSecurity.verify(publicKey, signedData, signature);
                    payment.put("signatureVerified", signatureVerified);
                }
                payments.put(payment);
            }
            Intent data = getIntent();
            data.putExtra("result", payments.toString());
            setResult(Activity.RESULT_OK, data);
            finish();
        } catch (Exception e) {
            finishActivityWithError("ERS999", e.getMessage());
        }
    }

    private void finishActivityWithError(NIAPResult result) {
        String code;
        String message;
        try {
            // The error payload must be JSON with both "code" and "message"; if either is missing
            // or parsing fails, ERS999 and the parse message are returned.
            JSONObject resultJson = new JSONObject(result.getResult());
            code = resultJson.getString("code");
            message = resultJson.getString("message");
        } catch (Exception e) {
            code = "ERS999";
            message = e.getMessage();
        }
        finishActivityWithError(code, message);
    }

    private void finishActivityWithError(String code, String message) {
        Intent data = getIntent();
        data.putExtra("errorCode", code);
        data.putExtra("errorMessage", message);
        // All error paths end here with RESULT_ERROR, reusing the launching intent as the result
        // data.
        setResult(RESULT_ERROR, data);
        finish();
    }

    private void printResult(String method, NIAPResult result) {}

    private void printErrorResult(NIAPResult result) {}

    /**
     * Returns false on an empty key, an empty signature or a JSON parse failure; it is only called
     * when publicKey is non-empty, so the first branch is not reached from
     * finishActivityWithResult.
     */
    private boolean verifySignature(NIAPResult result) {
        boolean verified = false;
        try {
            if (TextUtils.isEmpty(publicKey)) {
                Log.e(TAG, "empty public key");
            } else {
                String signedData = result.getResult();
                String signature = new JSONObject(result.getExtraValue()).getString("signature");
                if (TextUtils.isEmpty(signature)) {
                    Log.e(TAG, "empty signature data");
                } else {
                    verified = AppstoreSecurity.verify(publicKey, signedData, signature);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "json parsing error: " + e.getMessage());
        }
        return verified;
    }
}
