package com.hp.tis.ewo.global;

/**
 * Base64 coding of binary data as text; hands on to java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] data) {
        // Encoding uses the basic alphabet with padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        // Text with line breaks or other characters outside the basic alphabet makes it throw
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(data);
    }
}
