/*
 * Fetches a Settings.Secure string through the context's content resolver under a key rebuilt by
 * decode, and returns it only when it is non-empty, exactly 36 characters long and different from
 * a second decoded string. Any other value, or any exception, yields null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class AndroidIdReader {
    public static String readAndroidId(Context context) {
        try {
            String value = Settings.Secure.getString(context.getContentResolver(), decode(new char[] {}, ""));
            if ((!TextUtils.isEmpty(value)) && (value.length() == 36) && (!decode(new char[] {}, "").equals(value))) {
                return value;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Mutates chars in place and builds the result from that array. The key repeats by index
     * modulo its length, so it must be non-empty whenever chars is.
     */
    private static String decode(char[] chars, String passwordStr) {
        int passwordLength = passwordStr.length();

        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            if (c > 0xff) {
                // Because & binds tighter than ^, only the low byte of the key char is XORed in;
                // for example, 0x4E2D with key 'A' (0x41) gives 0x4E6C.
                chars[i] = (char) ((c ^ 0xff & passwordStr.charAt(i % passwordLength)) & 0xffff);
            } else {
                int k = c;

                // ROR 1
                k = ((0xff & k << 0x7) | (0xff & k >> 1)) & 0xff;

                // xor
                k = i ^ ((k + i) & 0xff);

                // add specific value
                k = (k + 0x12) & 0xff;

                // ROR 1
                k = ((0xff & k >> 0x1) ^ (0xff & k << 0x7)) & 0xff;

                // add specific value
                k = (k + 0x12) & 0xff;

                // ROL 5
                k = ((0xff & k >> 0x3) | (0xff & k << 0x5)) & 0xff;

                // xor
                int key = passwordStr.charAt(i % passwordLength);
                k = (k ^ key) & 0xff;

                chars[i] = (char) k;
            }
        }

        return new String(chars);
    }
}
