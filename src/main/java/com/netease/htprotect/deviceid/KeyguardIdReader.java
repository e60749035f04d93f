/*
 * Reads an identifier by reflectively calling a no-argument method on the KeyguardManager system
 * service, returning null on any failure.
 */
package com.netease.htprotect.deviceid;

import android.app.KeyguardManager;
import android.content.Context;

import java.lang.reflect.Method;

public final class KeyguardIdReader {
    public static String getKeyguardId(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(decodeString(new char[]{}, ""));
            if (km == null) {
                return null;
            }

            // getDeclaredMethod searches only the runtime class, not its superclasses, and
            // setAccessible allows a non-public method; a missing method, non-String result or
            // access error all end in the catch and give null.
            Method method = km.getClass().getDeclaredMethod(decodeString(new char[]{}, ""));
            method.setAccessible(true);
            return (String) method.invoke(km);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes an obfuscated string constant in place.
    private static String decodeString(char[] chars, String key) {
        int keyLen = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % keyLen)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 252 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 4 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLen)) & 0xff);
            }
        }
        return new String(chars);
    }
}
