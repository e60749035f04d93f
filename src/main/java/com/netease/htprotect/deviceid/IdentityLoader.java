/*
 * Resolves an identifier string for the device by trying up to three sources. getIdentifier
 * delegates to loadIdentity, which first reads two Settings.Global entries and, when both are
 * non-empty, returns them and queues an InitRunnable on the shared executor. Otherwise it queries
 * a content provider if the package metadata version is at least 30462100 and the provider passes
 * isTrustedProvider, and in every other case binds to a service in the package chosen by
 * PackageResolver. Every setting name, URI part, action, metadata key and column name comes from
 * decrypt.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class IdentityLoader {
    private static final String idKey = decrypt(new char[]{}, "");
    private static final String limitKey = decrypt(new char[]{}, "");

    public static final String defaultIdentifier = decrypt(new char[]{}, "");
    /**
     * With a core size of 0, execute starts one worker when none exist and otherwise queues; more
     * workers, up to three, start only once the 2048-slot queue is full, and tasks beyond that are
     * dropped silently by DiscardPolicy.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        0, 3, 60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(2048),
        new ThreadPoolExecutor.DiscardPolicy());

    static final Uri providerUri = new Uri.Builder()
        .scheme(decrypt(new char[]{}, ""))
        .authority(decrypt(new char[]{}, ""))
        .path(decrypt(new char[]{}, ""))
        .build();

    /**
     * Gives null only when loadIdentity returns null, as the service path does when the package is
     * missing or the binding fails; the provider path always yields a result, possibly the default
     * identifier.
     */
    public static String getIdentifier(Context context) {
        IdentityResult result = loadIdentity(context);
        return result == null ? null : result.identifier;
    }

    // Decodes an obfuscated string constant in place.
    public static String decrypt(char[] b, String key) {
        // The key is indexed modulo its length, so it must be non-empty whenever the array is; the
        // array itself is overwritten with the decoded chars before the String is built.
        int keyLength = key.length();
        for (int i = 0; i < b.length; i++) {
            // Chars above 255 are only XORed with the low byte of the matching key char, so their
            // high byte is kept.
            if (b[i] > 255) {
                b[i] = (char) ((b[i] ^ (key.charAt(i % keyLength) & 0xff)) & 0xffff);
            } else {
                int encrypt = b[i];
                // The byte branch rotates right by one bit, adds and XORs the index, adds a
                // constant, rotates right by one again, subtracts a constant, rotates right by
                // three, then XORs the key byte, masking each step to 8 bits.
                encrypt = ((encrypt << 7 | encrypt >> 1) & 0xff);
                encrypt = ((encrypt + i & 0xff) ^ i);
                encrypt = ((encrypt + 41) & 0xff);

                encrypt = ((encrypt << 7) & 0xff ^ (encrypt >> 1) & 0xff);
                encrypt = ((encrypt - 215) & 0xff);
                encrypt = ((encrypt << 5 | encrypt >> 3) & 0xff);

                encrypt = encrypt ^ (key.charAt(i % keyLength) & 0xff);
                b[i] = (char) (encrypt & 0xff);

            }
        }

        return new String(b);
    }


    // A provider is trusted when it shares our signature or belongs to a system app.
    private static boolean isTrustedProvider(Context context, Uri uri) {
        // Every null along the chain from URI authority to resolved provider to owning package,
        // and any exception, gives false.
        if (context == null || uri == null) {
            return false;
        }
        try {
            String authority = uri.getAuthority();
            if (authority == null) {
                return false;
            }
            PackageManager pm = context.getPackageManager();
            ProviderInfo info = pm.resolveContentProvider(authority, 0);
            if (info == null) {
                return false;
            }
            ApplicationInfo applicationInfo = info.applicationInfo;
            if (applicationInfo == null) {
                return false;
            }
            String pkgName = applicationInfo.packageName;
            if (TextUtils.isEmpty(pkgName)) {
                return false;
            } else {
                return pm.checkSignatures(context.getPackageName(), pkgName)
                    == PackageManager.SIGNATURE_MATCH
                    || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the string form of one metadata entry, so an Integer or a numeric String both work; a
     * null context, missing package, metadata or key, or a non-numeric value gives -1, which falls
     * below the 30462100 threshold.
     */
    static int getMetaDataVersion(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                PackageResolver.resolvePackage(
                    context), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                Object versionCode = applicationInfo.metaData.get(decrypt(new char[]{}, ""));

                if (versionCode != null) {
                    return Integer.parseInt(versionCode.toString());
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static IdentityResult loadIdentity(Context context) {
        try {
            String idKeyValue = Settings.Global.getString(context.getContentResolver(),
                idKey);
            String limitKeyValue = Settings.Global.getString(context.getContentResolver(),
                limitKey);
            // Both values must be non-empty; the limit flag is true only for the text true in any
            // case, and the InitRunnable is queued while the stored values are returned at once.
            if (!TextUtils.isEmpty(idKeyValue)
                && !TextUtils.isEmpty(limitKeyValue)) {
                executor.execute(new InitRunnable(context));
                return new IdentityResult(idKeyValue, Boolean.parseBoolean(limitKeyValue));
            }
        } catch (Throwable ignored) {
        }

        // Reached when either setting is empty or reading them threw; the && chain stops at the
        // first failing test, so the metadata read comes before the provider lookup.
        boolean isTrusted =
            context != null && providerUri != null
                && getMetaDataVersion(context) >= 30462100
                && isTrustedProvider(context, providerUri);
        return isTrusted ? queryProvider(context) : bindIdentityService(context);
    }

    static IdentityResult queryProvider(Context context) {
        // The same gate is repeated so that direct callers get the default identifier marked
        // limited when it fails.
        boolean isTrusted =
            context != null && providerUri != null
                && getMetaDataVersion(context) >= 30462100
                && isTrustedProvider(context, providerUri);
        if (!isTrusted) {
            return new IdentityResult(defaultIdentifier, true);
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(providerUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException for an absent column,
                // which the catch turns into the default result.
                int idColumn = cursor.getColumnIndexOrThrow(decrypt(new char[]{}, ""));
                int limitColumn = cursor.getColumnIndexOrThrow(decrypt(new char[]{}, ""));
                String adId = cursor.getString(idColumn);
                String isLat = cursor.getString(limitColumn);

                // The result is marked limited when the returned identifier equals the default one
                // ignoring case, even if the flag column says false.
                return new IdentityResult(adId, defaultIdentifier.equalsIgnoreCase(adId) ||
                    Boolean.parseBoolean(isLat));
            } else {
                return new IdentityResult(defaultIdentifier, true);
            }
        } catch (Throwable e) {
            return new IdentityResult(defaultIdentifier, true);
        } finally {
            PackageUtils.closeQuietly(cursor);
        }
    }

    static IdentityResult bindIdentityService(Context context) {
        IdentityResult result = null;
        try {
            // Only checks that the resolved package is installed; NameNotFoundException returns
            // null before any binding.
            context.getPackageManager().getPackageInfo(PackageResolver.resolvePackage(context),
                PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        ServiceWaiter sc = new ServiceWaiter();
        Intent intent = new Intent(decrypt(new char[]{}, ""));
        intent.setPackage(PackageResolver.resolvePackage(context));
        if (context.bindService(intent, sc, Context.BIND_AUTO_CREATE)) {
            try {
                // A waiter already marked bound ends the attempt with a null result, since the
                // exception is swallowed below.
                if (sc.bound) {
                    throw new IllegalStateException();
                }
                sc.bound = true;
                // Blocks the calling thread for up to timeoutMillis waiting for the binder; poll
                // yields null on timeout.
                ServiceIdProvider.IdServiceProxy proxy = new ServiceIdProvider.IdServiceProxy(sc.binderQueue.poll(sc.timeoutMillis, TimeUnit.MILLISECONDS));
                result = new IdentityResult(
                    proxy.getIdentifier(),
                    proxy.isTrackingLimited());
            } catch (Exception ignored) {
            } finally {
                try {
                    context.unbindService(sc);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    final static class IdentityResult {
        final String identifier;
        private final boolean limited;

        public IdentityResult(String identifier,
                              boolean isLimited) {
            this.identifier = identifier;
            this.limited = isLimited;
        }

    }

    final static class PackageResolver {

        private static PackageInfo getPackageInfoOrNull(Context context, String pkg) {
            // Empty name, null context, null package manager and any lookup exception all give
            // null, read by callers as not installed.
            if (TextUtils.isEmpty(pkg) || context == null) {
                return null;
            }
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    return pm
                        .getPackageInfo(pkg, PackageManager.GET_META_DATA);
                }
            } catch (Exception ignored) {
            }
            return null;
        }


        // Returns the first installed candidate package, or the last one as fallback.
        public static String resolvePackage(Context context) {
            PackageInfo pkg = getPackageInfoOrNull(context, decrypt(new char[]{}, ""));
            if (pkg != null) {
                return decrypt(new char[]{}, "");
            }
            pkg = getPackageInfoOrNull(context, decrypt(new char[]{}, ""));
            if (pkg != null) {
                return decrypt(new char[]{}, "");
            }

            pkg = getPackageInfoOrNull(context, decrypt(new char[]{}, ""));
            if (pkg != null) {
                return decrypt(new char[]{}, "");
            }

            return decrypt(new char[]{}, "");
        }
    }
}
