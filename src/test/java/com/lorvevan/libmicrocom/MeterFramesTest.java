/*
 * Checks the meter's frame rules at two levels: MeterProtocol.parsePacket called directly on
 * frames built by binary() and ascii(), and the whole receive path of LibComOnParser fed one chunk
 * at a time. setUp builds a parser whose two output handlers append to ui (arg1 and obj as text)
 * and to frames (raw bytes). It then reaches the handler that takes USB bytes through reflection.
 * feed posts to that handler and idles the main looper, so all handler work is done before the
 * asserts run. Results read from LibComOnParser's static fields hold whatever the last parsed
 * frame set.
 */
package com.lorvevan.libmicrocom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The frame rules of the USB meter: CRC, binary frames, ASCII frames, and framing of the byte stream. */
@RunWith(RobolectricTestRunner.class)
public class MeterFramesTest {
    private final List<String> ui = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private Handler usbBytes;

    /**
     * Builds "(" command payload, two CRC bytes, ")". The CRC covers the command and the payload,
     * hence payload.length() + 1 bytes. Its high byte goes third from the end and its low byte
     * second from the end.
     */
    static byte[] binary(char command, String payload) {
        byte[] f = ("(" + command + payload + "..)").getBytes();
        int crc = CrcCalculator.compute(("" + command + payload).getBytes(), payload.length() + 1);
        // A CRC byte equal to 0x29, the ')' that ends a frame, is sent as 0x2A instead, as the
        // last check in binaryFrameChecks relies on.
        f[f.length - 3] = (byte) (crc >> 8 == 0x29 ? 0x2A : crc >> 8);
        f[f.length - 2] = (byte) ((crc & 0xff) == 0x29 ? 0x2A : crc);
        return f;
    }

    static byte[] ascii(String body) {
        // An ASCII frame is the body, '^', one checksum char computed over the body's bytes, and
        // ')'.
        return (body + "^" + (char) LibCommon.check_sum(body.length(), body.getBytes()) + ")").getBytes();
    }

