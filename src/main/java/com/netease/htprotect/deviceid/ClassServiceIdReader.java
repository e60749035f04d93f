/*
 * Checks through PackageUtils that a package is installed, then binds to an explicitly named
 * service class in it. It waits on the ServiceWaiter's binderQueue for a binder, up to the
 * waiter's timeout, and asks an IdServiceProxy wrapping that binder for an identifier. Unlike
 * ServiceIdReader, it does not refuse the main thread, so the caller's thread blocks during the
 * poll. Every failure returns null, and after a successful bind the service is unbound in finally.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

public final class ClassServiceIdReader {
    public static String readServiceId(Context context) {
        try {
            if (!PackageUtils.isPackageInstalled(context, decode(new char[] {}, ""))) {
                return null;
            }

            Intent intent = new Intent();

            intent.setClassName(

            decode(new char[] {}, ""),

            decode(new char[] {}, ""));

            ServiceWaiter waiter = new ServiceWaiter();

            // A false return from bindService leaves nothing to unbind, so control falls through
            // to the null result.
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    // The bound flag marks the waiter as used; if it is already set, the
                    // IllegalStateException is caught below and null is returned.
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }

                    waiter.bound = true;
                    // poll blocks for at most timeoutMillis and gives null if no binder arrives in
                    // that time.
                    ServiceIdProvider.IdServiceProxy proxy = new ServiceIdProvider.IdServiceProxy(waiter.binderQueue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS));
                    return proxy.getIdentifier();
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Runs whether the query succeeded or threw. The catch keeps an unbind
                        // error from replacing the value already being returned.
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
     * Same byte chain as the other readers' decode, but the constant added twice is 0x2c.
     */
    private static String decode(char[] chars, String passwordStr) {
        int passwordLength = passwordStr.length();

        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            if (c > 0xff) {
                chars[i] = (char) ((c ^ 0xff & passwordStr.charAt(i % passwordLength)) & 0xffff);
            } else {
                // Values up to 0xff pass through rotates, two additions and XORs with the index
                // and key, each masked to 0..255; the first rotate turns 0x03 into 0x81.
                int k = c;

                // ROR 1
                k = ((0xff & k << 0x7) | (0xff & k >> 1)) & 0xff;

                // xor
                k = i ^ ((k + i) & 0xff);

                // add specific value
                k = (k + 0x2c) & 0xff;

                // ROR 1
                k = ((0xff & k >> 0x1) ^ (0xff & k << 0x7)) & 0xff;

                // add specific value
                k = (k + 0x2c) & 0xff;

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
