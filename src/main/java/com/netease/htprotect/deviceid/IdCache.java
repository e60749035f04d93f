/*
 * Caches four device identifiers read from a system content provider, each entry keeping its own
 * value, status and expiry. fetchId returns an entry's cached value until its expiry passes. After
 * that it queries the provider with the entry's key and copies the cursor's value, status and
 * expiry into the entry. On a non-1000 status it also registers one broadcast receiver and
 * rechecks provider support. IdCacheReceiver reaches the shared singleton and zeroes an entry's
 * expiry to force a fresh query. queryAvailable memoizes in supported whether the provider exists
 * and answers a probe with an expected value.
 */
package com.netease.htprotect.deviceid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class IdCache {
    /**
     * Each entry's key is the selection argument fetchId sends; IdCacheReceiver maps an incoming
     * type string onto one of these four fields.
     */
    public CacheEntry primaryEntry = new CacheEntry(decodeString(new char[]{},
            ""));
    public CacheEntry secondaryEntry = new CacheEntry(decodeString(new char[]{},
            ""));
    public CacheEntry tertiaryEntry = new CacheEntry(decodeString(new char[]{},
            ""));
    public CacheEntry quaternaryEntry = new CacheEntry(decodeString(new char[]{},
            ""));
    /**
     * Null until queryAvailable first runs, then the memoized support result, which only a forced
     * call replaces.
     */
    public Boolean supported;
    public BroadcastReceiver receiver;
    public static volatile IdCache instance;

    /**
     * Double-checked locking: the volatile field publishes a fully built instance to threads that
     * skip the lock, and the inner check stops two racing threads from each creating one.
     */
    public static IdCache getInstance() {
        if (instance == null) {
            synchronized (IdCache.class) {
                if (instance == null) {
                    instance = new IdCache();
                }
            }
        }

        return instance;
    }

    /**
     * Reads only the first row; a null or closed cursor, a missing column or an exception leaves
     * those CursorData fields as constructed, so callers always get a non-null object.
     */
    private static CursorData parseCursor(Cursor cursor) {
        CursorData data = new CursorData();
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(decodeString(new char[]{},
                        ""));
                if (columnIndex >= 0) {
                    data.value = cursor.getString(columnIndex);
                }

                int statusCol = cursor.getColumnIndex(decodeString(new char[]{},
                        ""));
                if (statusCol >= 0) {
                    data.status = cursor.getInt(statusCol);
                }

                int expireCol = cursor.getColumnIndex(decodeString(new char[]{}, ""));
                if (expireCol >= 0) {
                    data.expiresAt = cursor.getLong(expireCol);
                }
            } catch (Exception e) {
            }
        }

        return data;
    }

    // Decodes an obfuscated string constant in place.
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLen)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 118 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 138 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLen)) & 0xff);
            }
        }
        return new String(chars);
    }

    private boolean queryAvailable(Context ctx, boolean force) {
        if (this.supported != null && !force) {
            return this.supported;
        }
        if (ctx == null || !PackageUtils.isProviderInstalled(ctx, decodeString(new char[]{}, ""))) {
            this.supported = false;
            return false;
        }
        Cursor cursor = null;
        boolean matches;
        try {
            Uri uri = Uri.parse(decodeString(new char[]{}, ""));
            cursor = ctx.getContentResolver().query(uri, null, null,
                    new String[]{decodeString(new char[]{}, "")}, null);
            if (cursor == null) {
                this.supported = false;
                return false;
            }
            CursorData data = parseCursor(cursor);
            matches = decodeString(new char[]{}, "").equals(data.value);
            this.supported = matches;
        } catch (Exception e) {
            this.supported = false;
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return matches;
    }

    public final String fetchId(Context ctx, CacheEntry entry) {
        if (entry == null) {
            return null;
        }
        // Expiry is wall-clock milliseconds: with expiresAt 5000 and now 4000 the cached value
        // returns without a query, while the receiver's reset to 0 forces one.
        if (entry.expiresAt > System.currentTimeMillis()) {
            return entry.value;
        }
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(decodeString(new char[]{}, ""));
            cursor = ctx.getContentResolver().query(uri, null, null, new String[]{entry.key}, null);
            if (cursor == null) {
                this.queryAvailable(ctx, false);
                return null;
            }

            CursorData data = parseCursor(cursor);
            String id = data.value;
            // The entry is overwritten even when status is not 1000, so a failed answer and its
            // expiry are cached too.
            entry.value = id;
            entry.expiresAt = data.expiresAt;
            entry.status = data.status;
            if (data.status == 1000) {
                return id;
            }

            // Register the invalidation receiver once.
            synchronized (this) {
                if (this.receiver == null) {
                    IntentFilter filter = new IntentFilter(decodeString(new char[]{}, ""));
                    this.receiver = new IdCacheReceiver();
                    // From API 33 a runtime receiver must state whether it is exported, hence the
                    // five-argument overload; both branches require the same sender permission.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        ctx.registerReceiver(this.receiver, filter, decodeString(new char[]{},
                                ""), null);
                    } else {
                        ctx.registerReceiver(this.receiver, filter, decodeString(new char[]{},
                                ""), null, Context.RECEIVER_EXPORTED);
                    }
                }
            }

            // A cached false triggers one forced re-probe so support can recover; a cached true
            // skips it, and the id is returned either way.
            if (!this.queryAvailable(ctx, false)) {
                this.queryAvailable(ctx, true);
            }
            return id;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
