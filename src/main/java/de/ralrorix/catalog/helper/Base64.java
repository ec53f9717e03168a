package de.ralrorix.catalog.helper;

/**
 * Base64 as Credentials calls it, handed on to the platform codec.
 */
public class Base64 {

    public static String encodeBytes(byte[] source, int options) {
        return android.util.Base64.encodeToString(source, options);
    }

    public static byte[] decode(String s, int options) {
        return android.util.Base64.decode(s, options);
    }
}
