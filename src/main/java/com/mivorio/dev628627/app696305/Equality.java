package com.mivorio.dev628627.app696305;

/**
 * Equality tests used by equals methods.
 */
public final class Equality {
    public static boolean areEqual(final int first, final int second) {
        return first == second;
    }
}
