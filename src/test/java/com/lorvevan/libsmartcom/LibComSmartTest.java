package com.lorvevan.libsmartcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvevan.stubs.audiometer.AudioJackMeter;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The audio-jack receive path: a meter's EFM frames read from AudioRecord, demodulated, parsed into statuses. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibComSmartTest {
    private final List<Integer> statuses = new ArrayList<>();

    @After
    public void stop() {
        LibComSmart.stopSmartCom();
        ShadowAudioRecord.clearSource();
    }

    private void waitFor(int status, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!statuses.contains(status) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("status " + status + " in " + statuses, statuses.contains(status));
    }

    @Test
    public void meterFramesBecomeStatusesAndGlucose() throws Exception {
        final AudioJackMeter meter = new AudioJackMeter("A12345", "0", "3", "101", "1040012345", "105");
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                return meter.read(b, off, size);
            }
        });
        new LibComSmart(RuntimeEnvironment.getApplication());
        LibComSmart.initialize();
        LibComSmart.setReceiveDataHandlerSmartEFM(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                statuses.add(msg.arg1);
            }
        });
        meter.attach();
        LibComSmart.startLibComAuto(6);
        waitFor(LibComSmart.APP_STAT_CONNECT_8, 15000);
        assertEquals("1040012345", LibComSmart.sSerialNo);
        assertEquals("105", LibComSmart.sFWVersion);
        assertEquals("3", LibComSmart.sQCStatus);
        assertEquals(104, LibComSmart.nMeterUse);

        meter.insertStrip(8);
        waitFor(LibComSmart.APP_STAT_WAIT_BLOOD, 15000);
        assertEquals("08", LibComSmart.sCodeNo);
        meter.applySample(670, 25.5);
        waitFor(LibComSmart.APP_STAT_MEASURE_LOGDATA, 20000);
        // code 8 row: (670 - 40) / 6.3 at 25.5 - 1.5 = 24 degrees
        assertEquals(100, LibComSmart.glucoseResult);
        assertEquals(LibCommon.WAVEFORM_PASS, LibComSmart.glcDataPassFail);
    }
}
