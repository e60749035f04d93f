/*
 * Looks up an identifier and a limited flag, first in Settings.Global, then in Settings.Secure,
 * and finally from a bound service that answers through callbacks. getIdentifier returns only the
 * identifier, or null when every source fails. The service path runs only when hasIdentityService
 * finds the target package installed with a service matching the action.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public final class SettingsIdentityLoader {

    public final static String idKey = decrypt(new char[]{}, "");
    public final static String limitKey = decrypt(new char[]{}, "");

    public static String getIdentifier(Context context) {
        IdentityInfo info = loadIdentity(context);
        return info == null ? null : info.identifier;
    }

    // Decodes an obfuscated string constant in place.
    private static String decrypt(char[] b, String key) {
        // Constants 156 and 100 differ from the other copies of this routine; an empty key throws
        // when the array is non-empty.
        int keyLength = key.length();
        for (int i = 0; i < b.length; i++) {
            if (b[i] > 255) {
                b[i] = (char) ((b[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                int encrypt = b[i];
                encrypt = ((encrypt << 7 | encrypt >> 1) & 0xff);
                encrypt = ((encrypt + i & 0xff) ^ i);
                encrypt = ((encrypt + 156) & 0xff);

                encrypt = ((encrypt << 7) & 0xff ^ (encrypt >> 1) & 0xff);
                encrypt = ((encrypt - 100) & 0xff);
                encrypt = ((encrypt << 5 | encrypt >> 3) & 0xff);

                encrypt = encrypt ^ (key.charAt(i % keyLength) & 0xff);
                b[i] = (char) (encrypt & 0xff);

            }
        }

        return new String(b);
    }

    private static IdentityInfo loadIdentity(Context context) {
        try {
            String idKeyValue = Settings.Global.getString(context.getContentResolver(), idKey);
            String limitKeyValue = Settings.Global.getString(context.getContentResolver(),
                limitKey);

            // Secure is read when either Global value is empty, and its two reads replace both
            // values, so a mixed Global and Secure pair is never used.
            if (TextUtils.isEmpty(idKeyValue) || TextUtils.isEmpty(limitKeyValue)) {
                idKeyValue = Settings.Secure.getString(context.getContentResolver(),
                idKey);
                limitKeyValue = Settings.Secure.getString(context.getContentResolver(),
                    limitKey);
            }

            // Only a pair of non-empty values is accepted; the limited flag is true only for the
            // text true in any case.
            if (TextUtils.isEmpty(idKeyValue) || TextUtils.isEmpty(limitKeyValue)) {
                if (!hasIdentityService(context)) {
                    return null;
                }

                return bindIdentityService(context);
            } else {
                IdentityInfo info = new IdentityInfo();
                info.identifier = idKeyValue;
                info.limited = Boolean.parseBoolean(limitKeyValue);
                return info;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean hasIdentityService(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, which the catch
            // turns into false before the service query runs.
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(decrypt(new char[]{}, ""), 0);

            Intent intent = new Intent(decrypt(new char[]{}, ""));
            intent.setPackage(
                decrypt(new char[]{}, ""));

            // True only when at least one installed service matches both the action and the
            // package.
            return !pm.queryIntentServices(intent, 0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    // Results arrive via callbacks; wait up to three seconds for them.
    private static IdentityInfo bindIdentityService(Context context) {
        ResultHolder holder = new ResultHolder();
        try {
            Intent intent = new Intent();
            intent.setAction(
                decrypt(new char[]{}, ""));
            intent.setPackage(
                decrypt(new char[]{}, ""));

            ServiceWaiter sc = new ServiceWaiter();
            if (context.bindService(intent, sc, Context.BIND_AUTO_CREATE)) {
                try {
                    if (sc.bound) {
                        throw new IllegalStateException();
                    }
                    sc.bound = true;

                    // The binder wait uses the waiter's own timeout, and the three-second latch
                    // wait comes on top of it, so one call can block for both.
                    IdentityServiceProxy proxy = IdentityServiceProxy.Converter.toInterface(sc.binderQueue.poll(sc.timeoutMillis, TimeUnit.MILLISECONDS));
                    // Created before the two calls, so a non-null IdentityInfo is returned once
                    // the proxy is obtained, whether or not the callbacks report within the wait.
                    holder.info = new IdentityInfo();
                    proxy.getIdentifier(holder.idCallback);
                    proxy.isLimited(holder.limitCallback);
                    holder.latch.await(3000L, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(sc);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // Counting down twice on every exit path releases any thread still waiting;
                // CountDownLatch ignores count-downs once it reaches zero.
                holder.latch.countDown();
                holder.latch.countDown();
            } catch (Exception ignored) {
            }
        }

        return holder.info;
    }

    /**
     * Filled either directly from the settings values or through the service path.
     */
    public final static class IdentityInfo {
        public String identifier;
        public boolean limited;
    }
}
