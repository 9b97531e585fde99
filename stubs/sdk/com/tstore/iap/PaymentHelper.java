// Stand-in for the T store payment library, not the real SDK: answers unpaid (user cancel) unless a test set a receipt.
package com.tstore.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class PaymentHelper {

	public static final int USER_CANCEL = 1;

	public interface Listener {
		void onPaid(String data, String signature);
		void onFailed(int code, String message);
	}

	private static final HashMap<String, String[]> _paidReceipts = new HashMap<String, String[]>();

	/** Test-facing: the next requests for productId are paid with this receipt; data null clears it. */
	public static synchronized void setPaidReceipt(String productId, String data, String signature) {
		if (data == null) _paidReceipts.remove(productId);
		else _paidReceipts.put(productId, new String[] { data, signature });
	}

	private static synchronized String[] paidReceipt(String productId) {
		return _paidReceipts.get(productId);
	}

	public PaymentHelper(Context context, String appId) {}

	/** Answers on the main looper; extra (the caller's serial) is carried along but not used. */
	public void request(final String productId, String extra, final Listener listener) {
		final String[] receipt = paidReceipt(productId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (receipt != null) listener.onPaid(receipt[0], receipt[1]);
				else listener.onFailed(USER_CANCEL, "user canceled");
			}
		});
	}
}
