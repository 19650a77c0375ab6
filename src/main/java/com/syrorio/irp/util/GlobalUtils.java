/*
 * Converts between strings and UTF-8 bytes, passing null straight through. Used for DOIDs, values
 * and message text across the IRP classes.
 */
package com.syrorio.irp.util;

import java.nio.charset.StandardCharsets;

public class GlobalUtils {

    /**
     * UTF-8 编码；null 返回 null
     */
    public static byte[] encodeString(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * UTF-8 解码；null 返回 null
     */
    public static String decodeString(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
