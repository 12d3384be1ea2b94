/*
 * Runs the same seeded input through the native and the Java version of each routine by toggling
 * the static LibCommon.bUseNativeFilter. It then compares the outputs and any state that the
 * routines leave behind. It also checks the offset removal, tone and threshold of
 * NativeAudio.adjustFilter, and the class NativeAudio.passFail gives each variant of a synthetic
 * AD log. The flag is static and shared, so restore() sets it back to true after every test.
 */
package com.lorvevan.libsmartcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** The native library against the Java code beside it: filters, scaling, EFM receive filter, AD-log check. */
public class NativeAudioTest {

    @After
    public void restore() {
        LibCommon.bUseNativeFilter = true;
    }

    /**
     * The samples are an offset of 800, a 1400 Hz tone of amplitude 9000 and an 18000 Hz tone of
     * amplitude 3000 at 44100 Hz, plus uniform noise of ±1000. The peak, at most 13800, fits in a
     * short, and the seed makes both paths see identical input.
     */
    private static short[] noiseAndTones(int n, long seed) {
        Random r = new Random(seed);
        short[] s = new short[n];
        for (int i = 0; i < n; i++)
            s[i] = (short) (800 + 9000 * Math.sin(2 * Math.PI * 1400 * i / 44100.0) + 3000 * Math.sin(2 * Math.PI * 18000 * i / 44100.0) + r.nextInt(2001) - 1000);
        return s;
    }

    @Test
    public void nativeFiltersAndScalingEqualTheirJavaTwins() {
        for (int lowpass = 0; lowpass < 2; lowpass++) {
            // Each path keeps its own three state pairs, so neither can read the other's carried
            // values.
            double[][] javaState = new double[3][2], nativeState = new double[3][2];
            // The second call starts from the state the first call left, so a wrong state
            // write-back shows up in its output.
            for (int call = 0; call < 2; call++) {   // the state carries over between calls
                short[] src = noiseAndTones(3000, call), javaOut = new short[3000], nativeOut = new short[3000];
                LibCommon.bUseNativeFilter = false;
                if (lowpass == 1) LibCommon.bwLpf(src, javaOut, 3000, 44100, 5600, 2, javaState[0], javaState[1], javaState[2], false);
                else LibCommon.bwHpf(src, javaOut, 3000, 44100, 700, 2, javaState[0], javaState[1], javaState[2]);
                LibCommon.bUseNativeFilter = true;
                if (lowpass == 1) LibCommon.bwLpf(src, nativeOut, 3000, 44100, 5600, 2, nativeState[0], nativeState[1], nativeState[2], false);
                else LibCommon.bwHpf(src, nativeOut, 3000, 44100, 700, 2, nativeState[0], nativeState[1], nativeState[2]);
                // equal up to the last bit of the C library's tan/sin against Java's (may differ on Arm)
                for (int j = 0; j < 3000; j++) assertEquals(javaOut[j], nativeOut[j], 1);
                for (int k = 0; k < 3; k++)
                    for (int i = 0; i < 2; i++) assertEquals(javaState[k][i], nativeState[k][i], Math.abs(javaState[k][i]) * 1e-9);
            }
        }

        // scaling, with a peak beyond full scale after the multiply (the short cast wraps alike)
        short[] src = noiseAndTones(2000, 7), javaOut = new short[2000], nativeOut = new short[2000];
        src[100] = -20000;
        LibCommon.bUseNativeFilter = false;
        LibCommon.signalMutiply(src, javaOut, 2000, 1.2);
        int javaDelta = LibCommon.nAvgSignalDelta;
        double javaConst = LibCommon.dMultipleConst;
        // The Java run's static results are saved and reset first, so the native run can only
        // match them by computing them itself.
        LibCommon.nAvgSignalDelta = 0;
        LibCommon.dMultipleConst = 1.0;
        LibCommon.bUseNativeFilter = true;
        LibCommon.signalMutiply(src, nativeOut, 2000, 1.2);
        assertArrayEquals(javaOut, nativeOut);
        assertEquals(javaDelta, LibCommon.nAvgSignalDelta);
        assertEquals(javaConst, LibCommon.dMultipleConst, 0.0);
    }

