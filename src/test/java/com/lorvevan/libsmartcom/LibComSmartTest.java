package com.lorvevan.libsmartcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The audio-jack receive path: a meter's EFM frames answered and parsed into statuses and glucose (the path from
 * AudioRecord with the stand-in meter is AudioMeterJobsTest's), and the decoders fed recorded samples the meter does
 * not send: frames close together, a long tone, a long UART stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibComSmartTest {
    private final List<Integer> statuses = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    @After
    public void stop() {
        LibComSmart.stopSmartCom();
        ShadowAudioRecord.clearSource();
    }

    private static char[] frame(char cmd, String payload) {
        char[] f = new char[payload.length() + 5];
        f[0] = '(';
        f[1] = cmd;
        payload.getChars(0, payload.length(), f, 2);
        byte[] covered = new byte[payload.length() + 1];
        for (int i = 0; i < covered.length; i++) covered[i] = (byte) f[i + 1];
        int crc = Crc16.crc16(covered, covered.length);
        f[f.length - 3] = (char) ((crc >> 8) & 0xFF);
        f[f.length - 2] = (char) (crc & 0xFF);
        f[f.length - 1] = ')';
        return f;
    }

    private void receive(char[] f) throws InterruptedException {
        Message m = new Message();
        m.arg1 = f.length;
        m.arg2 = 100;
        m.obj = f;
        int before = sent.size();
        LibComSmart.handlerRecvDataEFM.sendMessage(m);
        // the reply goes out through the worker thread
        for (long end = System.currentTimeMillis() + 10000; sent.size() == before && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The library as the app starts it, each frame it sends kept in sent. */
    private void startKeepingSentFrames() {
        new LibComSmart(RuntimeEnvironment.getApplication());
        LibComSmart.initialize();
        EfmModem.setHandler(LibComSmart.handlerRecvDataEFM);
        EfmModem.createDataTrack();
        LibComSmart.setReceiveDataHandlerSmart(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg2 == 200) sent.add(((SampleData) msg.obj).hexValues);
            }
        });
    }

    @Test
    public void receivedFramesAreAnsweredAndParsed() throws Exception {
        startKeepingSentFrames();
        LibComSmart.setReceiveDataHandlerSmartEFM(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                statuses.add(msg.arg1);
            }
        });
        String ack = "0x28 0x21 0x34 0x43 0x29", nak = "0x28 0x22 0x4 0x20 0x29";

        receive(frame('@', ""));
        assertEquals(ack, sent.get(sent.size() - 1));
        char[] bad = frame('j', "00670025508");
        bad[5] ^= 1;
        receive(bad);
        assertEquals("a CRC error asks for the frame again", nak, sent.get(sent.size() - 1));

        // AD 670, 25.5 degrees (reduced by 1.5), code 8: (670 - 40) / 6.3
        receive(frame('j', "00670025508"));
        assertEquals(ack, sent.get(sent.size() - 1));
        assertEquals(LibComSmart.APP_STAT_MEASURE_RESULT, (int) statuses.get(statuses.size() - 1));
        assertEquals(100, LibComSmart.glucoseResult);
        receive(frame('j', "00500015508"));
        assertEquals("10 degrees colder: (500 - 40) / 6.3 * 1.15, cut to an int", 83, LibComSmart.glucoseResult);
        receive(frame('j', "00670025545"));
        assertEquals("code outside the table", 0, LibComSmart.glucoseResult);

        receive(frame('h', "2900"));
        assertEquals(LibComSmart.APP_STAT_MEASURE_BATTERY, (int) statuses.get(statuses.size() - 1));
        receive(frame('h', "2500"));
        assertEquals(LibComSmart.APP_STAT_LOW_BATTERY, (int) statuses.get(statuses.size() - 1));
    }

    @Test
    public void aSendOf200BytesIsEncodedAndReported() throws Exception {
        startKeepingSentFrames();
        // under the 256 tokens workHandler allows, over the 166 bytes the send buffer held
        String[] hex = new String[200], reported = new String[200];
        for (int i = 0; i < 200; i++) {
            hex[i] = String.format("%02x", i);
            reported[i] = "0x" + Integer.toHexString(i);
        }
        while (EfmModem.workerThread.loopHandler == null) Thread.sleep(5);
        LibComSmart.sendHEX(String.join(" ", hex));
        for (long end = System.currentTimeMillis() + 10000; sent.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(String.join(" ", reported), sent.get(0));
    }

    private final Random noise = new Random(1);

    private void quiet(List<Short> out, int n) {
        for (int i = 0; i < n; i++) out.add((short) (noise.nextInt(81) - 40));
    }

    /** The meter's EFM modulation (as the stand-in meter's): per byte a long start symbol, 8 bits MSB first (long 0, short 1), a long stop symbol; a symbol is two cycles of 1400 Hz (long) or 2800 Hz (short). */
    private void efm(List<Short> out, String bytes) {
        double phase = 0;
        for (char b : bytes.toCharArray())
            for (int s = 0; s < 10; s++) {
                boolean one = s > 0 && s < 9 && ((b >> (8 - s)) & 1) == 1;
                double step = 2 * Math.PI * (one ? 2800 : 1400) / 44100, end = phase + 4 * Math.PI;
                for (; phase < end; phase += step) out.add((short) (12000 * Math.sin(phase) + noise.nextInt(81) - 40));
                phase = end;
            }
    }

    private static final int READ = 4096;

    /** Quiet for two reads or more, then the frame, placed so that it ends end samples into a read (reads are READ samples long). */
    private void endingAt(List<Short> out, String frame, int end) {
        List<Short> f = new ArrayList<>();
        efm(f, frame);
        quiet(out, 2 * READ + Math.floorMod(end - out.size() - f.size(), READ));
        out.addAll(f);
    }

    @Test
    public void recordedFramesAreDecodedChunkByChunk() throws Exception {
        List<Short> in = new ArrayList<>();
        // a frame ends early in a read, and the next starts in that read and runs into the next read
        endingAt(in, "(A12)", 2500);
        quiet(in, 600);
        efm(in, "(e08)");
        // a steady 1400 Hz tone (zero bytes) from the start of a read for 11.4 reads, longer than the ten reads a
        // chunk may take, then a frame
        quiet(in, 2 * READ + Math.floorMod(-in.size(), READ));
        efm(in, new String(new char[74]));
        endingAt(in, "(B34)", 2500);
        // a frame ends early in a read, and such a tone starts in that read (and ends in the read the receiver skips)
        endingAt(in, "(j56)", 2500);
        quiet(in, 600);
        efm(in, new String(new char[70]));
        quiet(in, 2 * READ);

        List<String> got = new ArrayList<>();
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                int n = Math.min(size, READ);
                for (int i = 0; i < n; i++, at[0]++) b[off + i] = at[0] < in.size() ? in.get(at[0]) : 0;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
        new LibComSmart(RuntimeEnvironment.getApplication());
        LibComSmart.initialize();
        EfmModem.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg2 == 100 && msg.arg1 > 0) got.add(new String((char[]) msg.obj));
            }
        });
        EfmModem.startRecording(MediaRecorder.AudioSource.MIC);
        EfmModem.startThreads();
        for (long end = System.currentTimeMillis() + 30000; at[0] < in.size() + 2 * READ && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        LibComSmart.stopSmartCom();
        Thread.sleep(200);   // the record thread ends after its current read
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("(A12)", "(e08)", "(B34)", "(j56)"), got);
    }

    @Test
    public void theWaveformDecoderKeepsDecodingPast10000Peaks() throws Exception {
        // a steady tone of 16-sample cycles, one accepted peak each: the decoder reads it as 0x00 bytes of 26 peaks
        int cycles = 12000;
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0]++) b[off + i] = (short) (at[0] < cycles * 16 ? 20000 * Math.sin(2 * Math.PI * at[0] / 16) : 0);
                if (at[0] > cycles * 16 + 4096) AudioUartReceiver.recording = false;
                return size;
            }
        });
        AtomicInteger bytes = new AtomicInteger();
        AudioUartReceiver.frameThread = new AudioUartReceiver.RelayThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                bytes.incrementAndGet();
            }
        });
        AudioUartReceiver.frameThread.setDaemon(true);
        AudioUartReceiver.frameThread.start();
        while (AudioUartReceiver.frameThread.forwardHandler == null) Thread.sleep(5);
        AudioUartReceiver.recordBufferSize = 4096;
        AudioUartReceiver.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, 16, 2, 8192);
        AudioUartReceiver.recorder.startRecording();
        AudioUartReceiver.recording = true;
        Throwable[] failed = {null};
        Thread decoder = new Thread(() -> {
            try {
                AudioUartReceiver.decodeUartWaveform();   // the record thread's loop for modelType 5
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        decoder.start();
        for (long end = System.currentTimeMillis() + 30000; decoder.isAlive() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(failed[0]);
        assertEquals("a byte per 26 peaks, past the 10000th too", cycles / 26, bytes.get());
    }
}
