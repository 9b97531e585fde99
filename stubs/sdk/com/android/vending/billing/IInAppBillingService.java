// Stand-in for the Play store's billing AIDL interface (as the aidl tool generates it), not the real one:
// only the four calls the project makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Only four calls are declared here, while the Play store's billing interface has more, starting
 * with isBillingSupported.
 */
public interface IInAppBillingService extends IInterface {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION + 0 here, while in the Play store's interface
		 * isBillingSupported takes the first code and these four calls follow it, each one code
		 * higher.
		 */
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IInAppBillingService)
				return (IInAppBillingService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getSkuDetails: {
					data.enforceInterface(DESCRIPTOR);
					Bundle result = getSkuDetails(data.readInt(), data.readString(), data.readString(), readBundle(data));
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getBuyIntent: {
					data.enforceInterface(DESCRIPTOR);
					Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_getPurchases: {
					data.enforceInterface(DESCRIPTOR);
					Bundle result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					writeBundle(reply, result);
					return true;
				}
				case TRANSACTION_consumePurchase: {
					data.enforceInterface(DESCRIPTOR);
					int result = consumePurchase(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static void writeBundle(Parcel p, Bundle b) {
			if (b != null) {
				p.writeInt(1);
				b.writeToParcel(p, 0);
			} else {
				p.writeInt(0);
			}
		}

		static Bundle readBundle(Parcel p) {
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		private static class Proxy implements IInAppBillingService {
			private final IBinder _remote;

			Proxy(IBinder remote) {
				_remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return _remote;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					_remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					data.recycle();
				}
				return reply;
			}

			private Bundle callForBundle(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return readBundle(reply);
				} finally {
					reply.recycle();
				}
			}

			private static Parcel start(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				writeBundle(data, skusBundle);
				return callForBundle(TRANSACTION_getSkuDetails, data);
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return callForBundle(TRANSACTION_getBuyIntent, data);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return callForBundle(TRANSACTION_getPurchases, data);
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				Parcel reply = call(TRANSACTION_consumePurchase, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
