/*
 * Returns the result of PackageUtils.callReflective, but only when a content provider with a
 * decoded authority is registered; otherwise it returns null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

/**
 * Fetches an identifier via a reflective call, once a certain content
 * provider is found to be present.
 */
public final class ReflectIdFetcher {

    public static String fetchReflected(Context ctx) {
        if (!PackageUtils.isProviderInstalled(ctx,
                decode(new char[]{
                }, ""))) {
            return null;
        }
        // The empty default means a failed reflective call returns an empty string rather than
        // null.
        return PackageUtils.callReflective(
                decode(new char[]{
                }, ""), "");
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
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0xF6&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0x0A&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
