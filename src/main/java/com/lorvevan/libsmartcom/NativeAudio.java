/*
 * Java wrappers around a native library for the filter, scaling, waveform pass/fail and
 * filter-adjust routines. The high-pass, low-pass and scaling wrappers return the destination
 * array, so LibCommon can return their result directly. signalMultiply carries LibCommon's static
 * scaling fields into the native call and copies them back afterwards.
 */
package com.lorvevan.libsmartcom;

public class NativeAudio {
    static {
        // Runs on first use of the class; if the library can't be loaded, the class fails to
        // initialise and no method here can be called.
        System.loadLibrary("native-lib");
    }

    public NativeAudio() { }

    /**
     * LibCommon passes its sample count as order.
     */
    public static native void bwHighpassFilter( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int fc, int halforder, double[] w, double[] w1, double[] w2 );
    public static native void bwLowpassFilter( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2 );
    public static native int waveformPassFail(short[] aSrcSig, int order);


    public static short[] lowpass(short[] aSrcSig, short[] aDestSig, int order, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2)
    {
        bwLowpassFilter(aSrcSig, aDestSig, order, samplerate, bass_fc, halforder, w, w1, w2);
        return aDestSig;
    }

    public static short[] highpass(short[] aSrcSig, short[] aDestSig, int order, int samplerate, int fc, int halforder, double[] w, double[] w1, double[] w2)
    {
        bwHighpassFilter(aSrcSig, aDestSig, order, samplerate, fc, halforder, w, w1, w2);
        return aDestSig;
    }

    public static int passFail( short[] adLog, int nLength )
    {
        return  NativeAudio.waveformPassFail(adLog, nLength);
    }

    public static short[] signalMultiply(short[] aSrcSig, short[] aDestSig, int order, double MaxValue )
    {
        // The result is seeded with the current static values, so any field the native code leaves
        // unchanged keeps its earlier value once copied back.
        SignalMultiResult result = new SignalMultiResult();
        result.avgSignalDelta = LibCommon.nAvgSignalDelta;
        result.multipleConst = LibCommon.dMultipleConst;

        signalMutiplyNative(aSrcSig, aDestSig, order, MaxValue, result);

        LibCommon.nAvgSignalDelta = result.avgSignalDelta;
        LibCommon.dMultipleConst = result.multipleConst;

        return aDestSig;
    }
    
    public static double adjustFilter( short[] aSrcSig, short[] aDestSig, int sampleRate, int markFreq, int slowSampleCount, int signalThreshold, int fastSampleCount, int count, int filterStep, int bufferSize, double noiseRatio)
    {
    	return adjustFilterNative(aSrcSig, aDestSig, sampleRate, markFreq, slowSampleCount, signalThreshold, fastSampleCount, count, filterStep, bufferSize, noiseRatio);
    }
    
    public static native double adjustFilterNative( short[] aSrcSig, short[] aDestSig, int sampleRate, int markFreq, int slowSampleCount, int signalThreshold, int fastSampleCount, int count, int filterStep, int bufferSize, double noiseRatio);
    
    // the native library reads and writes these fields by name
    private static class SignalMultiResult {
        int avgSignalDelta;
        double multipleConst;
    }
    
    public static native void signalMutiplyNative(short[] aSrcSig, short[] aDestSig, int order, double MaxValue, SignalMultiResult result);
}
