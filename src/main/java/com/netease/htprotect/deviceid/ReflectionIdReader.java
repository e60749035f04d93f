/*
 * Reads an identifier string by reflection. readId loads a class named by decodeString, creates it
 * with its public no-argument constructor, and calls a public method that takes a Context,
 * returning that method's String result. Every failure becomes null.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

public final class ReflectionIdReader {

    public static String readId(Context context){
        try{
            Class<?> clazz = Class.forName(decodeString(new char[]{}, ""));
            Object object = clazz.newInstance();
            // getMethod finds only public methods, inherited ones included.
            return (String) clazz.getMethod(decodeString(new char[]{}, ""), Context.class).invoke(object, context);
        }catch (Exception e){
            return null;
        }
    }


    // Decodes an obfuscated string in place with the given key.
    private static String decodeString(char[] buffer, String key) {
        int key_length = key.length();
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] > 255) {
                buffer[i] = (char) ((buffer[i] ^ (0xFF & key.charAt(i % key_length))) & 0xFFFF);
            } else {
                int o = (buffer[i] & 255);
                o = (o << 7 | (o >> 1)) & 255;
                o = (o + i) & 255;
                o = (o ^ i) & 255;
                // The added and subtracted constants here differ from those in
                // ConstructorIdReader, so the same input chars decode to different output.
                o = (o + 207) & 255;
                o = (((o << 7) & 255) ^ ((o >> 1) & 255)) & 255;
                o = (o - 49) & 255;
                o = ((o << 5) & 255 | ((o >> 3) & 255)) & 255;
                o = (o ^ key.charAt(i % key_length));
                o = o & 255;
                buffer[i] = (char) o;
            }
        }
        return new String(buffer);
    }

}
