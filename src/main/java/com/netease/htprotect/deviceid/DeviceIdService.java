/*
 * Declares a binder interface with one call, queryId, and a client-side proxy that wraps a remote
 * IBinder. The proxy writes an interface token and the three strings in order into a Parcel and
 * transacts code 1, waiting for the reply. It then rethrows any exception the service wrote and
 * reads back one string. PackageIdService's wrapper reuses askForString for its single argument,
 * so both interfaces share the same wire format.
 */
package com.netease.htprotect.deviceid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A bound service that answers the identifier of the asking package.
 */
interface DeviceIdService extends IInterface {

    String queryId(String packageName, String packageSign, String aid) throws RemoteException;

    final class DeviceIdProxy implements DeviceIdService {
        private final IBinder binder;

        private DeviceIdProxy(IBinder remote) {
            this.binder = remote;
        }

        /**
         * A null binder gives a null interface, so callers must check before calling queryId.
         */
        static DeviceIdService asInterface(IBinder remote) {
            return remote == null ? null : new DeviceIdProxy(remote);
        }

        @Override
        public final String queryId(String packageName, String packageSign, String aid) throws RemoteException {
            // packageName must stay first, because the answering side reads the first string as
            // the asking package.
            return askForString(binder, packageName, packageSign, aid);
        }

        // Sends the strings to the service's first call and reads the string it answers.
        static String askForString(IBinder remote, String... args) throws RemoteException {
            // Both parcels come from the pool and are recycled in finally, even when transact or
            // readException throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ServiceIdProvider.decodeString(new char[]{}, ""));
                for (String arg : args) {
                    data.writeString(arg);
                }
                // Flags 0 makes this a two-way call that returns only after the service has filled
                // reply.
                remote.transact(1, data, reply, 0);
                // readException must come before readString: it consumes the status header the
                // service writes first, and throws if that header carries an error.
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
