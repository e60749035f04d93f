/*
 * Declares a binder interface that answers an identifier for one package name. Its client wrapper
 * sends just that name through DeviceIdService.DeviceIdProxy.askForString, so it uses the same
 * interface token and transaction code 1 as queryId.
 */
package com.netease.htprotect.deviceid;

import android.os.IBinder;
import android.os.IInterface;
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

        /**
         * A null binder gives null rather than a wrapper.
         */
        static PackageIdService fromBinder(IBinder remote) {
            return remote == null ? null : new PackageIdServiceStub(remote);
        }

        @Override
        public final String getIdForPackage(String packageName) throws RemoteException {
            // Only the package name goes on the wire, and the string the service writes back is
            // returned as is, null included.
            return DeviceIdService.DeviceIdProxy.askForString(binder, packageName);
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }
    }
}
