/*
 * Returns an identifier from a global setting. Only when that setting is empty does it fall back
 * to a service of a named package, which is given this app's package name and answers for it.
 * Setting key, package and component names come from decode at run time.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

/**
 * Reads an identifier from the global settings. If that value is empty and
 * a certain package is installed, a bound service of that package is queried
 * for an identifier scoped to this app's package.
 */
public final class GlobalSettingsIdFetcher {

    /**
     * The setting's value is returned unless the service answer replaces it. If the package is
     * missing, binding fails or anything throws, the original null or empty value comes back.
     */
    public static String fetchGlobalSetting(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        String eid = Settings.Global.getString(cr,
                decode(new char[]{
                }, ""));
        if (!TextUtils.isEmpty(eid)) {
            return eid;
        }

        // Fall back to the bound service.
        try {
            // getPackageInfo throws when the package is absent, so that exception serves as the
            // installed test here.
            ctx.getPackageManager().getPackageInfo(
                    decode(new char[]{
                    }, ""), 0);
        } catch (Exception noPkg) {
            return eid;
        }

        try {
            Intent i = new Intent();
            i.setComponent(new ComponentName(
                    decode(new char[]{
                    }, ""),
                    decode(new char[]{
                    }, "")));
            // Follows the same bind, wait and unbind sequence as the other service fetchers. Here
            // the binder is wrapped by PackageIdServiceStub.fromBinder and queried with
            // getIdForPackage.
            ServiceWaiter cb = new ServiceWaiter();
            boolean bound = ctx.bindService(i, cb, Context.BIND_AUTO_CREATE);
            if (!bound) {
                return eid;
            }
            try {
                // A waiter already marked bound throws; the outer catch swallows it, leaving eid
                // unchanged.
                if (cb.bound) {
                    throw new IllegalStateException();
                }
                cb.bound = true;
                IBinder b = cb.binderQueue.poll(cb.timeoutMillis, TimeUnit.MILLISECONDS);
                PackageIdService svc = PackageIdService.PackageIdServiceStub.fromBinder(b);
                eid = svc.getIdForPackage(ctx.getPackageName());
            } finally {
                try {
                    // Unbinds on every path after a successful bind. Failures are ignored, so eid
                    // keeps whatever value it was given.
                    ctx.unbindService(cb);
                } catch (Exception ignore) {}
            }
        } catch (Exception ignore) {
        }
        return eid;
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] data, String key) {
        int klen = key.length();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            // Uses the same byte transform as the other decode helpers in this package, differing
            // only in the constants added and subtracted.
            if (ch > 0xFF) {
                data[idx] = (char)((ch ^ (key.charAt(idx % klen) & 0xFF)) & 0xFFFF);
            } else {
                int t;
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0x24&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0xDC&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
