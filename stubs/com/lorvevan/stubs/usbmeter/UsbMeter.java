// Stand-in for the USB blood-glucose meter (a device these machines lack).
package com.lorvevan.stubs.usbmeter;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the USB blood-glucose meter (meter kind 110 behind a Prolific PL2303 serial
 * adapter, 067B:2303), which these machines lack. It speaks the binary frames of
 * libmicrocom.MeterProtocol: '(' command payload CRC-16 ')'. It answers the app's "(01|" poll by
 * reporting itself ('@' connect, 'm' device info, 'A' waiting for a strip) and sends, when its
 * caller asks, the frames of a measurement (strip code 'e', sample applied 'D', result 'j' with
 * the AD value, temperature and code) or of an error. Each frame waits for the app's '!' ack and
 * is sent again on a '"' nak. Bytes pass only when the host set the line to 9600 baud 8N1, as on
 * the real adapter. The USB side (UsbDeviceConnection, UsbRequest, the permission prompt) is
 * played by the Robolectric shadows in src/test/java/com/lorvevan/stubs/usbmeter.
 */
public class UsbMeter {
    /** Error frames of the meter and the status each gives in MeterProtocol. */
    public enum Error {
        USED_STRIP('I'), NO_AUTO_CODING('J'), HARDWARE('K'), LOW_TEMPERATURE('L'),
        HIGH_TEMPERATURE('M'), NOT_ENOUGH_BLOOD('N'), STRIP_OUT('O');

        final char command;

        Error(char command) {
            this.command = command;
        }
    }

    /** Each plugged meter gets the next device number on the bus, as a re-plugged device does. */
    private static int deviceNumber = 1;
    private final String serial;
    private final String qcStatus;
    private final String firmware = "103";
    private final String pcbVersion = "201";
    private final String lot = "A10722";
    private final String unit = "1";
    private final UsbDevice device;
    private final byte[] lineCoding = new byte[7];
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private final Deque<byte[]> unacked = new ArrayDeque<>();
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private boolean plugged = true;
    private boolean identified;
    private String code = "00";

    /**
     * @param serial   10 characters; meter kind 110 starts with "110" (but not "1102")
     * @param qcStatus "3" once the meter's final QC is done
     */
    public UsbMeter(String serial, String qcStatus) {
        this.serial = serial;
        this.qcStatus = qcStatus;
        UsbInterface serialInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        serialInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, 3, 10, 1), new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x83, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{serialInterface});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", ++deviceNumber), 0x067B, 0x2303, 0, 0, 0, "Prolific",
                "USB-Serial Controller", "3.00", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return UsbMeter.this.serial;
            }
        });
    }

    public UsbDevice getDevice() {
        return device;
    }

    public synchronized boolean isPlugged() {
        return plugged;
    }

    public synchronized void unplug() {
        plugged = false;
        identified = false;
        unacked.clear();
        toHost.clear();
    }

    /** The strip goes in and the meter reads its code (two digits, 8 to 39 as MeterProtocol's calibration tables). */
    public void insertStrip(int stripCode) {
        code = String.format("%02d", stripCode);
        send('e', code);
    }

    /** Blood or control solution reaches the strip: the meter starts measuring. */
    public void applySample() {
        send('D', "");
    }

    /**
     * The measurement's reading: the AD value and the temperature in tenths of a degree, sent
     * with the strip's code as MeterProtocol's 'j' frame (AD 5, temperature 4, code 2 digits).
     */
    public void result(int adValue, int temperatureTenths) {
        send('j', String.format("%05d%04d%s", adValue, temperatureTenths, code));
    }

    public void error(Error error) {
        send(error.command, "");
    }

    private synchronized void send(char command, String payload) {
        unacked.addLast(frame(command, payload));
        if (unacked.size() == 1) {
            transmit(unacked.peekFirst());
        }
    }

    private void transmit(byte[] frame) {
        if (plugged && lineIs9600_8N1()) {
            toHost.add(frame);
        }
    }

    static byte[] frame(char command, String payload) {
        byte[] frame = new byte[payload.length() + 5];
        frame[0] = '(';
        frame[1] = (byte) command;
        for (int i = 0; i < payload.length(); i++) {
            frame[i + 2] = (byte) payload.charAt(i);
        }
        int crc = crc16(frame, 1, payload.length() + 1);
        frame[frame.length - 3] = noEtx((byte) (crc >> 8));
        frame[frame.length - 2] = noEtx((byte) crc);
        frame[frame.length - 1] = ')';
        return frame;
    }

    /** A CRC byte equal to ')' is sent as 0x2A, so it cannot end the frame. */
    private static byte noEtx(byte b) {
        return b == ')' ? 0x2A : b;
    }

    /** CRC-16, polynomial 0x1021, start 0, most significant bit first. */
    static int crc16(byte[] data, int from, int length) {
        int crc = 0;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    private boolean lineIs9600_8N1() {
        int baud = (lineCoding[0] & 0xff) | (lineCoding[1] & 0xff) << 8 | (lineCoding[2] & 0xff) << 16 | (lineCoding[3] & 0xff) << 24;
        return baud == 9600 && lineCoding[4] == 0 && lineCoding[5] == 0 && lineCoding[6] == 8;
    }

    /**
     * A control transfer from the host: the PL2303 keeps the line coding of SET_LINE_CODING
     * (class request 0x20) and answers vendor reads with one byte.
     */
    public synchronized int control(int requestType, int request, byte[] buffer, int length) {
        if (!plugged) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x20 && length == 7) {
            System.arraycopy(buffer, 0, lineCoding, 0, 7);
        } else if (requestType == 0xC0 && length > 0) {
            buffer[0] = 0x02;
        }
        return length;
    }

    /** Bytes the host wrote to the bulk OUT endpoint; each complete frame is answered. */
    public synchronized int write(byte[] data, int length) {
        if (!plugged) {
            return -1;
        }
        if (!lineIs9600_8N1()) {
            return length;
        }
        for (int i = 0; i < length; i++) {
            if (data[i] == '(') {
                fromHost.reset();
            }
            fromHost.write(data[i]);
            if (data[i] == ')') {
                answer(fromHost.toByteArray());
                fromHost.reset();
            }
        }
        return length;
    }

    private void answer(byte[] f) {
        if (f.length == 5 && f[0] == '(' && frameCrcOk(f)) {
            if (f[1] == '!' && !unacked.isEmpty()) {
                unacked.removeFirst();
            }
            if ((f[1] == '!' || f[1] == '"') && !unacked.isEmpty()) {
                transmit(unacked.peekFirst());
            }
        } else if (new String(f).startsWith("(01|") && asciiChecksumOk(f) && !identified) {
            identified = true;
            send('@', "");
            send('m', lot + unit + qcStatus + pcbVersion + serial + firmware);
            send('A', "");
        }
    }

    private static boolean frameCrcOk(byte[] f) {
        int crc = crc16(f, 1, f.length - 4);
        return f[f.length - 3] == noEtx((byte) (crc >> 8)) && f[f.length - 2] == noEtx((byte) crc);
    }

    /** ASCII frames "(NN|...^c)": c is the XOR of the bytes before '^', low nibble, or 0x70. */
    private static boolean asciiChecksumOk(byte[] f) {
        int n = f.length;
        if (n < 4 || f[n - 3] != '^') {
            return false;
        }
        byte cs = f[0];
        for (int i = 1; i < n - 3; i++) {
            cs ^= f[i];
        }
        return f[n - 2] == (byte) ((cs & 0x0F) | 0x70);
    }

    /** The next chunk the meter sends to the host (bulk IN), or null after the wait. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return toHost.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }
}
