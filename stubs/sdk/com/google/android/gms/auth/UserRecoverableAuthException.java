// Stand-in for Google Play services' UserRecoverableAuthException, not the real SDK.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
	private final Intent _intent;

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
		_intent = intent;
	}

	/** The activity that asks the user's consent. */
	public Intent getIntent() { return _intent; }
}
