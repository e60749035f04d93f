/*
 * Fetches an identifier from a bound service in one fixed package, returning null on any failure.
 * getServiceIdentifier checks that the package is installed, binds with a decoded action, waits
 * for the binder through a ServiceWaiter, reads the identifier through IdServiceProxy and unbinds
 * whenever the bind succeeded.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

public final class ServiceIdentityLoader {

    public static String getServiceIdentifier(Context context) {
        String result = null;
        try {
            if (!PackageUtils.isPackageInstalled(context,
                decrypt(new char[]{}, ""))) {
                return result;
            }

            Intent intent = new Intent(decrypt(new char[]{}, ""));
            intent.setPackage(decrypt(new char[]{}, ""));

            ServiceWaiter sc = new ServiceWaiter();
            if (context.bindService(intent, sc, Context.BIND_AUTO_CREATE)) {
                try {
                    // A waiter already marked bound aborts the attempt, and the swallowed
                    // exception leaves the result null.
                    if (sc.bound) {
                        throw new IllegalStateException();
                    }
                    sc.bound = true;

                    // poll blocks the caller for up to timeoutMillis and yields null if no binder
                    // arrived in time.
                    ServiceIdProvider.IdServiceProxy proxy = new ServiceIdProvider.IdServiceProxy(
                        sc.binderQueue.poll(sc.timeoutMillis, TimeUnit.MILLISECONDS));
                    result = proxy.getIdentifier();
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(sc);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Decodes an obfuscated string constant in place.
    private static String decrypt(char[] b, String key) {
        // Same steps as IdentityLoader.decrypt but with the constants 194 and 62 in the add and
        // subtract steps; the key must be non-empty whenever the array is.
        int keyLength = key.length();
        for (int i = 0; i < b.length; i++) {
            if (b[i] > 255) {
                b[i] = (char) ((b[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                int encrypt = b[i];
                encrypt = ((encrypt << 7 | encrypt >> 1) & 0xff);
                encrypt = ((encrypt + i & 0xff) ^ i);
                encrypt = ((encrypt + 194) & 0xff);

                encrypt = ((encrypt << 7) & 0xff ^ (encrypt >> 1) & 0xff);
                encrypt = ((encrypt - 62) & 0xff);
                encrypt = ((encrypt << 5 | encrypt >> 3) & 0xff);

                encrypt = encrypt ^ (key.charAt(i % keyLength) & 0xff);
                b[i] = (char) (encrypt & 0xff);

            }
        }

        return new String(b);
    }
}
