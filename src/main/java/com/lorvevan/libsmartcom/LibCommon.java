/*
 * Shared static state and helpers for a meter protocol and audio signal work. It holds protocol
 * command characters, ready-made command frames as hex text, second-order-section high-pass and
 * low-pass filters, peak scaling, short-to-byte packing, a 44-byte WAV header writer and text for
 * waveform result codes. While bUseNativeFilter is true, the filter and scaling methods hand their
 * work to NativeAudio; otherwise they run the Java code here. Filter state lives in arrays the
 * caller owns, and signalMutiply leaves its results in the static nAvgSignalDelta and
 * dMultipleConst fields.
 */
package com.lorvevan.libsmartcom;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class LibCommon {

    public static boolean bUsePowerSupply = false;

    // 멀티플 전역변수
    public static double dMultipleConst = 1.0;
    public static boolean igInsertStatus = false;


    public static boolean bDebugMode = false;
	public static boolean bDebugPCM = false;

	/**
	 * Read on every call of bwHpf, bwLpf and signalMutiply, so changing it switches all three
	 * between native and Java code at once.
	 */
	public static boolean bUseNativeFilter = true;
	public static int nHeadsetStat = 0;
	public static int nLogCnt = 0;
	/**
	 * Set by signalMutiply to the peak-to-peak range divided by 14.
	 */
	public static int nAvgSignalDelta = 0;
	public static boolean bReqSuccess = false;
	public static boolean bNeedReqAck = false;
	
	// Protocol
    public static final char cSTX = '(';
    public static final char cETX = ')';
    
    // 요청 Command 정의 (from Analyzer)
    public static final char cCommandResponseAck = '!';
    public static final char cCommandResponseNak = '"';
    
    public static final char cCommandDisplayWaitStrip1 = 'A';
    public static final char cCommandDisplayWaitStrip2 = 'B';
    public static final char cCommandDisplayWaitBlood = 'C';
    public static final char cCommandDisplayMeasuring1 = 'D';
    public static final char cCommandDisplayMeasuring2 = 'E';
    public static final char cCommandDisplayMeasuring3 = 'F';
    public static final char cCommandDisplayMeasuring4 = 'G';
    public static final char cCommandDisplayMeasuring5 = 'H';
    public static final char cCommandDisplayError1 = 'I';
    public static final char cCommandDisplayError2 = 'J';
    public static final char cCommandDisplayError3 = 'K';
    public static final char cCommandDisplayError4H = 'M';
    public static final char cCommandDisplayError4L = 'L';
    public static final char cCommandDisplayError5 = 'N';
    public static final char cCommandDisplayError6 = 'O';
    public static final char cCommandDisplayConnected = '@';
    
    public static final char cCommandRequestSerial = 'a';
    public static final char cCommandRequestQCStep = 'b';
    public static final char cCommandRequestFWVersion = 'c';
    public static final char cCommandRequestLotInfo = 'd';
    public static final char cCommandRequestCodeNo = 'e';
    public static final char cCommandRequestTemperature = 'f';
    public static final char cCommandRequestADValue = 'g';
    public static final char cCommandRequestBatteryVoltage = 'h';
    public static final char cCommandRequestPCBVersion = 'i';    

    public static final char cCommandRequestMeasureResult = 'j';
    public static final char cCommandRequestMeasureUnit = 'k';
    public static final char cCommandRequestQCFinalize = 'l';
    public static final char cCommandRequestMeterInfo = 'm';
    
    public static final char cCommandRequestLogData = (char)0xf0;
    
    // Meter Status Information
    public static final char METER_PLUGED = 1;
    public static final char METER_PLUGED_ON = 2;
    public static final char METER_UNPLUGED = 0;

    // Meter Type
    public static final char METER_TYPE_NONE = 0;
    public static final char METER_TYPE_SMART = 999;
    public static final char METER_TYPE_EFM = 200;
    public static final char METER_TYPE_MSP = 100;

    // Meter Type Information
    public static final char METER_USE_NONE = 0;
    public static final char METER_USE_VPD = 'i';
    public static final char METER_USE_GMATE = 'h';
    public static final char METER_USE_PET = 'k';

    // Serial vender type
    public static final char VENDER_TYPE_VPD = 'i';
    public static final char VENDER_TYPE_GMATE = 'h';
    public static final char VENDER_TYPE_PET = 'k';
    public static final char VENDER_TYPE_GENSUCARE = 'j';

    // Pet Type
    public static final char PET_TYPE_NONE = 0;
    public static final char PET_TYPE_DOG = 100;
    public static final char PET_TYPE_CAT = 200;

    // Data source
    public static final char DATA_FROM_METER = 100;
    public static final char DATA_FROM_APP = 200;


    // QC Status
    public static final String sQCStatusFWProgramed = "0";
    public static final String sQCStatusCurrentChecked = "1";
    public static final String sQCStatusRStripChecked = "2";
    public static final String sQCStatusFinalized = "3";
	
	// 요청 Command 정의 (from Analyzer)
    public static final String sCommandResponseAck = "28 21 34 43 29";	// !
    public static final String sCommandResponseNak = "28 22 04 20 29";	// "
    
    /**
     * Each frame is space-separated two-digit hex, the form getBytesArrayFromString turns into
     * bytes.
     */
    public static final String sCommandDisplayWaitStrip1 = "28 41 58 e5 29";
	public static final String sCommandDisplayWaitStrip2 = "28 42 68 86 29";
	public static final String sCommandDisplayWaitBlood = "28 43 78 a7 29";
	public static final String sCommandDisplayMeasuring1 = "28 44 08 40 29";
	public static final String sCommandDisplayMeasuring2 = "28 45 18 61 29";
	public static final String sCommandDisplayMeasuring3 = "28 46 28 02 29";
	public static final String sCommandDisplayMeasuring4 = "28 47 38 23 29";
	public static final String sCommandDisplayMeasuring5 = "28 48 c9 cc 29";
	public static final String sCommandDisplayError1 = "28 49 d9 ed 29";
	public static final String sCommandDisplayError2 = "28 4a e9 8e 29";
	public static final String sCommandDisplayError3 = "28 4b f9 af 29";
	public static final String sCommandDisplayError4 = "28 4c 89 48 29";
	public static final String sCommandDisplayError5 = "28 4d 99 69 29";
	public static final String sCommandDisplayError6 = "28 4e a9 0a 29";
	public static final String sCommandDisplayConnected = "28 40 48 c4 29";
	
	public static final String sCommandRequestSerial = "28 61 3f ff a7 29";
	public static final String sCommandRequestFWVersion = "28 63 3f 99 c5 29";
	public static final String sCommandRequestBatteryVoltage = "28 68 3f 45 3f 29";
	public static final String sCommandRequestTemperature = "28 66 3f 66 30 29";
	public static final String sCommandRequestADValue = "28 67 3f 55 01 29";
	public static final String sCommandRequestPCBVersion = "28 69 3f 76 0e 29";
	public static final String sCommandRequestMeasureUnit = "28 6b 3f 10 6c 29";
	public static final String sCommandRequestMeasureResult = "28 6a 3f 23 5d 29";
	
	public static final String sCommandRequestCodeNo = "28 65 3f 33 63 29";
	public static final String sCommandRequestLotInfo = "28 64 3f 00 52 29";
	public static final String sCommandRequestQCStep = "28 62 3f aa f4 29";
	public static final String sCommandRequestQCFinalize = "28 6c 3f 89 fb 29";
	public static final String sCommandRequestMeterInfo = "28 6d 3f ba ca 29";

    /**
     * Frames for QC steps 0 to 3, matching the sQCStatus values above.
     */
    public static final String sCommandQCStep0 = "28 62 30 5B 1B 29";
    public static final String sCommandQCStep1 = "28 62 31 4B 3A 29";
    public static final String sCommandQCStep2 = "28 62 32 7B 59 29";
    public static final String sCommandQCStep3 = "28 62 33 6B 78 29";

	public static String sSerialNumber;
	/** 미터의 QC 펌웨어의 버전 */
	public static String sFwverResult;
	
	/**
	 * Butterworth-style high-pass as a set of halforder second-order sections, and size is the
	 * number of samples processed. w, w1 and w2 must hold at least halforder entries. They are
	 * updated in place, so filter state carries over between calls.
	 */
	static public short[] bwHpf( short[] aSrcSig, short[] aDestSig, int size, int samplerate, int fc, int halforder, double[] w, double[] w1, double[] w2 )
	{
		// With the native path, the rest of this method is skipped and the same state arrays are
		// passed on.
		if(bUseNativeFilter)
			return NativeAudio.highpass(aSrcSig, aDestSig, size, samplerate, fc, halforder, w, w1, w2);
		
		// Bilinear prewarp of the cutoff. For example, fc 2000 and samplerate 8000 give a =
		// tan(pi/4) = 1.
		double a = Math.tan(Math.PI * fc/samplerate);
		double a2 = a * a;
		double r;
		double s;
		double[] A = new double[halforder];
		double[] d1 = new double[halforder];
		double[] d2 = new double[halforder];
		
		// Each section i uses pole angle (2i+1)pi/(4*halforder). With a = 1 and halforder 1: r =
		// sin(pi/4) = 0.7071, s = 3.414, A = 0.2929, d1 = 0 and d2 = -0.586/3.414 = -0.1716.
		for(int i = 0 ; i < halforder ; i++) {
            r = Math.sin( Math.PI * (2.0 * i + 1.0) / (4.0 * halforder));
            s = a2 + 2.0 * a * r + 1.0;
            A[i] = 1.0 / s;
            d1[i] = 2.0 * (1.0 - a2) / s;
            d2[i] = -(a2 - 2.0 * a * r + 1.0) / s;
        }

		// every section is fed with the source sample; the last section's output is kept
		for (int j = 0; j < size; j++) {
            for (int i = 0; i < halforder; i++) {
                // Direct-form II: w is the new state and w1, w2 the two previous ones; they shift
                // at the end of each step, so the next call goes on from here.
                w[i] = d1[i] * w1[i] + d2[i] * w2[i] + aSrcSig[j];
                // The cast wraps values outside the short range instead of clamping them, e.g.
                // 40000.0 becomes -25536.
                aDestSig[j] = (short)(A[i] * (w[i] - 2.0 * w1[i] + w2[i]));
                w2[i] = w1[i];
                w1[i] = w[i];
            }
        }
		return aDestSig;
	}

	/**
	 * Low-pass partner of bwHpf with the same state rules. bFlush zeroes w, w1 and w2 before
	 * filtering, and only the Java path uses it.
	 */
	static public short[] bwLpf( short[] aSrcSig, short[] aDestSig, int size, int samplerate, int bass_fc, int halforder, double[] w, double[] w1, double[] w2, boolean bFlush )
	{
		if(bUseNativeFilter)
			return NativeAudio.lowpass(aSrcSig, aDestSig, size, samplerate, bass_fc, halforder, w, w1, w2);
		
		int sz = halforder;
	    double a = Math.tan(Math.PI * bass_fc / samplerate);
	    double a2 = a * a;
	    double r;

	    double[] A = new double[sz];
	    double[] d1 = new double[sz];
	    double[] d2 = new double[sz];

	    // Flushing drops the history of earlier calls, so the output starts as if the input before
	    // it were silence.
	    if( bFlush == true )
	    {
	    	for(int i = 0 ; i < sz ; i++) {
		        w[i] = 0.0;
		        w1[i] = 0.0;
		        w2[i] = 0.0;
		    }
	    }
	    
	    double s;
	    for(int i = 0 ; i < sz ; i++) {
	        r = Math.sin( Math.PI * (2.0 * i + 1.0) / (4.0 * sz));
	        s = a2 + 2.0 * a * r + 1.0;
	        // Here the numerator gain is a2/s instead of 1/s. With a = 1 and halforder 1 it is
	        // also 0.2929.
	        A[i] = a2 / s;
	        d1[i] = 2.0 * (1.0 - a2) / s;
	        d2[i] = -(a2 - 2.0 * a * r + 1.0) / s;
	    }

	    // every section is fed with the source sample; the last section's output is kept
	    for (int j = 0; j < size; j++) {
	        for (int i = 0; i < sz; i++) {
	            w[i] = d1[i] * w1[i] + d2[i] * w2[i] + aSrcSig[j];
	            // The numerator taps are 1, +2, +1, against 1, -2, +1 in the high-pass.
	            aDestSig[j] = (short)(A[i] * (w[i] + 2.0 * w1[i] + w2[i]));
	            w2[i] = w1[i];
	            w1[i] = w[i];
	        }
	    }
	    return aDestSig;
	}
	
	// hex String -> unsigned char
	static public byte[] getBytesArrayFromString( String pData) 
	{
		// Tokens are split on single spaces; only those of trimmed length 2 become bytes, so
		// double spaces or odd tokens are skipped.
		String[] data = pData.split(" ");
		// The result is always 256 bytes: parsed bytes first, zeros after. The caller must know
		// the real length, and more than 256 tokens overrun the array.
		byte[] cByteData = new byte[256];
		int nCnt = 0;
		
		for(int i = 0 ; i < data.length ; i++)
		{
			String sTemp = data[i];
			
			if( sTemp.trim().length() == 2)
			{
				// High digit shifted by 4 plus low digit, e.g. "0A FF" gives 0x0A then (byte)0xFF.
				cByteData[nCnt++] = (byte)((Character.digit(sTemp.charAt(0), 16) << 4) + Character.digit(sTemp.charAt(1), 16));
			}
		}
		return cByteData;
	}
	
	static public byte[] ShortToByte(short[] pShort, int nLen)
	{
		// ByteBuffer is big-endian by default, so 0x1234 becomes 0x12, 0x34. nLen must not exceed
		// pShort.length.
		ByteBuffer buf = ByteBuffer.allocate(nLen*2);       

		int i = 0;
		while (i != nLen)
		{
		    buf.putShort(pShort[i]);
		    i++;
		}

		return buf.array();
	}

	// scales the signal so that its largest magnitude maps to MaxValue of full scale
	static public short[] signalMutiply( short[] aSrcSig, short[] aDestSig, int size, double MaxValue )
	{
		// The native path gets the current static values and writes the new ones back through
		// NativeAudio.signalMultiply.
		if(bUseNativeFilter)
			return NativeAudio.signalMultiply(aSrcSig, aDestSig, size, MaxValue);
		
		double dValue = 0.0;
		double dMultipleValue = 32767.0 * MaxValue;
		// Start values are the opposite extremes, so the first sample sets both.
		int min = 32767;
		int max = -32768;
		int nSignalDelta=0;
		
		for (int i = 0; i < size; i++) {
			if(aSrcSig[i] < min){
				min = aSrcSig[i];
			}
			if(aSrcSig[i] > max){
				max = aSrcSig[i];
			}
		}		
		nSignalDelta = Math.abs(max -min);
		// For example, samples from -1000 to 500 give a delta of 1500 and an average of 1500/14 =
		// 107.
		nAvgSignalDelta = nSignalDelta/14;
		
		// Scales by the larger magnitude. With max 500, min -1000 and MaxValue 0.5, the factor is
		// 16383.5/1000 = 16.3835, and -1000 maps to -16383.
		if(Math.abs(max) > Math.abs(min))
			dMultipleConst = dMultipleValue / Math.abs(max);
		else
			dMultipleConst = dMultipleValue / Math.abs(min);

		for (int i = 0; i < size; i++) {
			dValue = aSrcSig[i] * dMultipleConst;
			// The cast truncates toward zero, e.g. -16383.5 becomes -16383.
			aDestSig[i] = (short) (dValue);
		}
		return aDestSig;
	}


	/**
	 * Writes a 44-byte PCM header with 16 bits per sample. The caller supplies the sizes:
	 * totalDataLen is the data size plus 36, and byteRate is sampleRate*channels*2, e.g. 88200 for
	 * 44100 Hz mono.
	 */
	public static void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {

		byte[] header = new byte[44];

		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Multi-byte fields are little-endian, e.g. sample rate 44100 (0xAC44) is written as 0x44,
		// 0xAC, 0x00, 0x00.
		header[4] = (byte) (totalDataLen & 0xff);			//file-size (equals file-size - 8)
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1
		header[21] = 0;
		// Only the low byte of channels is stored; byte 23 is always 0.
		header[22] = (byte) channels;
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 0xff);		// sample rate
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		
		// Each field is written exactly as passed, so it is never checked against sample rate and
		// channels.
		header[28] = (byte) (byteRate & 0xff);				// Byte Rate (BlockAlign x sample rate)
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		header[32] = (byte) (channels * 16 / 8); 			// Block Align (Numchannels x BitsPerSample/8)
		header[33] = 0; 									
		header[34] = 16; 									// bits per sample
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);			// Size of Data
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

		out.write(header, 0, 44);

	}
	
	/**
	 * Any code outside WAVEFORM_PASS to WAVEFORM_FLAT_SHAPE_ERROR gives an empty string.
	 */
	static public String getLogDataPassFailResString(int nResult)
	{
		String sPassRes = "";
		
		switch(nResult)
		{
			case WAVEFORM_PASS:
				sPassRes = "PASS";
				break;
			case WAVEFORM_FAIL:
				sPassRes = "FAIL";
				break;
			case WAVEFORM_LENGTH_ERROR:
				sPassRes = "LENGTH_ERROR";
				break;
			case WAVEFORM_INCUBATION_ERROR:
				sPassRes = "INCUBATION_ERROR";
				break;
			case WAVEFORM_PEAK_VALUE_ERROR:
				sPassRes = "PEAK_VALUE_ERROR";
				break;
			case WAVEFORM_PEAK_VALUE_POSITION_ERROR:
				sPassRes = "PEAK_VALUE_POSITION_ERROR";
				break;
			case WAVEFORM_NEGATIVE_SLOPE_BETWEEN_INCUBATION_END_AND_PEAK_POSITION_ERROR:
				sPassRes = "NEGATIVE_SLOPE_BETWEEN_INCUBATION_END_AND_PEAK_POSITION_ERROR";
				break;
			case WAVEFORM_DIMINISHING_ERROR:
				sPassRes = "DIMINISHING_ERROR";
				break;
			case WAVEFORM_NEAR_ZERO_CURRENT_ERROR:
				sPassRes = "NEAR_ZERO_CURRENT_ERROR";
				break;
			case WAVEFORM_FLAT_SHAPE_ERROR:
				sPassRes = "FLAT_SHAPE_ERROR";
				break;
			default:
				sPassRes = "";
				break;
		}		
		return sPassRes;
	}
	
	
	/**
	 * Result codes 0 to 9, turned into text by getLogDataPassFailResString.
	 */
	static final public int WAVEFORM_PASS = 0;
	static final public int WAVEFORM_FAIL = 1;
	static final public int WAVEFORM_LENGTH_ERROR = 2;
	static final public int WAVEFORM_INCUBATION_ERROR = 3;
	static final public int WAVEFORM_PEAK_VALUE_ERROR = 4;
	static final public int WAVEFORM_PEAK_VALUE_POSITION_ERROR = 5;
	static final public int WAVEFORM_NEGATIVE_SLOPE_BETWEEN_INCUBATION_END_AND_PEAK_POSITION_ERROR = 6;
	static final public int WAVEFORM_DIMINISHING_ERROR = 7;
	static final public int WAVEFORM_NEAR_ZERO_CURRENT_ERROR = 8;
	static final public int WAVEFORM_FLAT_SHAPE_ERROR = 9;
}
