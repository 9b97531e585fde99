// Stand-in state of the Naver store server and device (not part of the real SDK): its product
// catalogue and paid receipts, set only by the caller's own calls (tests, the start example).
// Nothing is in the catalogue or paid until then.
package com.nhn.android.appstore.iap.payment.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NaverStore {
	static final LinkedHashMap<String, Integer> _catalogue = new LinkedHashMap<String, Integer>();
	// product code -> {receipt JSON, signature}; these are the local stored purchases.
	static final LinkedHashMap<String, String[]> _paid = new LinkedHashMap<String, String[]>();

	public static void addProduct(String productCode, int price) {
		_catalogue.put(productCode, price);
	}

	/** Receipt: a JSON string with paymentSeq, productCode and extra (the serial). */
	public static void setPaidReceipt(String productCode, String receipt, String signature) {
		_paid.put(productCode, new String[] { receipt, signature });
	}

	public static void reset() {
		_catalogue.clear();
		_paid.clear();
	}

	public static Integer price(String productCode) {
		return _catalogue.get(productCode);
	}

	/** {receipt, signature} paid for the code, or null. */
	public static String[] paid(String productCode) {
		return _paid.get(productCode);
	}

	public static List<PurchasedItem> localStoredPurchases() {
		List<PurchasedItem> items = new ArrayList<PurchasedItem>();
		for (String[] p : _paid.values()) items.add(new PurchasedItem(p[0], p[1]));
		return items;
	}

	static void removePaid(String receipt) {
		for (String code : new ArrayList<String>(_paid.keySet())) {
			if (_paid.get(code)[0].equals(receipt)) _paid.remove(code);
		}
	}
}
