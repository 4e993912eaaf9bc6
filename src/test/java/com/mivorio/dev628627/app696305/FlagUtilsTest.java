/*
 * Checks that isFlagSet turns on the bit worth 8: 9 (8 | 1) has it, 7 (binary 111) does not.
 */
package com.mivorio.dev628627.app696305;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagUtilsTest {
    @Test
    public void flagBitIsTested() {
        assertTrue(FlagUtils.isFlagSet(8 | 1));
        assertFalse(FlagUtils.isFlagSet(7));
    }
}
