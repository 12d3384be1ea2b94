package com.lorvevan.libsmartcom;

/**
 * The library loads on the first use of this class. If it is missing, UnsatisfiedLinkError is
 * thrown at that point.
 */
public class NativeAudio {
    static {
        System.loadLibrary("native-lib");
    }

    public NativeAudio() { }

    public static native void bwHighpassFilter( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int fc, int halforder, double[] w, double[] w1, double[] w2 );
    public static native void bwLowpassFilter( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2 );
    public static native int waveformPassFail(short[] aSrcSig, int order);


    public static short[] lowpass(short[] aSrcSig, short[] aDestSig, int order, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2)
    {
        bwLowpassFilter(aSrcSig, aDestSig, order, samplerate, bass_fc, halforder, w, w1, w2);
        return aDestSig;
    }

    /**
     * The parameter named bass_fc here is the high-pass cutoff and is passed on as fc.
     */
    public static short[] highpass(short[] aSrcSig, short[] aDestSig, int order, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2)
    {
        bwHighpassFilter(aSrcSig, aDestSig, order, samplerate, bass_fc, halforder, w, w1, w2);
        return aDestSig;
    }

    public static int passFail( short[] a2ndVol, int nLength )
    {
        return  NativeAudio.waveformPassFail(a2ndVol, nLength);
    }

    public static short[] signalMultiply(short[] aSrcSig, short[] aDestSig, int order, double MaxValue )
    {
        // Starting from the current globals and copying the result back makes this update
        // nAvgSignalDelta and dMultipleConst, just as the Java path in LibCommon does.
        SignalMultiResult result = new SignalMultiResult();
        result.a = LibCommon.nAvgSignalDelta;
        result.b = LibCommon.dMultipleConst;

        signalMutiplyNative(aSrcSig, aDestSig, order, MaxValue, result);

        LibCommon.nAvgSignalDelta = result.a;
        LibCommon.dMultipleConst = result.b;

        return aDestSig;
    }
    
    public static double adjustFilter( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int fc, int halforder, int bass_fc, int vbandwitdth, int bias, int bandpass, double MaxValue)
    {
    	return adjustFilterNative(aSrcSig, aDestSig, order, samplerate, fc, halforder, bass_fc, vbandwitdth, bias, bandpass, MaxValue);
    }
    
    public static native double adjustFilterNative( short[] aSrcSig, short[] aDestSig, int order, int samplerate, int fc, int halforder, int bass_fc, int vbandwitdth, int bias, int bandpass, double MaxValue);
    
    // the native library reads and writes these fields by name: a = average signal delta, b = multiple constant
    private static class SignalMultiResult {
        int a;
        double b;
    }
    
    public static native void signalMutiplyNative(short[] aSrcSig, short[] aDestSig, int order, double MaxValue, SignalMultiResult result);
}
