// Stand-in for the audio-jack blood-glucose meter (a device these machines lack).
package com.lorvevan.stubs.audiometer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorvevan.libsmartcom.LibComSmart;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * Stand-in for the audio-jack (EFM) blood-glucose meter, which these machines lack. It speaks the
 * meter's side of the EFM protocol that com.lorvevan.libsmartcom reads: frames '(' cmd payload
 * CRC16 ')' (CRC-16/0x1021 over cmd and payload, a 0x29 CRC byte sent as 0x2A), each byte sent as a
 * long start symbol, 8 bits MSB first (long = 0, short = 1) and a long stop symbol; a symbol is two
 * cycles of a tone (long 1400 Hz, short 2800 Hz) at 44100 samples/s; a frame starts at a zero
 * crossing going up (the receiver takes a frame whose first run falls for inverted polarity). Its
 * samples are what the phone's microphone input reads (read(), hooked to AudioRecord by the
 * caller); it hears the phone's outgoing frames through LibComSmart.setReceiveDataHandlerSmart
 * (attach()), answers the meter-information request 'm', and sends its next frame on each ack '!'
 * (the last again on '"' or when no ack came within two seconds).
 * The caller plays the user: insertStrip, applySample, removeStrip, error.
 */
public class AudioJackMeter {
    public static final int RATE = 44100;
    private static final double LONG_HZ = 1400, SHORT_HZ = 2800, AMPLITUDE = 12000;

    /** The meter's error frames, by the meter's display code. */
    public enum Error {
        USED_STRIP('I'), NO_AUTO_CODING('J'), HARDWARE('K'), LOW_TEMPERATURE('L'), HIGH_TEMPERATURE('M'),
        NOT_ENOUGH_BLOOD('N'), STRIP_OUT('O'), LOW_BATTERY('h');
        final char cmd;
        Error(char cmd) { this.cmd = cmd; }
    }

    private final String info;
    private final ArrayDeque<Short> samples = new ArrayDeque<>();
    private final ArrayDeque<char[]> pending = new ArrayDeque<>();
    private final Random noise = new Random(1);
    private char[] lastSent;
    private boolean awaitingAck;
    private long startNanos = -1, samplesOut, lastSentAt;
    private int stripCode;

    /** lot 6, unit 1, qc 1, pcb 3, serial 10, firmware 3 characters, as the meter-information frame carries them. */
    public AudioJackMeter(String lot, String unit, String qc, String pcb, String serial, String firmware) {
        info = lot + unit + qc + pcb + serial + firmware;
    }

    /** Listens to the phone's outgoing frames. */
    public void attach() {
        LibComSmart.setReceiveDataHandlerSmart(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg2 == 200) hear(bytesOf(msg.obj));
            }
        });
    }

    /** A strip goes in: the meter wakes (wait-strip display) and reports the strip's code. */
    public synchronized void insertStrip(int code) {
        stripCode = code;
        send('A', "");
        send('e', String.format("%02d", code));
    }

    /** Sample applied: measuring, then the result (AD value, temperature, code) and the AD log of the measurement. */
    public synchronized void applySample(int adValue, double temperature) {
        send('D', "");
        int t = (int) Math.round(temperature * 10);
        send('j', String.format("%05d%03d%d%02d", adValue, t / 10, t % 10, stripCode));
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 51; i++) {   // incubation, rise to the peak, decay; the peak follows the AD value
            int v = i < 5 ? adValue / 50 : i <= 12 ? adValue / 50 + (adValue - adValue / 50) * (i - 4) / 8 : (int) (adValue * Math.exp(-(i - 12) / 20.0));
            log.append((char) ((v >> 8) & 0xFF)).append((char) (v & 0xFF));
        }
        send((char) 0xF0, log.toString());
    }

    public synchronized void removeStrip() {
        send('B', "");
    }

    public synchronized void error(Error e) {
        send(e.cmd, e == Error.LOW_BATTERY ? "2500" : "");
    }

    private static char[] bytesOf(Object sampleData) {
        try {
            Field f = sampleData.getClass().getDeclaredField("hexValues");
            f.setAccessible(true);
            String hex = (String) f.get(sampleData);
            if (hex.isEmpty()) return new char[0];
            String[] parts = hex.split(" ");
            char[] out = new char[parts.length];
            for (int i = 0; i < parts.length; i++) out[i] = (char) Integer.parseInt(parts[i].substring(2), 16);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void hear(char[] frame) {
        if (frame.length < 5 || frame[0] != '(' || frame[frame.length - 1] != ')') return;
        if (frame[1] == 'm') {
            pending.clear();
            awaitingAck = false;
            send('m', info);
        } else if (frame[1] == '!' && awaitingAck) {
            awaitingAck = false;
            sendNext();
        } else if (frame[1] == '"' && lastSent != null) {
            modulate(lastSent);
        }
    }

    private void send(char cmd, String payload) {
        char[] f = new char[payload.length() + 5];
        f[0] = '(';
        f[1] = cmd;
        payload.getChars(0, payload.length(), f, 2);
        int crc = crc16(f, 1, payload.length() + 1);
        f[f.length - 3] = crcByte((crc >> 8) & 0xFF);
        f[f.length - 2] = crcByte(crc & 0xFF);
        f[f.length - 1] = ')';
        pending.add(f);
        if (!awaitingAck) sendNext();
    }

    private void sendNext() {
        lastSent = pending.poll();
        if (lastSent == null) return;
        awaitingAck = true;
        modulate(lastSent);
    }

    private static char crcByte(int b) {
        return (char) (b == 0x29 ? 0x2A : b);
    }

    private static int crc16(char[] data, int from, int len) {
        int crc = 0;
        for (int i = from; i < from + len; i++)
            for (int c = 0; c < 8; c++) {
                int bit = (data[i] >> (7 - c)) & 1;
                int c15 = (crc >> 15) & 1;
                crc <<= 1;
                if ((c15 ^ bit) != 0) crc ^= 0x1021;
            }
        return crc & 0xFFFF;
    }

    private void modulate(char[] frame) {
        double phase = 0;
        lastSentAt = samplesOut;
        quiet(RATE / 20);
        for (char b : frame) {
            for (int s = 0; s < 10; s++) {
                boolean one = s > 0 && s < 9 && ((b >> (8 - s)) & 1) == 1;
                double step = 2 * Math.PI * (one ? SHORT_HZ : LONG_HZ) / RATE, end = phase + 4 * Math.PI;
                for (; phase < end; phase += step)
                    samples.add((short) (AMPLITUDE * Math.sin(phase) + noise.nextInt(81) - 40));
                phase = end;
            }
        }
        quiet(RATE / 20);
    }

    private void quiet(int n) {
        for (int i = 0; i < n; i++) samples.add((short) (noise.nextInt(81) - 40));
    }

    /** The microphone input: up to 8192 samples a call, paced to real time; quiet noise when nothing is sent. */
    public int read(short[] buf, int off, int size) {
        int n = Math.min(size, 8192);
        synchronized (this) {
            if (startNanos < 0) startNanos = System.nanoTime();
            // no ack two seconds after the frame went out: the meter sends it again
            if (awaitingAck && samples.isEmpty() && samplesOut - lastSentAt > 2 * RATE) modulate(lastSent);
            for (int i = 0; i < n; i++) {
                Short s = samples.poll();
                buf[off + i] = s != null ? s : (short) (noise.nextInt(81) - 40);
            }
            samplesOut += n;
        }
        long due = startNanos + samplesOut * 1_000_000_000L / RATE - System.nanoTime();
        if (due > 0) {
            try {
                Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return n;
    }
}
