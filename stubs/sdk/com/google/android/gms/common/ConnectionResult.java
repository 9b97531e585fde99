// Stand-in for Google Play services' ConnectionResult, not the real SDK.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int _errorCode;
	private final Intent _resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		_errorCode = errorCode;
		_resolution = resolution;
	}

	public int getErrorCode() { return _errorCode; }
	public boolean hasResolution() { return _resolution != null; }

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (_resolution == null)
			throw new IntentSender.SendIntentException("no resolution");
		// The resolution here is a plain Intent started with startActivityForResult, while the
		// library holds a PendingIntent and starts it as an intent sender.
		activity.startActivityForResult(_resolution, requestCode);
	}
}
