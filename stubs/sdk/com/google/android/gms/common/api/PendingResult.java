// Stand-in for Google Play services' PendingResult, not the real SDK: the result is delivered on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final R _result;

	public PendingResult(R result) { _result = result; }

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { callback.onResult(_result); }
		});
	}
}
