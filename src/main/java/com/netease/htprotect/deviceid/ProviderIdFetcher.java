/*
 * Asks a content provider, addressed by a decoded URI, for an identifier through a single call.
 * The answer is accepted only when the bundle's status code is 0.
 */
package com.netease.htprotect.deviceid;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Fetches an identifier from an external content provider via a
 * content-provider call.
 */
public final class ProviderIdFetcher {

    /**
     * Returns null when no provider serves the URI, the call returns no Bundle, the code is not 0,
     * or anything throws.
     */
    public static String fetchFromProvider(Context ctx) {
        Uri uri = Uri.parse(decode(new char[]{
        }, ""));
        try {
            ContentResolver cr = ctx.getContentResolver();
            ContentProviderClient client = cr.acquireContentProviderClient(uri);
            if (client == null) {
                return null;
            }
            Bundle bundle;
            try {
                bundle = client.call(
                        decode(new char[]{
                        }, ""), null, null);
            } finally {
                // Closed in finally, so the client is released even if call throws. The bundle is
                // read only after release.
                client.close();
            }
            if (bundle == null) {
                return null;
            }
            // A missing status key reads as -1, so only an explicit 0 counts as success.
            int code = bundle.getInt(decode(new char[]{
            }, ""), -1);
            if (code == 0) {
                return bundle.getString(decode(new char[]{
                }, ""));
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
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0x5B&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0xA5&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
