package com.netease.htprotect.deviceid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A bound service that answers through callback binders: it calls the one
 * handed to getIdentifier with the identifier, and the one handed to
 * isLimited with the limit flag.
 */
final class IdentityServiceProxy {
    private final IBinder binder;

    private IdentityServiceProxy(IBinder remote) {
        this.binder = remote;
    }

    final void getIdentifier(IBinder callback) throws RemoteException {
        call(1, callback);
    }

    final void isLimited(IBinder callback) throws RemoteException {
        call(2, callback);
    }

    private void call(int code, IBinder callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ServiceIdProvider.decodeString(new char[]{}, ""));
            data.writeStrongBinder(callback);
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    static final class Converter {
        static IdentityServiceProxy toInterface(IBinder remote) {
            return remote == null ? null : new IdentityServiceProxy(remote);
        }
    }
}
