// Stand-in for Google Play services' GoogleApiClient, not the real SDK. connect() answers on the main looper from
// the device's DeviceAccount: none -> SIGN_IN_REQUIRED with an account-picker resolution, one -> onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.DeviceAccount;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ConnectionCallbacks _callbacks;
		private final OnConnectionFailedListener _failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			_callbacks = callbacks;
			_failedListener = failedListener;
		}

		/**
		 * The API and scope are dropped here, while the library's builder records them and
		 * requests them when the client connects.
		 */
		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(_callbacks, _failedListener); }
	}

	private final ConnectionCallbacks _callbacks;
	private final OnConnectionFailedListener _failedListener;
	private boolean _connecting = false;
	private boolean _connected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		_callbacks = callbacks;
		_failedListener = failedListener;
	}

	public void connect() {
		_connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!_connecting)
					return;	// disconnected meanwhile
				_connecting = false;
				if (!DeviceAccount.chosen()) {
					_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
						new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")));
				} else {
					_connected = true;
					_callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		_connecting = false;
		_connected = false;
	}

	public boolean isConnected() { return _connected; }
	public boolean isConnecting() { return _connecting; }
}