    @Before
    public void setUp() throws Exception {
        LibComOnParser parser = new LibComOnParser(RuntimeEnvironment.getApplication());
        parser.setReceiveDataHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ui.add(msg.arg1 + " " + msg.obj);
            }
        });
        parser.setReceiveRawDataHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                frames.add((byte[]) msg.obj);
            }
        });
        // Reads the private field "connection" of the parser, then that object's "messageHandler".
        // getDeclaredField sees only fields declared on the runtime class itself.
        usbBytes = (Handler) field(field(parser, "connection"), "messageHandler");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** One chunk of bytes as UsbService hands it over from the serial port. */
    private void feed(byte[] chunk) {
        // The message uses what 0 with the chunk as obj, which is the form the parser's USB
        // handler receives.
        usbBytes.obtainMessage(0, chunk).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void binaryFrameChecks() {
        byte[] ok = binary('c', "1X3");
        assertEquals('c', MeterProtocol.parsePacket(chars(ok), ok.length).type);
        assertEquals("1X3", new String(MeterProtocol.parsePacket(chars(ok), ok.length).payload));
        // The same bytes with a length of only 4 give 200; dropping the final byte gives 202.
        assertEquals(200, MeterProtocol.parsePacket(chars(ok), 4).type);
        assertEquals(202, MeterProtocol.parsePacket(chars(ok), ok.length - 1).type);
        byte[] badEtx = ok.clone();
        // The last byte is no longer ')', which gives 203.
        badEtx[ok.length - 1] = '*';
        assertEquals(203, MeterProtocol.parsePacket(chars(badEtx), ok.length).type);
        byte[] badCrc = ok.clone();
        // Index 3 is the payload's 'X'. Changing it leaves the CRC bytes stale, which gives 204.
        badCrc[3] = 'Y';
        assertEquals(204, MeterProtocol.parsePacket(chars(badCrc), ok.length).type);
        // the retry request the app sends on a bad frame ("28 22 04 20 29") passes the same check
        assertEquals('"', MeterProtocol.parsePacket(new char[]{'(', '"', 0x04, 0x20, ')'}, 5).type);
        // a CRC byte of 0x29 travels as 0x2A and still checks
        for (int i = 0; i < 1000; i++) {
            String p = String.format("%03d", i);
            int crc = CrcCalculator.compute(("c" + p).getBytes(), 4);
            // The loop stops at the first payload "000".."999" whose CRC has a 0x29 byte, so that
            // frame carries a 0x2A in its place.
            if ((crc >> 8) == 0x29 || (crc & 0xff) == 0x29) {
                byte[] f = binary('c', p);
                assertEquals('c', MeterProtocol.parsePacket(chars(f), f.length).type);
                return;
            }
        }
    }

    private static char[] chars(byte[] b) {
        char[] c = new char[b.length];
        // The mask keeps bytes 0x80 and above as chars 128..255 rather than sign-extended values.
        for (int i = 0; i < b.length; i++) c[i] = (char) (b[i] & 0xff);
        return c;
    }

    @Test
    public void framesOfBothKindsFollowingEachOtherStayApart() {
        byte[] info = binary('m', "A107221320111012345671O3");
        byte[] meter = ascii("(02|1101234567|O|103|1");
        byte[] pullOut = ascii("(08|");
        feed(info);
        feed(meter);
        feed(pullOut);
        assertEquals(3, frames.size());
        assertArrayEquals(info, frames.get(0));
        assertArrayEquals(meter, frames.get(1));
        assertArrayEquals(pullOut, frames.get(2));
        // Only the last two UI messages are compared. The 1006 message shows the fields reordered,
        // while the 1008 message carries the raw frame text.
        assertEquals("[1006 1101234567|103|O|1, 1008 " + new String(pullOut) + "]", ui.subList(ui.size() - 2, ui.size()).toString());
        assertEquals("3", LibComOnParser.sQCStatus);
        assertEquals(110, LibComOnParser.nMeterUse);
    }

    @Test
    public void aCloseByteInsideABinaryFrameDoesNotEndIt() {
        // The payload holds 0x29, so a reader that ended frames at the first ')' would split this
        // one.
        byte[] f = binary('f', "12)4");
        feed(f);
        assertEquals(1, frames.size());
        assertArrayEquals(f, frames.get(0));
    }

    @Test
    public void byteQueueCountsItsBytesAfterWrappingAround() {
        ByteRingBuffer queue = new ByteRingBuffer();
        // Writing and reading size - 100 times leaves the read and write positions 100 bytes
        // before the end. The 300 writes that follow then wrap past the end, and available() must
        // still count 300.
        for (int i = 0; i < queue.size - 100; i++) {
            queue.write((byte) 1);
            queue.read();
        }
        for (int i = 0; i < 300; i++) queue.write((byte) 2);
        assertEquals(300, queue.available());
    }

    @Test
    public void binaryResultUsesTheStripCodeItCarries() {
        // AD 670 at 25.5 degrees (24.0 after the 1.5 offset), code 23: (670 - 20) / 6.3
        feed(binary('j', "00670025523"));
        // (670 - 20) / 6.3 = 650 / 6.3 = 103.2, kept as 103.
        assertEquals(103, LibComOnParser.glucoseResult);
    }

    @Test
    public void asciiStripFrameChecksCodeAndTemperature() {
        feed(ascii("(03|005|0000230|00000"));
        feed(ascii("(03|005|0000050|00000"));
        feed(ascii("(03|005|0000450|00000"));
        feed(ascii("(03|002|0000230|00000"));
        List<Integer> codes = new ArrayList<>();
        // Keeps the numeric arg1 prefix of each "arg1 obj" entry, in arrival order.
        for (String m : ui) codes.add(Integer.parseInt(m.split(" ")[0]));
        // With code 005, the third field 230 gives 1012, 50 gives 1004 and 450 gives 1003. Code
        // 002 with 230 gives 1013.
        assertEquals("[1012, 1004, 1003, 1013]", codes.toString());
        assertEquals("002", LibComOnParser.sCodeNo);
    }

    @Test
    public void asciiResultGivesTemperatureCorrectedGlucose() {
        feed(ascii("(04|U"));
        feed(ascii("(06|1|200|3|0|1000|1"));
        // AD 1000 * 1.2136 = 1213; (1213 - 40) * 1000 / 6100 = 192; + 192 * (230 - 200) * 15 / 10000
        assertEquals("1007 " + new String(ascii("(04|U")), ui.get(0));
        // The reply echoes the first three fields and appends the glucose value: 1173000 / 6100 =
        // 192, 192 * 30 * 15 / 10000 = 8, so 192 + 8 = 200.
        assertEquals("1009 1|200|3|200", ui.get(1));
        assertEquals(200, LibComOnParser.glucoseResult);
        // 1000 * 1.2136 = 1213.6, kept as 1213.
        assertEquals(1213, LibComOnParser.glucoseResultAD);
    }

    @Test
    public void asciiResultFormulaFollowsTheTypeField() {
        feed(ascii("(06|1|200|3|0|1000"));
        // no type field: type 1, as in asciiResultGivesTemperatureCorrectedGlucose
        assertEquals(200, LibComOnParser.glucoseResult);
        // Clears ui so that index 0 and 1 refer to the next two frames only.
        ui.clear();
        feed(ascii("(06|1|250|3|0|1000|2"));
        // type 2: code 15 at 25 degrees, (1213 - 40) / 6.3 * 0.985
        assertEquals("1009 1|250|3|183", ui.get(0));
        feed(ascii("(06|1|200|3|0|1000|3"));
        // type 3: (1213 - 230) * 1000 / 6140 = 160; + 160 * (230 - 200) * 12 / 10000
        assertEquals("1009 1|200|3|165", ui.get(1));
        assertEquals(165, LibComOnParser.glucoseResult);
    }
}
