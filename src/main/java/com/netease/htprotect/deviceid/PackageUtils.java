/*
 * Stateless helpers shared by the fetchers: package and provider presence checks, a reflective
 * static call with a fallback, a file existence test, quiet closing, and a hex digest of a
 * package's first signature. Each helper catches its own exceptions and returns false, null or a
 * default instead of throwing. The digest path runs getSignatureDigest, then getSignatures, then
 * digestSignature, using an algorithm name that decode builds once when the class loads.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import java.io.Closeable;
import java.io.File;
import java.security.MessageDigest;

/**
 * Low-level helpers for PackageManager queries, reflective calls,
 * and certificate digest extraction.
 */
public class PackageUtils {

    /**
     * Decoded once during class initialisation and reused for every digest.
     */
    private static final String digestAlgorithm = decode(new char[]{
    }, "");

    /**
     * Hashes the signature's encoded bytes and writes each hash byte as two lowercase hex digits.
     * An unavailable algorithm or any other failure gives null.
     */
    private static String digestSignature(Signature signature) {
        byte[] derBytes = signature.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            byte[] hash = md.digest(derBytes);
            StringBuilder sb = new StringBuilder();
            for (byte x : hash) {
                // Setting bit 0x100 forces three hex digits, so leading zeros survive; characters
                // 1 to 3 keep the last two. For example, byte 0x0A becomes 0x10A, then "10a", then
                // "0a".
                sb.append(Integer.toHexString((x & 0xFF) | 0x100), 1, 3);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a class and its public method taking two Strings, invokes it with key and
     * defaultValue, and casts the result to String. The receiver passed to invoke is ignored for a
     * static method. Any failure returns defaultValue.
     */
    public static String callReflective(String key, String defaultValue) {
        try {
            Class<?> cls = Class.forName(
                    decode(new char[]{
                    }, ""));
            java.lang.reflect.Method m = cls.getMethod(
                    decode(new char[]{
                    }, ""), String.class, String.class);
            return (String) m.invoke(cls, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(char[] data, String key) {
        int klen = key.length();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            // Same byte transform as the other decode helpers, with this class's own two
            // constants.
            if (ch > 0xFF) {
                data[idx] = (char)((ch ^ (key.charAt(idx % klen) & 0xFF)) & 0xFFFF);
            } else {
                int t;
                t=ch;t=((t<<7|t>>1)&0xFF);t=t+idx&0xFF;t=t^idx&0xFF;t=t+(0xA0&0xFF)&0xFF;
                t=((t<<7&0xFF)^(t>>1&0xFF))&0xFF;t=t-(0x60&0xFF)&0xFF;t=((t<<5&0xFF)|(t>>3&0xFF))&0xFF;
                data[idx]=(char)((t ^ (key.charAt(idx % klen) & 0xFF)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Accepts null and swallows any Throwable from close.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * getPackageInfo reports an absent package by throwing, and that becomes false.
     */
    public static boolean isPackageInstalled(Context ctx, String name) {
        try {
            return ctx.getPackageManager().getPackageInfo(name, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception, such as a denied access check, is reported as false.
     */
    public static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isProviderInstalled(Context ctx, String authority) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // resolveContentProvider returns null when no provider claims the authority.
            ProviderInfo pi = pm.resolveContentProvider(authority, 0);
            return pi != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requests GET_SIGNATURES. A missing package or any failure gives null.
     */
    private static Signature[] getSignatures(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            return pi.signatures;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the first signature is digested. A missing package or an empty array gives null.
     */
    public static String getSignatureDigest(Context ctx, String pkg) {
        Signature[] sigs = getSignatures(ctx, pkg);
        if (sigs != null && sigs.length > 0) {
            return digestSignature(sigs[0]);
        }
        return null;
    }
}
