// Stand-in for the device's Google Play services advertising-id service, not the real service.
// A plain binder answering the advertising-id interface with the id and flag the caller's own set(...) gave.
package com.ixberel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdIdService extends Binder {
	public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	private volatile String _id;
	private volatile boolean _limited;

	/** Registers a new service with Robolectric so bindService(action START, package gms) reaches it. */
	public static AdIdService install(Application app) {
		AdIdService service = new AdIdService();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
		return service;
	}

	/** The id and limit-ad-tracking flag this device answers with (none until set). */
	public AdIdService set(String id, boolean limited) {
		_id = id;
		_limited = limited;
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == 1) {
			data.enforceInterface(DESCRIPTOR);
			reply.writeNoException();
			reply.writeString(_id);
			return true;
		}
		if (code == 2) {
			data.enforceInterface(DESCRIPTOR);
			data.readInt();
			reply.writeNoException();
			reply.writeInt(_limited ? 1 : 0);
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
}
