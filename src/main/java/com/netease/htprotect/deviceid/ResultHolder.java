/*
 * Gives a caller two local binders to hand to the identity service and a latch to wait on. When
 * the service transacts on a callback, the callback checks the interface token, writes its half of
 * info and counts the latch down.
 */
package com.netease.htprotect.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;

/**
 * Collects the two answers of the identity service's callbacks.
 */
final class ResultHolder {
    /**
     * Must be set before either callback fires, because onTransact writes into it directly.
     */
    SettingsIdentityLoader.IdentityInfo info;
    /**
     * Reaches zero after two callback transactions, one for the identifier and one for the limit
     * flag.
     */
    final CountDownLatch latch = new CountDownLatch(2);
    final IBinder idCallback = new Callback(true);
    final IBinder limitCallback = new Callback(false);

    private final class Callback extends Binder {
        private final boolean identifier;

        Callback(boolean identifier) {
            this.identifier = identifier;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(ServiceIdProvider.decodeString(new char[]{}, ""));
            // The transaction code is not checked; the flag given at construction alone picks what
            // is read.
            if (identifier) {
                info.identifier = data.readString();
            } else {
                // Any non-zero int reads as limited.
                info.limited = data.readInt() != 0;
            }
            latch.countDown();
            return true;
        }
    }
}
