package com.mivorio.dev628627.app696305;

/**
 * Utilities for working with bitflag fields.
 */
public final class FlagUtils {
    public static boolean isFlagSet(final int flags) {
        return (flags & 8) != 0;
    }
}
