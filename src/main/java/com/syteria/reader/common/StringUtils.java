/*
 * Null-tolerant string equality: identical references or two nulls are equal, a single null is
 * not.
 */
package com.syteria.reader.common;

public abstract class StringUtils {
    public static boolean equalsSafe(String lhs, String rhs) {
        if (lhs == rhs) return true;
        else if (lhs == null) {
            return rhs.equals(lhs);
        } else {
            return lhs.equals(rhs);
        }
    }
}
