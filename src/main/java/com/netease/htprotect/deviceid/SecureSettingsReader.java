/*
 * Reads one secure-settings value whose key is built at run time by decode.
 */
package com.netease.htprotect.deviceid;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads an identifier from the secure settings.
 */
public final class SecureSettingsReader {

    /**
     * Settings.Secure.getString yields null when the key is unset. Any exception from the resolver
     * or the lookup is also turned into null.
     */
    public static String fetchSecureSetting(Context ctx) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            return Settings.Secure.getString(cr,
                    decode(new char[]{'\u00c8', '\u00ba', '~', '\u00db'
                    }, ""));
        } catch (Exception ignore) {
            return null;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] data, String key) {
        int klen = key.length();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            // Same byte transform as the other decode helpers; only the added and subtracted
            // constants differ.
            if (ch > 0xFF) {
                data[idx] = (char)((ch ^ (key.charAt(idx % klen) & 0xFF)) & 0xFFFF);
            } else {
                int t;
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0x86&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0x7A&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }
}
