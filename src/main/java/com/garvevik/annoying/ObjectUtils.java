/*
 * Equality that allows null: two nulls match, and null never matches an object.
 */
package com.garvevik.annoying;

/** Comparisons that allow null. */
public class ObjectUtils {
    static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
