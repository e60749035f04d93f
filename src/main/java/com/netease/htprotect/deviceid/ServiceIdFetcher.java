/*
 * Binds to a service in another package, waits a bounded time for its binder, and reads an
 * identifier through ServiceIdProvider.IdServiceProxy. It then unbinds. Every failure path returns
 * null instead of throwing.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public final class ServiceIdFetcher {
    public static String fetchServiceId(Context context) {
        String id = null;

        try {
            if (!PackageUtils.isPackageInstalled(context, decodeString(new char[]{}, ""))) {
                return null;
            }

            Intent intent = new Intent();
            intent.setAction(decodeString(new char[]{}, ""));
            intent.setComponent(new ComponentName(decodeString(new char[]{}, ""), decodeString(new char[]{}, "")));
            ServiceWaiter waiter = new ServiceWaiter();
            // Unbinding only follows a successful bindService; when it returns false nothing is
            // bound and the method returns null.
            if (context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
                try {
                    // The bound flag makes a ServiceWaiter single-use; waiting twice on one
                    // instance throws and ends in null.
                    if (waiter.bound) {
                        throw new IllegalStateException();
                    }

                    waiter.bound = true;
                    // poll returns null if no binder arrives within timeoutMillis, and the proxy
                    // is then built around that null.
                    IBinder binder = waiter.binderQueue.poll(waiter.timeoutMillis, TimeUnit.MILLISECONDS);
                    ServiceIdProvider.IdServiceProxy wrapper = new ServiceIdProvider.IdServiceProxy(binder);
                    id = wrapper.getIdentifier();
                } catch (Exception e) {
                } finally {
                    try {
                        // Runs even when the wait or the call fails, so the connection is
                        // released; errors from unbinding are ignored.
                        context.unbindService(waiter);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        return id;
    }

    // Decodes an obfuscated string constant in place.
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLen)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 246 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 10 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLen)) & 0xff);
            }
        }
        return new String(chars);
    }
}
