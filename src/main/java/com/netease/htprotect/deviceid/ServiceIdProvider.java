/*
 * Obtains an identifier from a bound Android service. bindIdService refuses to run on the main
 * thread and requires a named package to be a system app. It then binds to an action in that
 * package and waits for the binder handed over through ServiceWaiter's queue. IdServiceProxy sends
 * two raw Binder transactions: code 1 returns the identifier string and code 2 returns an int
 * flag. The results are packed into IdResult. Once binding succeeds, the service is unbound in a
 * finally block, and readId turns any exception into null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class ServiceIdProvider {

    public static String readId(Context context){
        try{
            return bindIdService(context).identifier;
        }catch (Exception e){
            return null;
        }
    }

    // Decodes an obfuscated string in place with the given key.
    public static String decodeString(char[] buffer, String key) {
        int key_length = key.length();
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] > 255) {
                buffer[i] = (char) ((buffer[i] ^ (0xFF & key.charAt(i % key_length))) & 0xFFFF);
            } else {
                int o = (buffer[i] & 255);
                o = (o << 7 | o >> 1) & 255;
                o = (o + i) & 255;
                o = (o ^ i) & 255;
                o = (o + 166) & 255;
                o = (o << 7 & 255 ^ o >> 1 & 255) & 255;
                o = (o - 90) & 255;
                o = (o << 5 & 255 | o >> 3 & 255) & 255;
                o = o ^ key.charAt(i % key_length);
                o = o & 255;
                buffer[i] = (char) o;
            }
        }
        return new String(buffer);
    }

    private static IdResult bindIdService(Context context) throws Exception {
        // The wait below blocks on a queue, so a call from the main looper thread is rejected
        // before any binding starts.
        if(Looper.myLooper() == Looper.getMainLooper()){
            throw new IllegalStateException(decodeString(new char[]{}, ""));
        }else if((context.getPackageManager().getPackageInfo(decodeString(new char[]{}, ""), 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){
            throw new IllegalStateException(decodeString(new char[]{}, ""));
        }else{
            ServiceWaiter waiter = new ServiceWaiter();
            Intent intent = new Intent(decodeString(new char[]{}, ""));
            intent.setPackage(decodeString(new char[]{}, ""));
            // A false return means no binding was made, so nothing needs unbinding and an
            // IOException is thrown instead.
            if(context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)){
                try {
                    if(waiter.bound){
                        throw new IllegalStateException();
                    }
                    waiter.bound = true;
                    // A timed poll returns null if no binder arrives within timeoutMillis. That
                    // null then reaches the proxy, and the resulting failure is caught by readId.
                    IBinder service = waiter.binderQueue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS);

                    IdServiceProxy proxy = new IdServiceProxy(service);
                    String id = proxy.getIdentifier();
                    boolean limit = proxy.isTrackingLimited();

                    return new IdResult(id, limit);
                } finally {
                    // Runs whether the transactions succeed or throw, so every path after a
                    // successful bind releases the connection.
                    context.unbindService(waiter);
                }
            }else{
                throw new IOException(decodeString(new char[]{}, ""));
            }
        }
    }


    public static final class IdResult{
        final String identifier;
        private final boolean limitTracking;

        IdResult(String id, boolean limit){
            this.identifier = id;
            this.limitTracking = limit;
        }
    }

    static final class IdServiceProxy implements IInterface {
        private final IBinder binder;

        public IdServiceProxy(IBinder remote) {
            this.binder = remote;
        }

        public final String getIdentifier() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeString(new char[]{}, ""));
                // With flags 0 the transaction is synchronous. readException rethrows any
                // exception the remote side wrote before the string is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public final boolean isTrackingLimited() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeString(new char[]{}, ""));
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply int counts as true.
                return 0 != reply.readInt();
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
