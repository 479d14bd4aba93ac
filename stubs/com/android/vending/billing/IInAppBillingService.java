// Stand-in for the Play Store's in-app billing service interface (billing API version 3), so that
// IabHelper compiles. It declares only the calls IabHelper makes; no billing service is rebuilt
// from it and none answers here.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** Turns the binder handed to onServiceConnected into an IInAppBillingService. */
    final class Stub {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int CALL_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
        static final int CALL_GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int CALL_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int CALL_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int CALL_CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Unlike the AIDL-generated Stub, an abstract Binder subclass whose onTransact unpacks
         * incoming calls for a service to implement, this class cannot be instantiated or extended
         * and serves only the calling side.
         */
        private Stub() {}

        /** Returns the in-process implementation if the binder has one, else a proxy; null for null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService)local;
            }
            return new Proxy(binder);
        }

        /** Sends each call across the binder: arguments in declaration order, then the result. */
        private static class Proxy implements IInAppBillingService {
            private final IBinder m_remote;

            Proxy(IBinder remote) {
                m_remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return m_remote;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel data = request();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                return callForInt(CALL_IS_BILLING_SUPPORTED, data);
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
                Parcel data = request();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return callForBundle(CALL_GET_SKU_DETAILS, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = request();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return callForBundle(CALL_GET_BUY_INTENT, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
                Parcel data = request();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return callForBundle(CALL_GET_PURCHASES, data);
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = request();
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(purchaseToken);
                return callForInt(CALL_CONSUME_PURCHASE, data);
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** A bundle goes over as a presence flag (0 or 1) followed by its contents. */
            private static void writeBundle(Parcel data, Bundle bundle) {
                if (bundle == null) {
                    data.writeInt(0);
                }
                else {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                }
            }

            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    m_remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Bundle callForBundle(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    m_remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
