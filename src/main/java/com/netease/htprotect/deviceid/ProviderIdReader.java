/*
 * Reads a value through PackageUtils.callReflective and goes on only when it equals an expected
 * decoded string. It then queries a decoded content URI, reads one named column from the first
 * row, and returns that value when it is non-empty. A mismatch, no rows, an empty value or an
 * exception all give null, and the cursor goes through closeQuietly on each of these paths.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public final class ProviderIdReader {
    public static String readProviderId(Context context) {
        String value = PackageUtils.callReflective(decode(new char[] {}, ""), decode(new char[] {}, ""));
        String expected = decode(new char[] {}, "");
        // Calling equals on expected also covers a null value, which fails the check and returns
        // null.
        if (!expected.equals(value)) {
            return null;
        }

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(decode(new char[] {}, ""));
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor or an empty result set skips to the close below and returns null.
            if ((cursor != null) && (cursor.moveToFirst())) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent;
                // the catch below closes the cursor and null is returned.
                int columnIndex = cursor.getColumnIndexOrThrow(decode(new char[] {}, ""));
                String result = cursor.getString(columnIndex);
                // Closed before the empty check so that both returns leave the cursor closed.
                PackageUtils.closeQuietly(cursor);
                if (TextUtils.isEmpty(result)) {
                    return null;
                }

                return result;
            }

            PackageUtils.closeQuietly(cursor);
        } catch (Exception ignored) {
            PackageUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * Same transform as the other decode methods, with 0x1a as the constant added twice.
     */
    private static String decode(char[] chars, String passwordStr) {
        int passwordLength = passwordStr.length();

        for (int i = 0; i < chars.length; i++) {
            final char c = chars[i];

            if (c > 0xff) {
                chars[i] = (char) ((c ^ 0xff & passwordStr.charAt(i % passwordLength)) & 0xffff);
            } else {
                // Bytes up to 0xff take the 8-bit path; the second "ROR 1" uses ^ instead of |,
                // which gives the same result because the two shifted parts share no bits.
                int k = c;

                // ROR 1
                k = ((0xff & k << 0x7) | (0xff & k >> 1)) & 0xff;

                // xor
                k = i ^ ((k + i) & 0xff);

                // add specific value
                k = (k + 0x1a) & 0xff;

                // ROR 1
                k = ((0xff & k >> 0x1) ^ (0xff & k << 0x7)) & 0xff;

                // add specific value
                k = (k + 0x1a) & 0xff;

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
