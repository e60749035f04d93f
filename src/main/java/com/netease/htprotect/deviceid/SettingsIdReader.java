/*
 * Looks up a 32-character identifier, first from a Settings.Global entry and then, if that is
 * absent or the wrong length, from a no-argument system service method called by reflection.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

public final class SettingsIdReader {
    public static String getDeviceId(Context context) {
        try {
            String value = Settings.Global.getString(context.getContentResolver(), decodeString(new char[]{}, ""));
            // Length is the only validity check: a 31- or 33-character value is rejected, and an
            // empty or null one falls through to the service.
            if (!TextUtils.isEmpty(value) && value.length() == 32) {
                return value;
            }

            Object service = context.getSystemService(decodeString(new char[]{}, ""));
            if (service == null) {
                return null;
            }

            // Unlike KeyguardIdReader, the method is not made accessible, so a non-public method
            // makes invoke throw and the result is null.
            Method method = service.getClass().getDeclaredMethod(decodeString(new char[]{}, ""));
            String result = (String) method.invoke(service);
            return result != null && result.length() == 32 ? result : null;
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
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 253 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 3 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % keyLen)) & 0xff);
            }
        }
        return new String(chars);
    }
}
