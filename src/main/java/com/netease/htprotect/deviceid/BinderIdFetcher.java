/*
 * Looks up an identifier from one of three sources, chosen in a fixed order by fetchIdentifier.
 * The first is a reflective lookup through PackageUtils.callReflective. The second is a bound
 * service, used when a named package is installed. The last is a raw transaction on a binder found
 * by reflection, performed by lookupBinder and then readIdViaBinder. Every class, method, action
 * and package name is built at run time by decode.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Fetches an identifier through a reflective call, then through a bound
 * service if a certain package is installed, and otherwise through a
 * transaction on a binder obtained by reflection.
 */
public final class BinderIdFetcher {

    /**
     * Transaction code that readIdViaBinder sends. It is a non-final static, so a change here
     * affects every later call.
     */
    private static int transactCode = 4;

    /**
     * Loads a class by name, calls its declared static method that takes one String, and casts the
     * result to IBinder. Any reflective or cast failure returns null.
     */
    private static IBinder lookupBinder() {
        try {
            Class<?> smCls = Class.forName(
                    decode(new char[]{
                    }, ""));
            java.lang.reflect.Method getSvc = smCls.getDeclaredMethod(
                    decode(new char[]{
                    }, ""), String.class);
            return (IBinder) getSvc.invoke(null,
                    decode(new char[]{
                    }, ""));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only a non-empty reflective result ends the search here. Once the package check passes, the
     * bound-service result is returned as is, even null, and the binder path is never tried.
     */
    public static String fetchIdentifier(Context ctx) {
        String sysVal = PackageUtils.callReflective(
                decode(new char[]{
                }, ""), "");
        if (!TextUtils.isEmpty(sysVal)) {
            return sysVal;
        }

        if (PackageUtils.isPackageInstalled(ctx,
                decode(new char[]{
                }, ""))) {
            return fetchFromBoundService(ctx);
        }

        IBinder binder = lookupBinder();
        if (binder == null) {
            return null;
        }
        return readIdViaBinder(binder);
    }

    /**
     * Sends an empty request with flags 0, so the call waits for the reply, then reads the first
     * string from the reply. A RemoteException gives null; other exceptions reach the caller.
     */
    private static String readIdViaBinder(IBinder svc) {
        if (svc == null) {
            return null;
        }
        Parcel send = Parcel.obtain();
        Parcel recv = Parcel.obtain();
        try {
            svc.transact(transactCode, send, recv, 0);
            return recv.readString();
        } catch (RemoteException e) {
            return null;
        } finally {
            // Both parcels come from Parcel.obtain, so they are recycled on every path, including
            // the return from the catch.
            send.recycle();
            recv.recycle();
        }
    }

    /**
     * Binds, waits up to the waiter's timeout for a binder, asks a proxy over it for the
     * identifier, and unbinds afterwards. Any exception along the way, including a refused bind,
     * yields null.
     */
    private static String fetchFromBoundService(final Context ctx) {
        try {
            Intent i = new Intent(decode(new char[]{
            }, ""));
            i.setPackage(decode(new char[]{
            }, ""));

            final ServiceWaiter cb = new ServiceWaiter();
            boolean bound = ctx.bindService(i, cb, Context.BIND_AUTO_CREATE);
            if (!bound) {
                return null;
            }
            try {
                // A waiter already marked bound is rejected. The IllegalStateException falls to
                // the outer catch, and the method returns null.
                if (cb.bound) {
                    throw new IllegalStateException();
                }
                cb.bound = true;
                IBinder b = cb.binderQueue.poll(cb.timeoutMillis, TimeUnit.MILLISECONDS);
                ServiceIdProvider.IdServiceProxy svc = new ServiceIdProvider.IdServiceProxy(b);
                return svc.getIdentifier();
            } finally {
                try {
                    // Runs whether the read succeeds or throws, so the binding is released. An
                    // unbind failure is swallowed so it cannot replace the result.
                    ctx.unbindService(cb);
                } catch (Exception ignore) {}
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] data, String key) {
        int klen = key.length();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            // Characters above 0xFF are only XORed with the low byte of the key character at this
            // position, cycling through the key. The array is rewritten in place and then copied
            // into the returned String.
            if (ch > 0xFF) {
                data[idx] = (char)((ch ^ (key.charAt(idx % klen) & 0xFF)) & 0xFFFF);
            } else {
                int t;
                // Each step is masked to one byte: rotate right by one, add the index, XOR the
                // index, then add a constant. Because + binds tighter than &, t+idx&0xFF means
                // (t+idx)&0xFF, while & binds tighter than ^, so t^idx&0xFF XORs with idx&0xFF.
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0x7C&0xFF)&0xFF;
                // The shifted halves never overlap, so the XOR acts as a second right rotation by
                // one. The subtraction wraps within a byte, for example 0x10 minus 0x84 gives
                // 0x8C. The last step rotates left by five, so 0x01 becomes 0x20.
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0x84&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                // The final key XOR is masked to 8 bits, so these characters stay in 0 to 255.
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
