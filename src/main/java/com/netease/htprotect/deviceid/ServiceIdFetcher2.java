/*
 * Binds to an external service named by a decoded package and class, waits for its binder, and
 * asks a proxy over it for an identifier. The package is checked first, so no bind is tried when
 * it is absent.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

/**
 * Fetches an identifier from a bound external service, provided that the
 * service's package is installed.
 */
public final class ServiceIdFetcher2 {

    /**
     * Returns null when the package is missing, binding is refused or any step throws; otherwise
     * it returns the proxy's answer.
     */
    public static String fetchFromService(Context ctx) {
        if (!PackageUtils.isPackageInstalled(ctx,
                decode(new char[]{
                }, ""))) {
            return null;
        }
        try {
            Intent i = new Intent();
            // Sets both package and class, so only that component is targeted.
            i.setClassName(
                    decode(new char[]{
                    }, ""),
                    decode(new char[]{
                    }, ""));

            ServiceWaiter cb = new ServiceWaiter();
            boolean bound = ctx.bindService(i, cb, Context.BIND_AUTO_CREATE);
            if (!bound) {
                return null;
            }
            try {
                // A waiter already marked bound throws, and the outer catch turns that into null.
                if (cb.bound) {
                    throw new IllegalStateException();
                }
                cb.bound = true;
                // Blocks for at most the waiter's timeout before building the proxy.
                IBinder b = cb.binderQueue.poll(cb.timeoutMillis, TimeUnit.MILLISECONDS);
                ServiceIdProvider.IdServiceProxy svc = new ServiceIdProvider.IdServiceProxy(b);
                return svc.getIdentifier();
            } finally {
                try {
                    // Runs after any outcome of the read, so the binding is always released.
                    // Unbind errors are ignored.
                    ctx.unbindService(cb);
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] data, String key) {
        int klen = key.length();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            // Same byte transform as the other decode helpers, with this class's own constants.
            if (ch > 0xFF) {
                data[idx] = (char)((ch ^ (key.charAt(idx % klen) & 0xFF)) & 0xFFFF);
            } else {
                int t;
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0x33&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0xCD&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
