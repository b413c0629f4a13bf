package com.syteria.reader.ui.general;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * General-purpose OpenGL utilities.
 */
class GlUtil {

    /**
     * Writes 8 floats from start as four x,y corners: (x, y+h), (x+w, y+h), (x+w, y), (x, y).
     * Example: origin 0,0 with lengths 2,1 gives 0,1, 2,1, 2,0, 0,0. The array needs room for
     * start + 8.
     */
    public static void putQuadVertices(float[] vertex, int start,
            float xOrigin, float yOrigin, float xLen, float yLen) {
        vertex[start + 0] = xOrigin;
        vertex[start + 1] = yOrigin + yLen;
        vertex[start + 2] = xOrigin + xLen;
        vertex[start + 3] = yOrigin + yLen;
        vertex[start + 4] = xOrigin + xLen;
        vertex[start + 5] = yOrigin;
        vertex[start + 6] = xOrigin;
        vertex[start + 7] = yOrigin;
    }

    /**
     * Generate a new texture ID.
     *
     * @return texture ID
     */
    public static int createTexture() {
        final int[] result = new int[1];
        GLES20.glGenTextures(1, result, 0);
        return result[0];
    }

    /**
     * Convert float array to the buffer in the native endianness.
     *
     * @param array float array
     * @return resulting FloatBuffer
     */
    public static FloatBuffer toFloatBuffer(float[] array) {
        assert array != null;
        // A direct buffer lets GL read the data from native code. Each float takes 4 bytes, so 3
        // floats take 12.
        ByteBuffer data = ByteBuffer.allocateDirect(array.length * (Float.SIZE / Byte.SIZE));
        // Must be native order, or GL reads every value with its bytes swapped.
        data.order(ByteOrder.nativeOrder());
        FloatBuffer result = data.asFloatBuffer();
        result.put(array);
        // put() leaves the position at the end, so rewind it or GL reads from past the data.
        result.position(0);
        return result;
    }

    /**
     * Convert short array to the buffer in the native endianness.
     *
     * @param array short array
     * @return resulting ShortBuffer
     */
    public static ShortBuffer toShortBuffer(short[] array) {
        assert array != null;
        // Same as the float version, but each short takes 2 bytes.
        ByteBuffer data = ByteBuffer.allocateDirect(array.length * (Short.SIZE / Byte.SIZE));
        data.order(ByteOrder.nativeOrder());
        ShortBuffer result = data.asShortBuffer();
        result.put(array);
        result.position(0);
        return result;
    }
}
