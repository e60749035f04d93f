package com.netease.htprotect.deviceid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A bound service that answers an identifier scoped to a package.
 */
interface PackageIdService extends IInterface {

    String getIdForPackage(String packageName) throws RemoteException;

    final class PackageIdServiceStub implements PackageIdService {
        private final IBinder binder;

        private PackageIdServiceStub(IBinder remote) {
            this.binder = remote;
        }

        static PackageIdService fromBinder(IBinder remote) {
            return remote == null ? null : new PackageIdServiceStub(remote);
        }

        @Override
        public final String getIdForPackage(String packageName) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ServiceIdProvider.decodeString(new char[]{}, ""));
                data.writeString(packageName);
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }
    }
}
