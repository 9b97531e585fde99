// Stand-in for Google Play services' GoogleAuthUtil, not the real SDK: answers from DeviceAccount.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

public class GoogleAuthUtil {
	public static String getToken(Context context, String account, String scope) throws UserRecoverableAuthException {
		String token = DeviceAccount.token(account, scope);
		if (token == null) {
			Intent consent = new Intent("com.google.android.gms.auth.CONSENT")
				.putExtra("account", account).putExtra("scope", scope);
			throw new UserRecoverableAuthException("consent required for " + scope, consent);
		}
		return token;
	}
}
