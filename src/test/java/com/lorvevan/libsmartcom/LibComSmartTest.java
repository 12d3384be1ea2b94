package com.lorvevan.libsmartcom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The audio-jack receive path: a meter's EFM frames answered and parsed into statuses and glucose (the path from AudioRecord is AudioMeterJobsTest's). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibComSmartTest {
    private final List<Integer> statuses = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    @After
    public void stop() {
        LibComSmart.stopSmartCom();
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

    @Test
    public void receivedFramesAreAnsweredAndParsed() throws Exception {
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
}
