/*
 * Turns a char array into text by XOR with a running key seeded by its first char.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;

public class StringDecoder {

    private static Object lock = new Object();
    private static boolean initialized = false;
    private static long lastTime = 0;

    public static void init(Context context) {
    }

    public static void setLastTime(Context context, String prop, long time) {
    }

    public static void logUsage(Context context, String appName, long usedMillis) {
        setLastTime(context, appName, usedMillis);
    }

    // The first char is the initial XOR key, the rest is the encoded text
    public static String decode(char[] key) {
        if(key == null) return null;
        if(key.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        char prev = key[0];
        // The output has one char fewer than the input, so a one-element array gives an empty
        // string. With seed 5 the key runs 5, 15, 45, 135, then 405 % 179 = 47; after the first
        // step it stays below 179.
        for(int i = 0; i < key.length - 1; i++) {
            char cur = (char)prev;
            char r = key[i+1];
            sb.append((char)(cur ^ r));

            prev = (char) ((char) (prev * 3) % 179);
        }

        return sb.toString();
    }
}
