/*
 * Reads an identifier the same way ServiceIdReader does, but from its own decoded component and
 * action. It refuses the main thread, and after the waiter's queue delivers a binder, asInterface
 * produces a DeviceIdService. resolveId then sends this app's package name, its signature digest
 * and a decoded third string to queryId. Null comes back on a failed bind, a timeout, an empty
 * answer or any exception, and the service is always unbound once a bind has succeeded.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public final class ServiceIdReaderAlt {
    /**
     * The class lock serializes calls, so two threads never hold bindings from this method at
     * once.
     */
    public static synchronized String readServiceId(Context context) {
        // Returns null on the main thread so the blocking poll below runs only on worker threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }

        try {
            Intent intent = new Intent();

            intent.setComponent(new ComponentName(decode(new char[] {}, ""),

            decode(new char[] {}, "")));

            intent.setAction(decode(new char[] {}, ""));

            ServiceWaiter waiter = new ServiceWaiter();

            // When the bind fails, no unbind is attempted and the method ends with null.
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }

                    waiter.bound = true;

                    // The wait is limited to waiter.timeoutMillis; a timeout yields null, which
                    // resolveId rejects.
                    DeviceIdService proxy = DeviceIdService.DeviceIdProxy.asInterface(waiter.binderQueue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS));
                    return resolveId(proxy, context);
                } catch (Exception ignored) {

                } finally {
                    // Cleanup runs after either the return or a caught exception; its own failure
                    // is swallowed.
                    try {
                        context.unbindService(waiter);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * The package name and signature digest describe the calling app; any exception from the
     * digest or from queryId leaves the result null.
     */
    private static String resolveId(DeviceIdService service, Context context) {
        if (service == null) {
            return null;
        }

        String id = null;

        try {
            String packageName = context.getPackageName();
            String packageSign = PackageUtils.getSignatureDigest(context, packageName);
            String aid = decode(new char[] {}, "");

            id = service.queryId(packageName, packageSign, aid);
        } catch (Exception ignored) {
        }
        // An empty id is reported as null, just as a missing one is.
        return TextUtils.isEmpty(id) ? null : id;
    }

    /**
     * Uses 0x5a as the constant added twice. The key is taken by index modulo its length, so for a
     * 3-character key, position 4 uses key char 1.
     */
    public static String decode(char[] chars, String passwordStr) {
        int passwordLength = passwordStr.length();

        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            // Chars above 0xff keep their high byte and have only the low byte XORed with the key
            // char's low byte.
            if (c > 0xff) {
                chars[i] = (char) ((c ^ 0xff & passwordStr.charAt(i % passwordLength)) & 0xffff);
            } else {
                int k = c;

                // ROR 1
                k = ((0xff & k << 0x7) | (0xff & k >> 1)) & 0xff;

                // xor
                k = i ^ ((k + i) & 0xff);

                // add specific value
                k = (k + 0x5a) & 0xff;

                // ROR 1
                k = ((0xff & k >> 0x1) ^ (0xff & k << 0x7)) & 0xff;

                // add specific value
                k = (k + 0x5a) & 0xff;

                // ROL 5
                k = ((0xff & k >> 0x3) | (0xff & k << 0x5)) & 0xff;

                // xor
                int key = passwordStr.charAt(i % passwordLength);
                k = (k ^ key) & 0xff;

                chars[i] = (char) k;
            }
        }

        return new String(chars);
    }
}
