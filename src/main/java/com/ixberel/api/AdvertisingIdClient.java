/*
 * Binds to the Google Play services advertising id service, waits for its binder and reads the id
 * and the limit-ad-tracking flag through two raw Binder transactions on it. getAdvertisingIdInfo
 * owns the binding: it blocks on a one-slot queue filled by the connection callback and unbinds in
 * its finally block, whether the reads succeed or fail. Binding, waiting and remote failures all
 * reach the caller as IOException.
 */
package com.ixberel.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 단말의 Google Play services 광고 ID 서비스에 바인드해서 광고 ID와 광고 추적 제한 여부를 읽습니다.
 * 메인 스레드가 아닌 곳에서 호출해야 합니다.
 */
public class AdvertisingIdClient {
	/**
	 * Interface token written at the head of every request parcel; the remote side checks it
	 * before serving the call.
	 */
	private static final String kDescriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class Info {
		private final String _id;
		private final boolean _limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			_id = id;
			_limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return _id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return _limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// The wait below blocks for up to ten seconds, and ServiceConnection callbacks are
		// delivered on the main thread, so waiting there would never see the binder arrive.
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");

		// 연결 결과를 배열로 감싸서 넘김 (null binder도 전달되도록)
		final LinkedBlockingQueue<IBinder[]> queue = new LinkedBlockingQueue<IBinder[]>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				queue.offer(new IBinder[] { service });
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// A false result means nothing was bound, so it throws before the try block whose finally
		// would unbind.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Google Play services advertising id service is not available");

		try {
			// A null result means nothing arrived within ten seconds; a one-element array holding
			// null means the service connected but gave no binder.
			IBinder[] connected = queue.poll(10, TimeUnit.SECONDS);
			if (connected == null)
				throw new IOException("timed out connecting to the advertising id service");
			if (connected[0] == null)
				throw new IOException("advertising id service gave no binder");

			// Both reads use the same binder one after the other while it is still bound.
			Info info = new Info(getId(connected[0]), isLimitAdTrackingEnabled(connected[0]));
			Log.i("libpatisdk", "[PATI] advertising id read, limited : " + info.isLimitAdTrackingEnabled());
			return info;
		}
		catch (InterruptedException e) {
			throw new IOException("interrupted while waiting for the advertising id service");
		}
		catch (RemoteException e) {
			throw new IOException("advertising id service failed : " + e.getMessage());
		}
		finally {
			// Runs on every path, including timeouts and remote errors, so the connection never
			// outlives the call.
			context.unbindService(connection);
		}
	}

	private static String getId(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(kDescriptor);
			binder.transact(1, data, reply, 0);
			// Rethrows any exception the remote side wrote into the reply before the value is
			// read.
			reply.readException();
			return reply.readString();
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}

	private static boolean isLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(kDescriptor);
			data.writeInt(1);
			binder.transact(2, data, reply, 0);
			reply.readException();
			// Any nonzero int reads as true.
			return reply.readInt() != 0;
		}
		finally {
			reply.recycle();
			data.recycle();
		}
	}
}
