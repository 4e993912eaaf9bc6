package com.mivorio.dev628627.app696305;

import java.util.Arrays;

/**
 * Hash code helpers used by hashCode methods.
 */
public final class HashCodes {
    /**
     * Combines a hash with the contents of an array (null hashes as 0).
     */
    public static int combine(final int hash, final Object[] values) {
        return (hash * 37) + Arrays.hashCode(values);
    }
}