    @Test
    public void receiveFilterRemovesOffsetAndPowerToneAndReturnsThreshold() {
        short[] src = noiseAndTones(4410, 3), dst = new short[4410];
        double threshold = 0;
        // Three calls are made on the same input, and only the threshold from the last call is
        // checked.
        for (int i = 0; i < 3; i++) threshold = NativeAudio.adjustFilter(src, dst, 44100, 1400, 4, 4000, 4, 4410, 3, 4410, 0.9);
        assertEquals(3600.0, threshold, 1e-9);
        long sum = 0;
        int max = 0, steps = 0;
        // Samples 0 to 999 are skipped, leaving 3410 samples past the filter's start.
        for (int i = 1000; i < 4410; i++) {
            sum += dst[i];
            max = Math.max(max, Math.abs(dst[i]));
            // the 1400 Hz tone's half period is about 16 samples; the power tone and noise must not split it
            if ((dst[i] - dst[i - 1] > 0) != (dst[i - 1] - dst[i - 2] > 0)) steps++;
        }
        assertTrue("offset removed", Math.abs(sum / 3410) < 300);
        assertTrue("tone kept", max > 6000 && max < 14000);
        // At 44100 / 1400 = 31.5 samples per period and two direction changes per period, about
        // 216 changes are expected. The bound allows 30% more, about 281.
        assertTrue("direction changes ~2 per period: " + steps, steps < 3410 / 31.5 * 2 * 1.3);
    }

    private static short[] adLog() {
        short[] v = new short[51];
        for (int i = 0; i < 51; i++)
            v[i] = (short) (i < 5 ? 40 : i <= 12 ? 40 + (i - 4) * 250 : 2040 * Math.exp(-(i - 12) / 20.0));
        return v;
    }

    @Test
    public void waveformClasses() {
        assertEquals(LibCommon.WAVEFORM_PASS, NativeAudio.passFail(adLog(), 51));
        // A 50-value log gives the length error where the 51-value base log passes.
        assertEquals(LibCommon.WAVEFORM_LENGTH_ERROR, NativeAudio.passFail(new short[50], 50));
        short[] v = adLog(); v[30] = -1;
        assertEquals(LibCommon.WAVEFORM_FAIL, NativeAudio.passFail(v, 51));
        v = new short[51]; for (int i = 0; i < 51; i++) v[i] = 10;
        assertEquals(LibCommon.WAVEFORM_NEAR_ZERO_CURRENT_ERROR, NativeAudio.passFail(v, 51));
        for (int i = 0; i < 51; i++) v[i] = (short) (1000 + i % 3);
        assertEquals(LibCommon.WAVEFORM_FLAT_SHAPE_ERROR, NativeAudio.passFail(v, 51));
        v = adLog(); v[2] = 1500;
        assertEquals(LibCommon.WAVEFORM_INCUBATION_ERROR, NativeAudio.passFail(v, 51));
        v = adLog(); v[12] = 31000;
        assertEquals(LibCommon.WAVEFORM_PEAK_VALUE_ERROR, NativeAudio.passFail(v, 51));
        // 2100 at index 40 exceeds the 2040 at index 12, moving the maximum late.
        v = adLog(); v[40] = 2100;
        assertEquals(LibCommon.WAVEFORM_PEAK_VALUE_POSITION_ERROR, NativeAudio.passFail(v, 51));
        // 600 at index 9 drops below the 1040 at index 8, between the ramp's start and the peak.
        v = adLog(); v[9] = 600;
        assertEquals(LibCommon.WAVEFORM_NEGATIVE_SLOPE_BETWEEN_INCUBATION_END_AND_PEAK_POSITION_ERROR, NativeAudio.passFail(v, 51));
        // 1500 at index 30 breaks the decay, where the base value is about 829.
        v = adLog(); v[30] = 1500;
        assertEquals(LibCommon.WAVEFORM_DIMINISHING_ERROR, NativeAudio.passFail(v, 51));
    }
}
