package com.belvotor.lagublackpinklengkap;

final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null never equals a non-null.
     */
    static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
