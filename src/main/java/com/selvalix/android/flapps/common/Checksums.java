/*
 * Turns bytes, or text encoded as UTF-8, into a 32-character lower-case hex MD5 string; checksum
 * and hash both lead to digest.
 */
package com.selvalix.android.flapps.common;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 as lower-case hex; strings are hashed as UTF-8.
 */
public class Checksums {

    public static String digest(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits; for example -1 gives "ff" and 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String checksum(String text) {
        return digest(text.getBytes(Charset.forName("UTF-8")));
    }

    public static String hash(String text) {
        return checksum(text);
    }
}
