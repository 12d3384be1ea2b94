/*
 * Checks that PHLib.convertToInt turns text into an int and gives 0 for anything it cannot parse.
 * It also checks that VersionChecker.isOldVer compares dotted versions part by part as numbers.
 */
package com.lorvevan.gmatesmartplus.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Number parsing of meter and user input, and the version check for the older apps' data hand-over. */
public class PHLibVersionTest {

    @Test
    public void convertToIntGivesZeroForBadInput() {
        assertEquals(123, PHLib.convertToInt("123"));
        // Surrounding spaces are trimmed and a leading minus sign is kept.
        assertEquals(-5, PHLib.convertToInt(" -5 "));
        assertEquals(0, PHLib.convertToInt(null));
        assertEquals(0, PHLib.convertToInt(""));
        assertEquals(0, PHLib.convertToInt("  "));
        assertEquals(0, PHLib.convertToInt("12a"));
        // A decimal is rejected outright rather than cut to 3.
        assertEquals(0, PHLib.convertToInt("3.5"));
        // A value beyond the int range gives 0 rather than wrapping.
        assertEquals(0, PHLib.convertToInt("99999999999"));
    }

    @Test
    public void installedVersionIsComparedAsNumbers() {
        // The call gives 1 when the second version is equal to or newer than the first, and 0 when
        // it is older.
        assertEquals(1, VersionChecker.isOldVer("2.4.0", "2.4.0"));
        assertEquals(1, VersionChecker.isOldVer("2.4.0", "2.10.0"));  // 10 > 4, not as text
        assertEquals(1, VersionChecker.isOldVer("2.1.6", "3.0"));
        // A missing last part counts as zero, so "2.4" equals "2.4.0".
        assertEquals(1, VersionChecker.isOldVer("2.4.0", "2.4"));
        assertEquals(0, VersionChecker.isOldVer("2.4.0", "2.3.9"));
        // A version with a suffix that is below the first gives 0.
        assertEquals(0, VersionChecker.isOldVer("2.1.6", "2.1.5-beta"));
        assertEquals(0, VersionChecker.isOldVer("2.4.0", "1.12.0"));
    }
}
