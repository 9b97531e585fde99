// Stand-in for the Naver IAP SDK's LocalStoredPurchasesListener (a plain stand-in, not the real SDK).
package com.nhn.android.appstore.iap.payment.listener;

import com.nhn.android.appstore.iap.payment.support.PurchasedItem;

import java.util.List;

public interface LocalStoredPurchasesListener {
	void onRetrivePurchasedItem(List<PurchasedItem> purchasedItemList);

	void onError(String errorCode, String errorMessage);
}
