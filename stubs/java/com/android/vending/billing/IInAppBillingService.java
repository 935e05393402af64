// Stands in for Google Play's in-app billing AIDL v3 (com.android.vending.billing.IInAppBillingService), which is
// no Maven artifact: the interface, and a Stub that answers in-process or marshals calls across a binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * These codes match the real interface, which also numbers isBillingSupported at
         * FIRST_CALL_TRANSACTION itself and consumePurchase right after getPurchases; this
         * interface declares neither.
         */
        private static final int GET_SKU_DETAILS = FIRST_CALL_TRANSACTION + 1;
        private static final int GET_BUY_INTENT = FIRST_CALL_TRANSACTION + 2;
        private static final int GET_PURCHASES = FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code outside these three, including the real interface's other calls, goes to
            // Binder.onTransact, which returns false for it.
            if (code < GET_SKU_DETAILS || code > GET_PURCHASES) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            ClassLoader loader = getClass().getClassLoader();
            Bundle result;
            if (code == GET_SKU_DETAILS) {
                result = getSkuDetails(data.readInt(), data.readString(), data.readString(), data.readBundle(loader));
            } else if (code == GET_BUY_INTENT) {
                result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
            } else {
                result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
            }
            reply.writeNoException();
            // Bundles travel through writeBundle and readBundle here. The real generated code
            // writes a presence flag before a bundle's contents, so this Proxy and this Stub only
            // match each other.
            reply.writeBundle(result);
            return true;
        }

        private static final class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                data.writeBundle(skusBundle);
                return call(GET_SKU_DETAILS, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = start(apiVersion, packageName, sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return call(GET_BUY_INTENT, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                data.writeString(continuationToken);
                return call(GET_PURCHASES, data);
            }

            private static Parcel start(int apiVersion, String packageName, String next) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(next);
                return data;
            }

            private Bundle call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
