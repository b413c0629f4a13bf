/*
 * Static numeric helpers: float floor and ceiling done by shifting the value positive by 16384
 * before int truncation, so they hold only above -16384, plus min, max and clamp.
 */
package com.github.barteksc.pdfviewer.e;

public class b_2 {

    public static int a(float r) {
        return (int) (r + 16384.0) - 16384;
    }

    public static int b(float r) {
        return (int) (r + 16384.999999999996) - 16384;
    }

    public static float a(float a, float b) {
        return a > b ? b : a;
    }

    public static float a(float x, float a, float b) {
        return x <= a ? a : (x >= b ? b : x);
    }

    public static int a(int a, int b) {
        return a < b ? a : b;
    }

    public static int b(int a, int b) {
        return a < b ? b : a;
    }
}
