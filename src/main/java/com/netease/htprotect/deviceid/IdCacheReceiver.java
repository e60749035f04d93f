/*
 * Invalidates one entry of the shared IdCache when a matching broadcast arrives, so the next
 * fetchId call for that entry queries the provider again. An int extra decides whether the
 * broadcast targets this package, and a string extra selects the entry.
 */
package com.netease.htprotect.deviceid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public final class IdCacheReceiver extends BroadcastReceiver {
    // Decodes an obfuscated string constant in place.
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLen)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 103 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 153 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLen)) & 0xff);
            }
        }
        return new String(chars);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            int what = intent.getIntExtra(decodeString(new char[]{},
                    ""), 0);
            // Any other value applies to every package.
            boolean affected = true;
            // Scope 1 names one target package and scope 2 a list; a missing list means the
            // broadcast is ignored.
            if (what == 1) {
                affected = TextUtils.equals(intent.getStringExtra(decodeString(new char[]{}, "")),
                        context.getPackageName());
            } else if (what == 2) {
                ArrayList<String> list = intent.getStringArrayListExtra(decodeString(new char[]{}, ""));
                affected = list != null && list.contains(context.getPackageName());
            }

            if (!affected) {
                return;
            }

            String type = intent.getStringExtra(decodeString(new char[]{}, ""));
            IdCache cache = IdCache.getInstance();
            CacheEntry entry = null;
            // A missing or unrecognized type leaves entry null, so nothing is invalidated.
            if (decodeString(new char[]{}, "").equals(type)) {
                entry = cache.secondaryEntry;
            } else if (decodeString(new char[]{}, "").equals(type)) {
                entry = cache.tertiaryEntry;
            } else if (decodeString(new char[]{}, "").equals(type)) {
                entry = cache.quaternaryEntry;
            } else if (decodeString(new char[]{}, "").equals(type)) {
                entry = cache.primaryEntry;
            }

            if (entry != null) {
                // Zero is below any current wall-clock time, so fetchId's expiry check fails and
                // it re-queries.
                entry.expiresAt = 0L;
            }
        }
    }
}
