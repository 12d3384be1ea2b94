/*
 * Runs a two-way audio data link and two measurement formulas. Tone threads keep one or two stereo
 * tracks playing continuous tones. Outgoing bytes arrive as a Message on workHandler, are turned
 * into sample waveforms by encodeByte, played once on a static data track and reported to
 * callbackHandler with arg2 200. Recorded audio goes from the recorder thread through ringBuffer
 * to the parsing thread, where detectSignal cuts chunks, parseChunk splits them into rising and
 * falling runs and decodeBits turns run lengths into bytes reported with arg2 100. All state is
 * static and shared by these threads, and initialize allocates the buffers the rest of the code
 * depends on.
 */
package com.lorvevan.libsmartcom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class EfmModem {


    /**
     * Runs its own Looper and passes each message it gets on to targetHandler. A message with arg1
     * above 0 is copied field by field (arg1, arg2, obj), because the looper recycles the received
     * Message once handleMessage returns. Any other message is passed on as an empty message with
     * the same what. loopHandler stays null until run has executed, so a send made before then
     * finds no handler.
     */
    public static class LooperThread extends Thread {
        public Handler loopHandler;
        public Handler targetHandler;

        LooperThread (Handler _handler) {
            targetHandler = _handler;
        }

        @Override
        public void run() {
            // Looper.prepare must come before the Handler is built so that the Handler binds to
            // this thread's queue; Looper.loop then blocks and dispatches messages for the rest of
            // the thread's life.
            Looper.prepare();

            loopHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.arg1 > 0) {
                        Message lMsg = new Message();
                        lMsg.arg1 = msg.arg1;
                        lMsg.arg2 = msg.arg2;
                        lMsg.obj = msg.obj;
                        targetHandler.sendMessage(lMsg);
                    } else
                        targetHandler.sendEmptyMessage(msg.what);
                }
            };

            Looper.loop();
        }
    }

    static int pollIntervalMs = 10;

    static int pollCount;

    /**
     * Bytes decoded by decodeBits, appended at recvBufLen and handed to callbackHandler by
     * notifyRecvBuf, which then resets the length.
     */
    private static char[] recvBuf;

    private static int recvBufLen = 0;

    /**
     * Bytes that encodeByte encoded during one send; notifySendBuf reports them and then empties
     * the buffer.
     */
    private static char[] sendBuf;

    private static int sendBufLen = 0;

    /**
     * Holds the values 0 to 255 once doTestMacro starts; testMacroIdx is the next byte to send and
     * advances by testMacroChunk on each call.
     */
    private static char[] testMacroBuf;

    private static int testMacroIdx = 0;

    private static int testMacroChunk = 16;

    private static boolean testMacroActive = false;

    /**
     * Selects the tone buffers (true) or playBuffer (false) for pushAudio's write step; it is
     * changed through setUsePower.
     */
    private static boolean usePower = true;
    /**
     * Samples already stored in the open chunk. queueChunk adds to it and resets it when a chunk
     * closes, and detectSignal resets it once it passes chunkSampleLimit.
     */
    private static int dataCnt = 0;

    /**
     * Playback rate. The tone period in samples is sampleRate / freqOfTone, as used by toneSample
     * and initTones.
     */
    public static int sampleRate = 44100;

    public static int sampleSize = 4;

    private static int chunkSampleLimit = 0;

    /**
     * Sample count of the latest recorder read. The recorder thread writes it and the parsing
     * thread uses it as its batch size.
     */
    private static int readCount = 0;

    private static int deltaLowCount = 0;

    /**
     * Kept across buffers so that a chunk started in one buffer keeps growing in the next.
     */
    private static boolean startSignalDetected = false;

    private static boolean chunkPending = false;

    private static IndexedIntList pendingChunk;

    /**
     * Closed chunks waiting for parseDataChunks; both filled and drained on the parsing thread.
     */
    private static ObjectRingBuffer dataChunkQue;

    /**
     * Recorded samples passed from the recorder thread to the parsing thread; initialize sizes it
     * to 32 record buffers.
     */
    private static ShortRingBuffer ringBuffer;

    // Counted up by the recorder thread and down by the parsing thread.
    private static final AtomicInteger pendingReads = new AtomicInteger();

    /**
     * Receives results as Messages: arg2 is 100 for received bytes and 200 for sent bytes, arg1 is
     * the count and obj is a char array.
     */
    private static Handler callbackHandler;

    private static int spareCount;

    /**
     * Set by startThreads and cleared by stopRecording; the recorder and parsing loops both exit
     * once it turns false.
     */
    private static boolean running = false;

    private static int minBufferSize;

    private static Thread powerThreadMain;

    public static Thread powerThreadAux;

    private static Thread recorderThread;

    private static Thread recvParsingThread;

    private static LoudnessEnhancer loudnessEnhancerMain;

    private static LoudnessEnhancer loudnessEnhancerAux;

    public static LooperThread workerThread = null;

    private static AudioTrack dataAudioTrack;

    private static AudioRecord audioRecord;

    private static AudioTrack audioTrackMain;

    public static AudioTrack audioTrackAux;

    /**
     * Ends playLoop. pushAudio also checks it, so it stops pushes to either track.
     */
    static boolean quitMain = false;

    static boolean quitAux = false;

    /**
     * Smallest, largest and mean run span seen by parseChunk. The min and max carry over from
     * chunk to chunk, while avgDelta is the mean for the latest chunk.
     */
    public static double minDelta;

    public static double maxDelta = 0;

    public static double avgDelta = 0;



    /**
     * Write position in dataTrackBuffer while a send is being encoded; encodeByte advances it by
     * 440 per byte.
     */
    private static int sendIdx = 0;

    /**
     * Interleaved stereo buffers of 88200 shorts, one second at 44100 Hz. initTones fills them and
     * pushAudio writes one of them in full on each loop pass.
     */
    private static short[] playBuffer;

    private static short[] toneBuffer1;

    private static short[] toneBuffer2;

    private static short[] dataTrackBuffer;

    private static int recordBufferSize = 0;

    /**
     * Passed unchanged, with markFreq and the sample counts and noise ratio below, to the native
     * filter in recvParsingLoop.
     */
    private static int signalThreshold = 4000;

    private static int markFreq = 1400;

    private static int fastSampleCount = 4;

    private static int slowSampleCount = 4;

    private static double noiseRatio = 0.9;

    /**
     * The window, the two symbol-length bounds and the bit threshold are reset by initTones for
     * 44100 Hz and 16000 Hz recording; the values here are the 44100 Hz set.
     */
    private static int windowSize = 4;

    private static int minSymbolLen = 3;

    private static int maxSymbolLen = 4;

    private static double bitThreshold = 18;

    private static int recordSampleRate = 44100;

    private static long lastTimestamp = -1L;

    /**
     * A 22-sample waveform that encodeByte writes for start, stop and zero-bit symbols.
     */
    private static double[] preambleSamples = {
            -17679, -29770, -32452, -24876, -9438, 8983, 24565, 32383, 29965, 18076, 474,
            -17278, -29569, -32514, -25182, -9890, 8527, 24249, 32307, 30153, 18469, 947};

    /**
     * A 22-sample waveform that encodeByte writes for each one bit.
     */
    private static double[] bitOneSamples = {
            -29770, -24876, 8983, 32383, 18076, -17278, -32514, -9890, 24249, 30153, 947,
            -29362, -25482, 8069, 32225, 18858, -16467, -32618, -10789, 23602, 30511, 1893};

    /**
     * Encodes and plays one outgoing message. With arg1 100, obj is a string of space-separated
     * hex pairs; otherwise obj is a string and arg2 says how many of its leading characters to
     * send. It is built with the no-argument Handler constructor, so it runs on the looper of the
     * thread that initialises this class, not on workerThread, which only relays messages to it.
     */
    static Handler workHandler = new Handler() {
        public void handleMessage(Message msg) {
            short lData[] = new short[minBufferSize];
            char lAsciiVal[] = new char[256];
            char lDataBufCnt = 0;

            if (msg.arg1 == 100) {
                // hex bytes separated by spaces, e.g. "28 0a 29"
                String lAscii = (String) msg.obj;
                String lAsciiSplit[] = lAscii.split(" ");
                int lAsciiCnt = lAsciiSplit.length;
                // Rejects 256 or more tokens, so at most 255 bytes go on, which matches the size
                // of dataTrackBuffer. The check counts tokens before the ones that are not two
                // characters long are skipped.
                if (lAsciiCnt >= lAsciiVal.length) {
                    LogUtils.logError("LibComEFM", "Sending Data is too BIG over 256");
                    return;
                }

                for (String lAsciiSplitElem : lAsciiSplit) {
                    // Only two-character tokens are converted: "0a" gives (0 << 4) + 10 = 10,
                    // while a token such as "1" or "abc" is dropped.
                    if (lAsciiSplitElem.trim().length() == 2) {
                        char firstChar = lAsciiSplitElem.charAt(0);
                        char secondChar = lAsciiSplitElem.charAt(1);
                        lAsciiVal[lDataBufCnt] = (char) ((Character.digit(firstChar, 16) << 4) + Character.digit(secondChar, 16));
                        lDataBufCnt++;
                    }
                }
            } else {
                String lAscii = (String) msg.obj;
                LogUtils.logDebug("LibComEFM", "send ascii:" + lAscii);

                // Same 255-byte limit as the hex path; the first arg2 characters of obj are copied
                // unchanged.
                int lSendCnt = msg.arg2;
                if (lSendCnt >= lAsciiVal.length) {
                    LogUtils.logError("LibComEFM", "Sending Data is too BIG over 256");
                    return;
                }
                for (int i = 0; i < lSendCnt; i++) {
                    lAsciiVal[i] = lAscii.charAt(i);
                }
                lDataBufCnt = (char) lSendCnt;
            }

            // The first 440 shorts (220 stereo frames) are a lead-in that encodeByte never writes.
            // After that, each byte takes the 440 shorts encodeByte writes plus an 88-short gap,
            // 528 in all.
            sendIdx = 440;
            for (int i = 0; i < lDataBufCnt; i++) {
                encodeByte(lAsciiVal[i]);

                sendIdx = sendIdx + 88;
            }

            if (dataAudioTrack != null) {
                if (LibCommon.bDebugMode) {
                    LibCommon.nLogCnt = 1;

                    LogUtils.logDebug("LibComEFM", "LOG START >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>: " + System.currentTimeMillis());
                }
                // Matches the layout above: 3 bytes give 440 + 528 * 3 = 2024 shorts.
                int aSendSize = 440 + (88 * 6 * lDataBufCnt);

                try {
                    // A write count other than aSendSize is only logged, and playback is restarted
                    // anyway.
                    int aRet = dataAudioTrack.write(dataTrackBuffer, 0, aSendSize);
                    if (aRet != aSendSize) {
                        LogUtils.logError("LibComEFM", "############# dataAudioTrack write Error !!!!!: aRet:" + aRet + " aSendSize:" + aSendSize);
                    }

                    // The static track has to be rewound and played again for each send;
                    // restartTrack does both.
                    restartTrack();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reports what encodeByte collected in sendBuf and empties it; this runs whether
                // or not the write above succeeded.
                notifySendBuf();
            } else {
                // Without a data track the encoded samples are not played, and the thread only
                // pauses for 100 ms.
                LogUtils.sleepMillis(100);
            }

        }
    };

    /**
     * Returns one sample of a unit sine whose period is sampleRate / freqOfTone samples, with i as
     * the position in the buffer. The odd-harmonic terms all have weight 0.0, so the result equals
     * sin(rad) and stays between -1 and 1. initTones scales it by Short.MAX_VALUE and ratioPower.
     */
    public static double toneSample(int i) {
        double rad = (2.0 * Math.PI * i) / (sampleRate / DetectionConfig.freqOfTone);
        double lSample = 1.0 * Math.sin(rad);
        lSample += 0.0 * Math.sin(3.0 * rad);
        lSample += 0.0 * Math.sin(5.0 * rad);
        lSample += 0.0 * Math.sin(7.0 * rad);

        return lSample;
    }

    /**
     * Example: dog (100), measure 140, 24 degrees gives (140 - 30) / 5.5 = 20. At 14 degrees the
     * coefficient is 1 + 1.5 * 10 / 100 = 1.15, giving 23.
     */
    public static int calcGlucose(double _temperature, int _measureVal, int _petType) {
        int aGlucoseResult = 0;

        double aSlopeVal = 0.0;
        double aInterceptVal = 0.0;

        // A cat reading uses (measure - 95) / 5.6, so a cat measuring 151 at 24 degrees gives 56 /
        // 5.6 = 10. The literal 5.6f is a float that is widened to double.
        if (_petType == LibCommon.PET_TYPE_DOG) {
            aSlopeVal = 5.5;
            aInterceptVal = 30;
        } else if (_petType == LibCommon.PET_TYPE_CAT) {
            aSlopeVal = 5.6f;
            aInterceptVal = 95;
        }

        double aCalcGlucose = (_measureVal - aInterceptVal) / aSlopeVal;

        // The coefficient rises by 1.5 percent for each degree below 24 and falls by the same
        // amount above it: at 30 degrees it is 1 - 0.09 = 0.91.
        double aTempCoef = 1.0 + 1.5 * (24 - _temperature) / 100.0;
        double aCalcGlucoseTemp = aCalcGlucose * aTempCoef;
        // The cast truncates toward zero, so 20 * 0.91 = 18.2 becomes 18.
        aGlucoseResult = (int) aCalcGlucoseTemp;

        LogUtils.logDebug("LibComEFM", "aCalcGlucose:" + aCalcGlucose + " aSlopeVal:" + aSlopeVal + " aInterceptVal:" + aInterceptVal + " aTempCoef:" + aTempCoef + " aCalcGlucoseTemp:" + aCalcGlucoseTemp + "" +
                " glucoseResult:" + aGlucoseResult + " a_Temperature:" + _temperature);

        return aGlucoseResult;
    }

    /**
     * Per-code scale, used with the offset of the same position in valueOffsetTable.
     * calcGlucoseTable picks both by table code minus MEASURE_TABLE_CODE_OFFSET; each table has 32
     * entries.
     */
    private static double[] valueScaleTable = {
            6.3, 5.1, 5.1, 5.3, 5.1, 5.3, 5.3, 6.3,
            6.9, 5.5, 5.5, 5.7, 5.5, 5.7, 5.7, 6.3,
            6.9, 6.7, 6.7, 5.9, 6.7, 5.9, 5.9, 6.3,
            6.9, 6.5, 6.5, 6.1, 6.5, 6.1, 6.1, 6.3
    };

    private static double[] valueOffsetTable = {
            40, 20, 40, 20, 60, 40, 60, 40,
            20, 20, 40, 20, 60, 40, 60, 20,
            40, 20, 40, 20, 60, 40, 60, 60,
            60, 20, 40, 20, 60, 40, 60, 40
    };

    /**
     * Returns the first index at or after aBegin whose segment is accepted and has signalType
     * aSignalType. Returns -1 when aBegin is out of range or no such segment follows. Searches that
     * start at an index plus 1 can only return 1 or more, so the callers' "> 0" tests mean the
     * same as ">= 0".
     */
    private static int findIndexOf(int aBegin, int aSignalType, ArrayList<ParsedSegment> DataArray) {
        if (aBegin < 0 || aBegin >= DataArray.size()) {
            return -1;
        }

        ParsedSegment aPD = DataArray.get(aBegin);
        if (aPD.accepted && aPD.signalType == aSignalType) {
            return aBegin;
        }
        // The first test on each pass looks at a segment that the test before it has already
        // rejected, so control always takes the else branch. That branch steps forward one index
        // and returns on a match or at the end of the list.
        while (true) {
            if (aPD.accepted && aPD.signalType == aSignalType) {
                return -1;
            } else {
                aBegin++;
                if (aBegin >= DataArray.size()) {
                    return -1;
                }
                aPD = DataArray.get(aBegin);
                if (aPD.accepted && aPD.signalType == aSignalType) {
                    return aBegin;
                }
            }
        }
    }

    /**
     * Copies the decoded bytes out of recvBuf before clearRecv resets its length, so the callback
     * keeps its own array while the next chunk overwrites recvBuf. decodeBits calls this after
     * every chunk, so when nothing was decoded a message with arg1 0 and an empty array is still
     * sent.
     */
    private static void notifyRecvBuf() {
        char[] aRecvBuf = new char[recvBufLen];
        for (int i = 0; i < recvBufLen; i++) {
            aRecvBuf[i] = recvBuf[i];
        }

        if (LibCommon.bDebugMode) {
            StringBuffer aStrBuf = new StringBuffer();
            for (int i = 0; i < recvBufLen; i++) {
                aStrBuf.append(" 0x" + Integer.toHexString(aRecvBuf[i]));
            }
            LogUtils.logDebug("LibComEFM", "################## notifyRecvBuf: " + aStrBuf.toString());
        }

        if (callbackHandler != null) {
            Message lMessage = new Message();
            lMessage.arg1 = recvBufLen;
            lMessage.arg2 = 100;
            lMessage.obj = aRecvBuf;
            callbackHandler.sendMessage(lMessage);
        }

        clearRecv();

        // In test-macro mode each reported chunk, even an empty one, triggers the next 16-byte
        // block.
        if (testMacroActive)
            doTestMacro();
    }

    /**
     * When sendBuf holds bytes, sends a copy to callbackHandler with arg2 200. It always clears
     * the length, even when it is 0.
     */
    private static void notifySendBuf() {
        if (sendBufLen > 0) {
            char[] aSendBuf = new char[sendBufLen];
            String aASCII = "";
            for (int i = 0; i < sendBufLen; i++) {
                aSendBuf[i] = sendBuf[i];

                if (LibCommon.bDebugMode) {
                    if (i > 0) {
                        aASCII = aASCII + " ";
                    }
                    aASCII = aASCII + String.format("%c", (int) aSendBuf[i]);
                }
            }

            if (LibCommon.bDebugMode) {
                LogUtils.logDebug("LibComEFM", "################################# notifySendBuf!: nSendIdx:" + sendBufLen + " aASCII:" + aASCII);
            }

            if (callbackHandler != null) {
                Message lMessage = new Message();
                lMessage.arg1 = sendBufLen;
                lMessage.arg2 = 200;
                lMessage.obj = aSendBuf;
                callbackHandler.sendMessage(lMessage);
            }
        }

        clearSend();
    }

    /**
     * Streaming stereo track at sampleRate. The buffer size is in bytes, so 88200 holds 22050
     * frames (half a second at 44100 Hz) and 44100 holds a quarter second.
     */
    private static AudioTrack createPlaybackTrack() {
        if (DetectionConfig.dBufferEnabled) {
            return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate
                    , AudioFormat.CHANNEL_OUT_STEREO
                    , AudioFormat.ENCODING_PCM_16BIT, 88200, AudioTrack.MODE_STREAM);
        } else {
            return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate
                    , AudioFormat.CHANNEL_OUT_STEREO
                    , AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
        }
    }




    /**
     * Recorder thread body. It copies each successful read into ringBuffer, publishes the read
     * size in readCount and signals the parsing thread through pendingReads.
     */
    private static void recordLoop() {
        short[] lBuffer = new short[recordBufferSize];

        while (running) {
            // Idles until startRecording supplies an initialized recorder, so startThreads may run
            // before recording starts.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LogUtils.sleepMillis(100);
                continue;
            }
            int lRead = audioRecord.read(lBuffer, 0, recordBufferSize);
            // Failed reads (negative error codes) are skipped and leave readCount as it was.
            if (lRead >= 0) {
                readCount = lRead;
                // Each read resets the chunk length limit, so the limit follows the latest read
                // size rather than a fixed count.
                chunkSampleLimit = readCount * 10;

                for (int i = 0; i < readCount; i++) {
                    ringBuffer.offer(lBuffer[i]);
                }
                // Adds one count per read, even for a read of 0 samples; the parsing thread takes
                // one off for each batch it drains.
                pendingReads.incrementAndGet();

            }
        }
        // The AudioRecord is released here, on the recorder thread after the loop ends, and not in
        // stopRecording.
        audioRecord.release();
        audioRecord = null;

        LogUtils.logDebug("LibComEFM", "!!!!!!!!!!!!!!!!!!!!! recordingThread END !!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Parsing thread body. Every 10 ms, if a read is pending, it drains a batch from ringBuffer,
     * runs detectSignal on raw or natively filtered samples, and decodes any chunks that closed.
     */
    private static void recvParsingLoop() {
        short[] lSamples = new short[recordBufferSize];
        short[] lFiltered = new short[recordBufferSize];

        while (running) {
            LogUtils.sleepMillis(10);

            if (pendingReads.get() == 0)
                continue;

            int lReadCnt = 0;
            // Drains at most readCount samples, the size of the latest read, so one batch roughly
            // matches one recorder read. Samples left over stay in ringBuffer for the next pass.
            while (!ringBuffer.isEmpty()) {
                lSamples[lReadCnt] = ringBuffer.poll();

                lReadCnt++;
                if (lReadCnt > readCount - 1)
                    break;
            }

            if (lReadCnt > 0) {
                pendingReads.decrementAndGet();

                // Threshold for unfiltered audio, half again the configured start minimum: a
                // minimum of 2000 gives 3000.
                double aUnfilteredThreshold = DetectionConfig.startSignalAmtMin * 1.5;

                int result = 0;
                if (DetectionConfig.filterStep > 0) {
                    // the native filter writes into lFiltered and returns the detection threshold
                    result = detectSignal(lFiltered, lReadCnt, NativeAudio.adjustFilter(lSamples, lFiltered, recordSampleRate,
                            markFreq, slowSampleCount, signalThreshold,
                            fastSampleCount, lReadCnt, DetectionConfig.filterStep, recordBufferSize, noiseRatio));
                } else {
                    result = detectSignal(lSamples, lReadCnt, aUnfilteredThreshold);
                }

                // Only a result of 1 means a chunk closed and was queued. A result of 0 (chunk
                // still open) or -1 leaves the queue untouched.
                if (result > 0) {
                    parseDataChunks();
                }
            }
        }

        LogUtils.logDebug("LibComEFM", "!!!!!!!!!!!!!!!!!!!!! recvParsingThread END !!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Decodes every closed chunk in dataChunkQue: parseChunk splits each into runs and decodeBits
     * turns them into bytes and reports them. An index of 0 marks a chunk as not yet decoded, and
     * it is set to 1 afterwards.
     */
    private static void parseDataChunks() {
        while (!dataChunkQue.isEmpty()) {
            IndexedIntList lDataChunk = dataChunkQue.poll();
            if (lDataChunk.index == 0) {
                ArrayList<ParsedSegment> aData = new ArrayList<>();

                parseChunk(lDataChunk, aData);

                decodeBits(aData);

                lDataChunk.index = 1;
            }
        }
    }


    /**
     * Replays the static data track from its start. reloadStaticData needs a stopped track, so a
     * playing or paused track is stopped first; in any other play state the method returns without
     * replaying.
     */
    private static void restartTrack() {
        switch (dataAudioTrack.getPlayState()) {
            case AudioTrack.PLAYSTATE_PAUSED:
            case AudioTrack.PLAYSTATE_PLAYING: {
                dataAudioTrack.stop();
                break;
            }
            case AudioTrack.PLAYSTATE_STOPPED: {
                break;
            }
            default:
                return;
        }

        dataAudioTrack.reloadStaticData();
        dataAudioTrack.play();
    }

    /**
     * Packs pvalueCnt flags MSB first, and any value above 0 counts as 1: {0,1,0,0,0,0,0,1} gives
     * 0x41.
     */
    private static char packBits(int[] pValue, int pvalueCnt) {
        char aRetVal = 0x00;
        int aShiftCnt = pvalueCnt - 1;
        for (int a = 0; a < pvalueCnt; a++) {
            if (pValue[a] > 0) {
                aRetVal |= 1 << aShiftCnt;
            }
            aShiftCnt--;
        }

        return aRetVal;
    }

    private static void appendRecv(char ch) {
        recvBuf[recvBufLen++] = ch;
    }

    /**
     * Creates and starts a mono 16-bit recorder at recordSampleRate with a buffer of
     * recordBufferSize bytes. A failure is only logged, and recordLoop keeps idling while
     * audioRecord is null or not initialized.
     */
    public static void startRecording(int audioSource) {
        try {
            audioRecord = new AudioRecord(audioSource
                    , recordSampleRate, AudioFormat.CHANNEL_IN_MONO
                    , AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);

            audioRecord.startRecording();
            LogUtils.logDebug("LibComEFM", "##########################    checkRecording recorder.startRecording();" + audioSource);
        } catch (Exception e) {
            LogUtils.logError("LibComEFM", "################### checkRecording error ###################");
            e.printStackTrace();
        }
    }

    /**
     * Sets audio routing back to normal mode, with the microphone unmuted and speakerphone and
     * Bluetooth SCO off. It then sets the music stream, which every track here uses, to its
     * maximum volume and shows the volume UI.
     */
    private static void resetAudio(Context _context) {
        AudioManager aAudioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        aAudioManager.setMicrophoneMute(false);
        aAudioManager.setSpeakerphoneOn(false);
        aAudioManager.setBluetoothScoOn(false);
        aAudioManager.setMode(AudioManager.MODE_NORMAL);

        int aMaxVolume = aAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LogUtils.logDebug("LibComEFM", "max volume:" + aMaxVolume);

        aAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, aMaxVolume, AudioManager.FLAG_SHOW_UI);



    }

    /**
     * Performs one step for a tone track. "volume" applies maximumPowerLevel (setVolume from API
     * 21, setStereoVolume before that), "write" queues a full buffer, and "play" starts the track
     * if it is stopped or paused. Any other mode does nothing.
     */
    private static void pushAudio(AudioTrack track, String pMode, int channel) {
        // quitMain is checked for both tracks, so once the main track is released the aux loop's
        // pushes also do nothing.
        if (quitMain)
            return;

        if (track == null)
            return;

        if (pMode.equals("volume")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                track.setVolume(DetectionConfig.maximumPowerLevel);
            } else {
                track.setStereoVolume(DetectionConfig.maximumPowerLevel, DetectionConfig.maximumPowerLevel);
            }
        } else if (pMode.equals("write")) {
            short[] playData = null;
            int length = 0;
            // With usePower each channel gets its own tone buffer; otherwise both channels play
            // the same playBuffer. Channels other than 100 and 200 are ignored.
            if (usePower) {
                if (channel == 100) {
                    playData = toneBuffer1;
                    length = toneBuffer1.length;
                } else if (channel == 200) {
                    playData = toneBuffer2;
                    length = toneBuffer2.length;
                } else {
                    return;
                }
            } else {
                if (channel == 100) {
                    playData = playBuffer;
                    length = playBuffer.length;
                } else if (channel == 200) {
                    playData = playBuffer;
                    length = playBuffer.length;
                } else {
                    return;
                }
            }
            // Writes all 88200 shorts, one second of stereo audio at 44100 Hz, on each loop pass.
            track.write(playData, 0, length);
        } else if (pMode.equals("play")) {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED || track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    LogUtils.logDebug("LibComEFM", "mQuit:" + quitMain);

                    track.play();
                }
            }

        }
    }

    /**
     * Turns a chunk's runs into bytes. A symbol is four accepted runs that alternate between the
     * two types, and the runs from the second to the third are summed and compared with
     * bitThreshold. A long symbol before any start marks the start; after it, short symbols are
     * one bits and long symbols are zero bits. Once 8 bits are held, the next long symbol packs
     * them into a byte. Bits still held when the chunk ends are dropped.
     */
    private static void decodeBits(ArrayList<ParsedSegment> pPD) {
        int aCurIdx = 0;

        int aBitBuffIdx = 0;
        int[] aValueBit = new int[8];

        boolean aStartFound = false;

        int aSignalType_01;
        int aSignalType_02;

        // If the first run is falling (type 1), the two types swap roles for the whole chunk. The
        // first segment is parseChunk's type-0 lead sample, so the first run is the second.
        if (pPD.size() > 1 && pPD.get(1).signalType == 1) {
            LogUtils.logDebug("LibComEFM", "###################### Inserver Mode Detected ######################");
            aSignalType_01 = 2;
            aSignalType_02 = 1;
        } else {
            aSignalType_01 = 1;
            aSignalType_02 = 2;
        }

        while (aCurIdx < pPD.size()) {
            int aIdx01 = findIndexOf(aCurIdx, aSignalType_02, pPD);
            if (aIdx01 >= 0) {
                int aIdx02 = findIndexOf(aIdx01 + 1, aSignalType_01, pPD);
                if (aIdx02 > 0) {
                    int aBitKind = 0;
                    int aIdx03 = findIndexOf(aIdx02 + 1, aSignalType_02, pPD);
                    if (aIdx03 > 0) {
                        int aIdx04 = findIndexOf(aIdx03 + 1, aSignalType_01, pPD);
                        if (aIdx04 > 0) {
                            // The sum covers the second and third runs and any rejected runs
                            // between them. At 44100 Hz with bitThreshold 18, runs of 11 and 11
                            // sum to 22 and count as long, while 6 and 5 sum to 11 and count as
                            // short.
                            int aSampleCntSum01 = sumSamples(aIdx02, aIdx03, pPD);

                            // 1: start bit / zero bit, 2: one bit, 0: nothing
                            if (aStartFound == false) {
                                if (aSampleCntSum01 > bitThreshold) {
                                    aBitKind = 1;
                                } else {
                                    aBitKind = 0;
                                }
                            } else {
                                if (aSampleCntSum01 <= bitThreshold) {
                                    aBitKind = 2;
                                } else {
                                    aBitKind = 1;
                                }
                            }

                            if (LibCommon.bDebugMode) {
                                LogUtils.logError("LibComEFM", "aIdx01:" + aIdx01 + " aIdx04:" + aIdx04 + " aSampleCntSum01:" + aSampleCntSum01 + " aBitKind:" + aBitKind);
                            }

                            // A complete symbol moves the scan past its fourth run; an incomplete
                            // one leaves aCurIdx for the single step at the end of the loop.
                            aCurIdx = aIdx04 + 1;
                        }
                    }

                    if (aBitKind == 1) {
                        if (aStartFound) {
                            // Inside a byte, a long symbol is a zero bit until 8 bits are held.
                            if (aBitBuffIdx < 8) {
                                aValueBit[aBitBuffIdx] = 0;
                                aBitBuffIdx++;
                                continue;
                            }

                            // With 8 bits held, the long symbol is the stop: it packs the bits,
                            // appends the byte and waits for a new start.
                            char aRecvChar = packBits(aValueBit, aValueBit.length);
                            appendRecv(aRecvChar);

                            aStartFound = false;
                            aBitBuffIdx = 0;
                            continue;
                        }

                        aBitBuffIdx = 0;
                        aStartFound = true;
                        continue;
                    }

                    if (aBitKind == 2) {
                        // A short symbol that arrives when 8 bits are already held is skipped.
                        if (aStartFound && aBitBuffIdx < 8) {
                            aValueBit[aBitBuffIdx] = 1;
                            aBitBuffIdx++;
                        }
                        continue;
                    }
                }
            }

            // Reached only when no bit was decoded. This advances one segment, on top of any move
            // past the fourth segment above.
            aCurIdx++;
        }

        notifyRecvBuf();
    }

    /**
     * Takes effect on the next write pass of each play loop.
     */
    public static void setUsePower(boolean _use) {
        LogUtils.logDebug("LibComEFM", "################################# setUsePower #################:" + _use);
        usePower = _use;
    }

    /**
     * Writes buffers to file only while nLogCnt is from 1 to 9. workHandler sets it to 1 at each
     * debug-mode send, so up to 9 buffers after a send are written, and logging then stops until
     * the next send.
     */
    private static void logSignal(short[] _buffer, int _readCount) {
        if (LibCommon.nLogCnt <= 0 || LibCommon.nLogCnt >= 10)
            return;

        if (LibCommon.nLogCnt > 10)
            LibCommon.nLogCnt = 0;

        long currentTimeMillis = System.currentTimeMillis();

        LogUtils.logDebug("LibComEFM", "~~~~~~~~~~~~ new FileLog().logToFileAsync: " + currentTimeMillis + " nLogCnt:" + LibCommon.nLogCnt + " dMultipleConst:" + LibCommon.dMultipleConst);

        FileLog fileLog = new FileLog();
        fileLog.dumpSamplesAsync(_buffer, _readCount, LibCommon.nLogCnt, currentTimeMillis);

        LibCommon.nLogCnt++;
    }

    /**
     * Adds samples start to end inclusive to the open chunk, or to a new one. With eos the chunk
     * is closed and queued for parseDataChunks; without it the chunk stays open in pendingChunk
     * for the next buffer. Returns false only when nothing was stored.
     */
    private static boolean queueChunk(short[] lArray, int start, int end, boolean eos, long timestamp) {
        // A chunk that both starts and ends in one buffer with 200 samples or fewer is taken as
        // noise: start 50 to end 249 is 200 samples and is dropped, while 50 to 250 is kept.
        if (eos && dataCnt == 0 && start >= 0 && (end - start + 1) <= 200) {
            LogUtils.logDebug("LibComEFM", "EEEEEEEEEEEEEE Copy size is too short! This may be noise!!!!!!!!!");
            return false;
        }

        IndexedIntList lIntArray = new IndexedIntList();
        // While chunkPending, the open chunk is held in pendingChunk, out of the queue, and
        // extended. It is queued once it closes, behind the chunks that closed before it.
        if (chunkPending) {
            lIntArray = pendingChunk;
            if (lIntArray == null) {
                LogUtils.logError("LibComEFM", "EEEEEEEEEEEEEE open chunk is missing!!!!!");
                return false;
            }
        }

        for (int i = start; i < end + 1; i++) {
            lIntArray.values.add((int) lArray[i]);
            dataCnt++;
        }

        if (eos) {
            dataChunkQue.offer(lIntArray);
            // An index of 0 tells parseDataChunks that the chunk is not yet decoded.
            lIntArray.index = 0;

            dataCnt = 0;
            chunkPending = false;
            return true;
        } else {
            pendingChunk = lIntArray;
            chunkPending = true;
            return true;
        }
    }

    /**
     * Looks up scale and offset by table code and applies the same temperature coefficient as
     * calcGlucose, centred on MEASURE_TABLE_TEMP_CENTER. Codes outside the range return 0, the
     * same value as a real result of 0. For example, the first code with a measure of 110 at the
     * centre temperature gives (110 - 40) / 6.3 = 11.1, truncated to 11.
     */
    public static int calcGlucoseTable(double _temperature, int _tableVal, int _measureVal) {
        int aGlucoseResult = 0;

        int aValIdx = 0;

        int aAdjValueMax = LibComSmart.MEASURE_TABLE_CODE_MAX;
        int aAdjValueMin = LibComSmart.MEASURE_TABLE_CODE_OFFSET;

        if (_tableVal >= aAdjValueMin && _tableVal <= aAdjValueMax) {
            aValIdx = _tableVal - aAdjValueMin;
        } else {
            return aGlucoseResult;
        }

        double aCalcGlucose = (_measureVal - valueOffsetTable[aValIdx]) / valueScaleTable[aValIdx];

        double aTempCoef = 1.0 + 1.5 * (LibComSmart.MEASURE_TABLE_TEMP_CENTER - _temperature) / 100.0;
        double aCalcGlucoseTemp = aCalcGlucose * aTempCoef;
        aGlucoseResult = (int) aCalcGlucoseTemp;

        LogUtils.logDebug("LibComEFM", "aCalcGlucose:" + aCalcGlucose + " aValIdx:" + aValIdx + " aTempCoef:" + aTempCoef + " aCalcGlucoseTemp:" + aCalcGlucoseTemp + "" +
                " glucoseResult:" + aGlucoseResult + " a_Temperature:" + _temperature);

        return aGlucoseResult;
    }

    /**
     * Sums pulseCnt over aIdxS to aIdxE inclusive. An index out of range gives 0, and so does
     * aIdxS past aIdxE, since the loop then never runs.
     */
    private static int sumSamples(int aIdxS, int aIdxE, ArrayList<ParsedSegment> pPD) {
        int aRetVal = 0;

        if (aIdxS < 0 || aIdxE < 0 || aIdxS >= pPD.size() || aIdxE >= pPD.size()) {
            return aRetVal;
        }

        for (int a = aIdxS; a <= aIdxE; a++) {
            aRetVal += pPD.get(a).pulseCnt;
        }

        return aRetVal;
    }

    /**
     * initialize must have allocated the tone buffers. Rates other than 44100 and 16000 keep the
     * previous settings.
     */
    public static void initTones() {
        // Takes the recording rate from config. This value picks the parsing parameters below and,
        // in initialize, the recorder buffer size.
        recordSampleRate = DetectionConfig.recSamplingRate;

        LogUtils.logError("LibComEFM", "initVars : RECORDER_SAMPLERATE:" + recordSampleRate);

        if (recordSampleRate == 44100) {
            windowSize = 4;
            minSymbolLen = 3;
            maxSymbolLen = 4;
            bitThreshold = 18;
        } else if (recordSampleRate == 16000) {
            windowSize = 2;
            minSymbolLen = 2;
            maxSymbolLen = 2;
            bitThreshold = 6;
        }

        // A positive highBitCntMax replaces the bit threshold chosen for the rate.
        if (DetectionConfig.highBitCntMax > 0) {
            bitThreshold = DetectionConfig.highBitCntMax;
        }

        // interleaved stereo: left channel silent, right channel carries the tone
        int lIdx = 0;
        // 44100 frames of two shorts each fill the 88200-short buffers, with even indexes for the
        // left channel and odd indexes for the right.
        for (int i = 0; i < 44100; i++) {
            playBuffer[lIdx] = 0x00;
            toneBuffer1[lIdx] = 0x00;
            toneBuffer2[lIdx] = 0x00;
            lIdx++;

            // playBuffer is scaled by ratioPower120, while the tone buffers are scaled by
            // ratioPower.
            playBuffer[lIdx] = (short) (DetectionConfig.ratioPower120 * Short.MAX_VALUE *
                    Math.sin(2 * Math.PI * i / (sampleRate / DetectionConfig.freqOfTone))
            );

            short lSample;
            if (DetectionConfig.useToneSample) {
                lSample = (short) (Short.MAX_VALUE
                        * DetectionConfig.ratioPower
                        * toneSample(i));
            } else {
                lSample = (short) (Short.MAX_VALUE
                        * DetectionConfig.ratioPower
                        * Math.sin(2 * Math.PI * i
                        / (sampleRate / DetectionConfig.freqOfTone)));
            }

            toneBuffer1[lIdx] = lSample;
            // Without powerEnabled the right channel of the aux buffer is not written here, so it
            // keeps what it held, which is zero right after initialize allocates it.
            if (DetectionConfig.powerEnabled) {
                toneBuffer2[lIdx] = lSample;
            }
            lIdx++;
        }
    }

    private static void clearRecv() {
        recvBufLen = 0;
    }

    private static void clearSend() {
        sendBufLen = 0;
    }

    public static void setHandler(Handler _callbackHandler) {
        callbackHandler = _callbackHandler;
    }

    /**
     * Restores filterStep from its backup; a positive filterStep makes recvParsingLoop use the
     * native filter.
     */
    public static void syncThreshold() {
        DetectionConfig.filterStep = DetectionConfig.filterStepBackup;
    }

    /**
     * Splits a chunk into runs of consecutive rises (type 2) or non-rises (type 1, where a zero
     * step counts as falling) and appends one ParsedSegment per finished run. The type before the
     * second sample is 0, so the first segment is always a type-0 run of length 1. The last run is
     * never emitted, because no direction change follows it. Returns the integer mean run length:
     * lengths 1, 4 and 4 give 9 / 3 = 3.
     */
    private static int parseChunk(IndexedIntList pIntArray, ArrayList<ParsedSegment> pPD) {
        ArrayList<Integer> aArrayDetail = new ArrayList<>();

        double aSum = 0;
        short aPrev = 0;
        int aCurIdx = 0;
        int aPulseCnt = 1;
        int aCellCntSum = 0;
        int aPrevSignalType = 0;
        int aSamplePosBegin = 0;
        int aSamplePosEnd = 0;
        boolean aHeaderCand = false;

        ArrayList<Integer> logarray = new ArrayList<>();

        for (Integer anInt : pIntArray.values) {
            if (aCurIdx == 0) {
                aPrev = (short) pIntArray.values.get(aCurIdx).intValue();
                aCurIdx++;
                continue;
            }

            short aCur = (short) pIntArray.values.get(aCurIdx).intValue();

            if (LibCommon.bDebugMode)
                logarray.add((int) aCur);

            int aDelta = aCur - aPrev;
            int aCurSampleType = aDelta > 0 ? 2 : 1;

            if (aCurIdx > 0) {
                if (aCurSampleType == aPrevSignalType) {
                    aPulseCnt++;
                }
                else {
                    aSamplePosEnd = aCurIdx - 1;

                    // A run is accepted with at least minSymbolLen steps, or at least maxSymbolLen
                    // right after a header jump. At 44100 Hz a 3-step run is accepted normally but
                    // not as the first accepted run after a jump.
                    boolean aHeadAcc = aPulseCnt >= minSymbolLen && (!aHeaderCand || aPulseCnt >= maxSymbolLen);
                    aCellCntSum += aPulseCnt;

                    int aDelta01;
                    if (aArrayDetail.size() > 0) {
                        // Run span: the distance between the first and last samples stored for the
                        // run.
                        aDelta01 = Math.abs(aArrayDetail.get(aArrayDetail.size() - 1) - aArrayDetail.get(0));
                    } else {
                        aDelta01 = 0;
                    }

                    aSum += aDelta01;

                    pPD.add(new ParsedSegment(aPrevSignalType, aPulseCnt, aHeadAcc, aHeaderCand, aSamplePosBegin, aSamplePosEnd, aDelta01, aArrayDetail));

                    if (aDelta01 < minDelta) {
                        minDelta = aDelta01;
                    }

                    if (aDelta01 > maxDelta) {
                        maxDelta = aDelta01;
                    }

                    // An accepted run ends the header state, so the stricter length applies only
                    // until one run passes.
                    if (aHeadAcc)
                        aHeaderCand = false;

                    aArrayDetail.clear();
                    // A step larger than nAvgSignalDelta at a direction change marks the next run
                    // as following a header jump.
                    if (aDelta > LibCommon.nAvgSignalDelta) {
                        aHeaderCand = true;
                        aSamplePosBegin = aCurIdx;
                        aPulseCnt = 1;
                    } else {
                        aSamplePosBegin = aCurIdx;
                        aPulseCnt = 1;
                    }
                }
            }

            aArrayDetail.add((int) aCur);
            aCurIdx++;
            aPrev = aCur;
            aPrevSignalType = aCurSampleType;
        }

        int aCellCntAvg;
        if (pPD.size() > 0) {
            aCellCntAvg = aCellCntSum / pPD.size();
            avgDelta = aSum / pPD.size();

        } else {
            aCellCntAvg = 0;
        }

        if (LibCommon.bDebugMode) {
            FileLog.writeLog("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
            StringBuffer aStrBuf = new StringBuffer();
            for (int a = 0; a < logarray.size(); a++) {
                aStrBuf.append(" " + logarray.get(a));
            }
            FileLog.writeLog(aStrBuf.append("\n").toString());
        }

        return aCellCntAvg;
    }

    /**
     * ampThreshold is the amplitude threshold. Returns -1 when no chunk closed, 0 when a chunk is still
     * open at the buffer end (its tail is queued as partial), and 1 when at least one chunk closed
     * in this buffer.
     */
    private static int detectSignal(short[] pBuffer, int pBufferSize, double ampThreshold) {
        int aRetVal = -1;

        short[] lLastValue = new short[windowSize];
        short[] lSubCopy = new short[windowSize];

        int aSignalIdx_Beg = 0;

        long currentTimeMillis = System.currentTimeMillis();

        if (LibCommon.bDebugMode)
            logSignal(pBuffer, pBufferSize);

        int aPulseCnt = 0;
        int aPrevSampleType = 0;
        int aCurSampleType = 0;

        // dataCnt counts the samples of the open chunk. chunkSampleLimit is ten reads' worth (a
        // 1000-sample read gives 10000). Past that, the start state and the open chunk are
        // dropped and this buffer is not scanned.
        if (dataCnt > chunkSampleLimit) {
            aRetVal = -1;
            LogUtils.logDebug("LibComEFM", "!!!!!!!!!!!!!! >>>>>>>> Start Signal - End Signal Parsing Error!! nDataCnt:" + dataCnt + " nDeltaAmtLowLimitCntAmt:" + deltaLowCount);


            dataCnt = 0;
            startSignalDetected = false;
            chunkPending = false;

            return aRetVal;
        }

        ArrayList<Integer> aArrayDetail = new ArrayList<>();

        // Scans the steps between samples: runs in one direction can open a chunk and runs with a
        // small span can close it. A chunk left open by an earlier buffer continues here with
        // aSignalIdx_Beg 0, so it takes this buffer from its first sample.
        for (int i = 0; i < pBufferSize; i++) {
            // last samples in reverse order, used when the window reaches back before this buffer
            if (i >= pBufferSize - windowSize)
                lLastValue[pBufferSize - i - 1] = pBuffer[i];

            if (i > 0) {
                int aDelta = (int) pBuffer[i] - (int) pBuffer[i - 1];


                aCurSampleType = aDelta > 0 ? 2 : 1;

                if (aCurSampleType == aPrevSampleType) {
                    aPulseCnt++;
                    aArrayDetail.add((int) pBuffer[i]);

                    // A start needs windowSize steps in one direction and a peak magnitude in the
                    // last windowSize samples above ampThreshold.
                    if (!startSignalDetected && aPulseCnt >= windowSize) {


                        if (i < windowSize - 1) {
                            for (int j = 0; j < i + 1; j++) {
                                lSubCopy[j] = pBuffer[i - j];
                            }

                            int aCnt = 1;
                            for (int j = i + 1; j < windowSize; j++) {
                                lSubCopy[j] = lLastValue[lLastValue.length - aCnt];
                                aCnt++;
                            }
                        } else {
                            for (int j = 0; j < windowSize; j++) {
                                lSubCopy[j] = pBuffer[i - j];
                            }
                        }

                        short aLocMin = 32767;
                        short aLocMax = -32768;
                        for (short lMaskValue : lSubCopy) {
                            if (lMaskValue < aLocMin)
                                aLocMin = lMaskValue;
                            if (lMaskValue > aLocMax)
                                aLocMax = lMaskValue;
                        }

                        // Peak magnitude of the window. For windowSize 4 and samples -500, 1200,
                        // 2600 and 3400 it is 3400, which starts a chunk when ampThreshold is
                        // 3000; the chunk then begins windowSize samples before i.
                        double aSpMinAmt = Math.max(Math.abs(aLocMin), Math.abs(aLocMax));

                        if (aSpMinAmt > ampThreshold) {
                            startSignalDetected = true;
                            aSignalIdx_Beg = i - windowSize;
                            if (aSignalIdx_Beg < 0)
                                aSignalIdx_Beg = 0;
                        }
                    }
                } else {

                    // A direction change ends the run; its span is the max minus the min of the
                    // samples added since the previous change.
                    int aMaxVal = -32768;
                    int aMinVal = 32767;
                    int aDelta11 = 0;

                    if (aArrayDetail.size() > 0) {
                        for (Integer lArray : aArrayDetail) {
                            if (lArray < aMinVal)
                                aMinVal = lArray;
                            if (lArray > aMaxVal)
                                aMaxVal = lArray;
                        }

                        aDelta11 = Math.abs(aMaxVal - aMinVal);
                    }

                    double aSpMinAmt = ampThreshold;

                    // A run whose span is under half of ampThreshold counts as quiet. deltaLowCount is
                    // static, so quiet runs keep counting across buffers.
                    if (aDelta11 < 0.5 * aSpMinAmt) {
                        deltaLowCount++;
                    } else {
                        deltaLowCount = 0;
                    }


                    // The eleventh quiet run in a row closes an open chunk at i and queues it, and
                    // a new start can still be found later in the same buffer.
                    if (startSignalDetected && deltaLowCount > 10) {
                        startSignalDetected = false;

                        queueChunk(pBuffer, aSignalIdx_Beg, i, true, currentTimeMillis);


                        aRetVal = 1;
                    }

                    aArrayDetail.clear();
                    // The sample at the change begins the new run with a count of 1, but it is not
                    // added to aArrayDetail.
                    aPulseCnt = 1;
                }
            }

            aPrevSampleType = aCurSampleType;
        }

        // A chunk still open at the end of the buffer is stored as partial up to the last sample
        // and carried into the next buffer.
        if (startSignalDetected) {
            boolean lFullChunk = true;

            lFullChunk = queueChunk(pBuffer, aSignalIdx_Beg, pBufferSize - 1, false, currentTimeMillis);

            if (!lFullChunk) {
                chunkPending = false;
                startSignalDetected = false;
            } else if (aRetVal < 0) {
                aRetVal = 0;
            }
        }

        return aRetVal;
    }

    /**
     * Restarts tone playback. It releases any earlier tracks and threads, resets routing and
     * volume, then starts the main tone thread and, with powerEnabled, the aux one. initialize
     * must already have built the tone buffers.
     */
    public static void start(Context context) {
        LogUtils.logError("LibComEFM", "################ use Double DBuffer:" + DetectionConfig.dBufferEnabled
                + " DPower:" + DetectionConfig.powerEnabled
                + " dRatioPower:" + DetectionConfig.ratioPower
                + " MaximumPowerLevel:" + DetectionConfig.maximumPowerLevel
                + " freqOfTone:" + DetectionConfig.freqOfTone
                + " bUseLoudness:" + DetectionConfig.useLoudness);

        releaseAll();

        resetAudio(context);
        startTrackThread(100);
        if (DetectionConfig.powerEnabled) {
            startTrackThread(200);
        }
    }

    /**
     * Builds the track on its own daemon thread and then runs its play loop there until the quit
     * flag is set. The Thread.interrupted check lets an interrupt from releaseAll that lands
     * before the thread runs skip creating a track. LoudnessEnhancer needs API 19; if it fails,
     * the error is logged and playback goes on without it.
     */
    private static void startTrackThread(final int channel) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (channel == 100) {
                    if (Thread.interrupted()) return;
                    audioTrackMain = createPlaybackTrack();
                    if (DetectionConfig.useLoudness && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            loudnessEnhancerMain = new LoudnessEnhancer(audioTrackMain.getAudioSessionId());
                            loudnessEnhancerMain.setEnabled(true);
                            loudnessEnhancerMain.setTargetGain(DetectionConfig.loudnessGain);
                        } catch (Exception e) {
                            LogUtils.logError("LibComEFM", "LoudnessEnhancer error:" + e.getMessage());
                        }
                    }

                    // Cleared only once the track exists, just before the loop starts.
                    quitMain = false;
                    playLoop();
                } else if (channel == 200) {
                    if (Thread.interrupted()) return;
                    audioTrackAux = createPlaybackTrack();
                    if (DetectionConfig.useLoudness && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            loudnessEnhancerAux = new LoudnessEnhancer(audioTrackAux.getAudioSessionId());
                            loudnessEnhancerAux.setEnabled(true);
                            loudnessEnhancerAux.setTargetGain(DetectionConfig.loudnessGain);
                        } catch (Exception e) {
                            LogUtils.logError("LibComEFM", "LoudnessEnhancer error:" + e.getMessage());
                        }
                    }
                    quitAux = false;
                    playAuxLoop();
                }
            }
        }, "Power Thread");

        thread.setDaemon(true);
        thread.start();
        if (channel == 100) {
            powerThreadMain = thread;
        } else if (channel == 200) {
            powerThreadAux = thread;
        }
    }

    /**
     * Static stereo track for outgoing data, played at volume powerScale. Its buffer size is in
     * bytes: 44100 bytes hold 22050 shorts, room for 440 + 528 * n with n up to 40, and 88200
     * bytes hold 44100 shorts, with n up to 82.
     */
    public static void createDataTrack() {
        if (DetectionConfig.dBufferEnabled) {
            dataAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 88200, AudioTrack.MODE_STATIC);
        } else {
            dataAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STATIC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dataAudioTrack.setVolume(DetectionConfig.powerScale);
        } else {
            dataAudioTrack.setStereoVolume(DetectionConfig.powerScale, DetectionConfig.powerScale);
        }
    }

    /**
     * Needs initialize (ring buffer, recordBufferSize). The recorder idles in 100 ms steps until
     * startRecording has created an initialized AudioRecord.
     */
    public static void startThreads() {
        // The running guard makes a second call do nothing while the threads are running.
        if (!running) {
            running = true;

            recorderThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    LogUtils.logDebug("LibComEFM", "!!!!!!!!!!!!!!!!!!!!! recordingThread Started !!!!!!!!!!!!!!!!!!!!!");

                    // Urgent-audio priority for the recorder thread, so that reads keep up with
                    // capture.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    recordLoop();
                }
            }, "AudioRecorder Thread");
            recorderThread.setDaemon(true);
            recorderThread.start();

            recvParsingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    LogUtils.logDebug("LibComEFM", "!!!!!!!!!!!!!!!!!!!!! recvParsingThread Started !!!!!!!!!!!!!!!!!!!!!");
                    recvParsingLoop();
                }
            }, "Recv Data Parsing Thread");
            recvParsingThread.setDaemon(true);
            recvParsingThread.start();
        }
    }

    /**
     * Tears down tone playback in order: effects first, then each track after its quit flag is set
     * so its loop stops, then the play threads are interrupted. The aux track and thread are
     * touched only while powerEnabled is set, so turning that flag off before this call leaves
     * them running.
     */
    public static void releaseAll() {
        if (loudnessEnhancerMain != null) {
            loudnessEnhancerMain.setEnabled(false);
            loudnessEnhancerMain.release();
            loudnessEnhancerMain = null;
        }

        if (loudnessEnhancerAux != null) {
            loudnessEnhancerAux.setEnabled(false);
            loudnessEnhancerAux.release();
            loudnessEnhancerAux = null;
        }

        if (audioTrackMain != null) {
            quitMain = true;
            audioTrackMain.stop();
            audioTrackMain.release();
            audioTrackMain = null;
        }

        if (DetectionConfig.powerEnabled) {
            if (audioTrackAux != null) {
                quitAux = true;
                audioTrackAux.stop();
                audioTrackAux.release();
                audioTrackAux = null;
            }
        }

        if (powerThreadMain != null) {
            if (powerThreadMain != null) {
                powerThreadMain.interrupt();
            }
            powerThreadMain = null;
        }

        if (DetectionConfig.powerEnabled) {
            if (powerThreadAux != null) {
                powerThreadAux.interrupt();
            }
            powerThreadAux = null;
        }
    }

    /**
     * Every 10 ms sets the volume, writes one tone buffer and starts playback if needed, until
     * quitMain is set or the track is gone. An exception from any step is printed and the loop
     * goes on.
     */
    public static void playLoop() {
        while (!quitMain) {
            if (audioTrackMain == null)
                break;
            LogUtils.sleepMillis(10);

            try {
                pushAudio(audioTrackMain, "volume", 100);
                pushAudio(audioTrackMain, "write", 100);
                pushAudio(audioTrackMain, "play", 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same cycle for the aux track, ending on quitAux; pushAudio also returns early once quitMain
     * is set.
     */
    public static void playAuxLoop() {
        while (!quitAux) {
            if (audioTrackAux == null)
                break;
            LogUtils.sleepMillis(10);

            try {
                pushAudio(audioTrackAux, "volume", 200);
                pushAudio(audioTrackAux, "write", 200);
                pushAudio(audioTrackAux, "play", 200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stops the data track if needed, releases it and clears the field, so workHandler skips
     * playback until createDataTrack runs again.
     */
    public static void releaseDataTrack() {
        try {
            if (dataAudioTrack != null) {
                if (dataAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    dataAudioTrack.stop();
                }
                dataAudioTrack.release();
                dataAudioTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a recorder exists. Clearing running ends both the recorder and parsing
     * loops, and the recorder loop then releases the AudioRecord itself, so it is only stopped
     * here.
     */
    public static void stopRecording() {
        if (audioRecord != null) {

            running = false;

            try {
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (recorderThread != null) {
                recorderThread.interrupt();
                recorderThread = null;
            }
            if (recvParsingThread != null) {
                recvParsingThread.interrupt();
                recvParsingThread = null;
            }
        }
    }

    /**
     * Allocates all buffers, starts the relay thread and sizes the recording path. initTones has
     * to run before the record buffer is sized, because it sets recordSampleRate, which
     * getMinBufferSize then uses.
     */
    public static void initialize() {
        LogUtils.logDebug("LibComEFM", "initialize()~~~~~~~~~!");

        // 88200 shorts hold one second of interleaved stereo at 44100 Hz.
        playBuffer = new short[88200];
        toneBuffer1 = new short[88200];
        toneBuffer2 = new short[88200];
        // Room for the 255 bytes workHandler lets through: 440 + 528 shorts per byte.
        dataTrackBuffer = new short[440 + 528 * 255];
        recvBuf = new char[1024 * 1024];
        sendBuf = new char[1024 * 1024];
        testMacroBuf = new char[256];


        initTones();

        // workerThread.loopHandler is set only once this thread runs, and doTestMacro sends
        // through it.
        workerThread = new LooperThread(workHandler);
        workerThread.setDaemon(true);
        workerThread.start();

        minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        LogUtils.logDebug("LibComEFM", "minBufferSize:" + minBufferSize);

        // Twice the minimum recorder buffer in bytes; the same number also sizes the short arrays
        // and each read request.
        recordBufferSize = AudioRecord.getMinBufferSize(recordSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
        LogUtils.logDebug("LibComEFM", "AudioRecord.getMinBufferSize  : " + recordBufferSize);

        // Leaves room for 32 record buffers between the recorder and the parser.
        ringBuffer = new ShortRingBuffer(recordBufferSize * 32);
        dataChunkQue = new ObjectRingBuffer();
    }

    private static void appendSend(char ch) {
        sendBuf[sendBufLen++] = ch;
    }

    /**
     * Sends the values 0x00 to 0xFF in blocks of testMacroChunk (16), each framed by 0x28 and 0x29
     * as a hex string with arg1 100, through workerThread's relay to workHandler 2 ms later. The
     * first call fills testMacroBuf and sends 0x00 to 0x0F; notifyRecvBuf calls again after each
     * received chunk, sending 0x10 to 0x1F and so on. After 16 blocks testMacroIdx is 256, and the
     * next call ends the macro.
     */
    public static void doTestMacro() {
        LogUtils.logDebug("LibComEFM", "doTESTMacro~~~~!: bTESTMacro: " + testMacroActive + " nTESTMacroIdx:" + testMacroIdx);

        if (testMacroActive == false) {
            testMacroActive = true;
            testMacroIdx = 0;

            for (int i = 0; i < 256; i++) {
                testMacroBuf[i] = (char) i;
            }

        } else {
            if (testMacroIdx > 255) {
                testMacroActive = false;
                testMacroIdx = 0;
                return;
            }
        }

        int lDataBufCnt = testMacroChunk;
        Message lMsg = new Message();
        lMsg.arg1 = 100;
        lMsg.arg2 = lDataBufCnt;

        String aSendStr = "28";
        for (int i = testMacroIdx; i < testMacroIdx + lDataBufCnt; i++) {
            aSendStr = aSendStr + " " + String.format("%02x", (int) testMacroBuf[i]);
        }
        aSendStr = aSendStr + " 29";

        LogUtils.logDebug("LibComEFM", "aSource: " + aSendStr);

        testMacroIdx = testMacroIdx + testMacroChunk;

        lMsg.obj = aSendStr;
        workerThread.loopHandler.sendMessageDelayed(lMsg, 2);
    }

    // start symbol, 8 bits MSB first, stop symbol; right channel stays silent
    private static void encodeByte(char _sendData) {
        // Example: 'A' (0x41, binary 01000001) gives a start symbol, a zero bit, a one bit, five
        // zero bits and a one bit, then a stop symbol. One bits use bitOneSamples and every other
        // symbol uses preambleSamples.
        appendSend(_sendData);

        // Each symbol is 22 interleaved frames, 44 shorts. The 10 symbols of a byte need sendIdx +
        // 440 to fit in dataTrackBuffer, which initialize sizes for 255 bytes.
        for (int i = 0; i < 22; i++) {
            dataTrackBuffer[sendIdx++] = (short) preambleSamples[i];
            dataTrackBuffer[sendIdx++] = 0x00;
        }

        // b runs from 8 down to 1, so bit b - 1 is read starting from the most significant bit.
        for (int b = 8; b > 0; b--) {
            if (((_sendData >> (b - 1)) & 1) == 1) {
                for (int i = 0; i < 22; i++) {
                    dataTrackBuffer[sendIdx++] = (short) bitOneSamples[i];
                    dataTrackBuffer[sendIdx++] = 0x00;
                }
            } else {
                for (int i = 0; i < 22; i++) {
                    dataTrackBuffer[sendIdx++] = (short) preambleSamples[i];
                    dataTrackBuffer[sendIdx++] = 0x00;
                }
            }
        }

        for (int i = 0; i < 22; i++) {
            dataTrackBuffer[sendIdx++] = (short) preambleSamples[i];
            dataTrackBuffer[sendIdx++] = 0x00;
        }
    }
}
