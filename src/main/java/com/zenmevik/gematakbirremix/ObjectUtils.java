/*
 * Gives a null-safe equality check, used by Playlist.matches.
 */
package com.zenmevik.gematakbirremix;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {

    private ObjectUtils() {

    }

    /**
     * True when both are null or a equals b.
     */
    static boolean areEqual(Object a, Object b) {

        return (a == null) ? (b == null) : a.equals(b);
    }
}
