package com.syteria.kernel.filterlib;

import com.syteria.kernel.QzNative;

/**
 * Static native helpers that take and return raw byte arrays for Base64 and MD5.
 */
public class QzfLib extends QzNative {
    public static byte[] base64Decode(byte[] data) { return android.util.Base64.decode(data, android.util.Base64.DEFAULT); }

    public static byte[] base64Encode(byte[] data) { return android.util.Base64.encode(data, android.util.Base64.NO_WRAP); }

    public static byte[] md5Encode(byte[] data) { return QzNative.md5(data); }
}
