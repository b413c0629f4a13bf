/*
 * Static entry points, implemented in native code, that Base64-encode, Base64-decode and MD5-hash
 * a byte array.
 */
package com.syteria.kernel.filterlib;

import com.syteria.kernel.QzNative;

public class QzfLib extends QzNative {
    public static native byte[] base64Decode(byte[] data);

    public static native byte[] base64Encode(byte[] data);

    public static native byte[] md5Encode(byte[] data);
}
