package com.lorvevan.libmicrocom.usb.serial;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The read and write buffers of a UsbSerialDevice. The read side is a ByteBuffer that an
 * asynchronous UsbRequest fills, or a plain array for bulk reads. The write side collects what
 * write() puts and hands it to the write thread, which waits until there is something to send.
 */
public class DataBuffer {
    private static final int BUFFER_SIZE = 16 * 1024;
    private ByteBuffer readBuffer;
    private byte[] readArray;
    private final ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();

    public DataBuffer(boolean asyncRequests) {
        if (asyncRequests) {
            readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        } else {
            readArray = new byte[BUFFER_SIZE];
        }
    }

    public ByteBuffer getReadBuffer() {
        synchronized (this) {
            return readBuffer;
        }
    }

    /** The bytes the last completed request put into the read buffer. */
    public byte[] getDataReceived() {
        synchronized (this) {
            byte[] dst = new byte[readBuffer.position()];
            readBuffer.position(0);
            readBuffer.get(dst, 0, dst.length);
            return dst;
        }
    }

    public void clearReadBuffer() {
        synchronized (this) {
            readBuffer.clear();
        }
    }

    public byte[] getReadArray() {
        return readArray;
    }

    public byte[] copyReadArray(int length) {
        byte[] dst = new byte[length];
        System.arraycopy(readArray, 0, dst, 0, length);
        return dst;
    }

    public void putWriteBuffer(byte[] data) {
        synchronized (writeBuffer) {
            writeBuffer.write(data, 0, data.length);
            writeBuffer.notifyAll();
        }
    }

    /** Waits until data has been put, then takes all of it. */
    public byte[] getWriteBuffer() {
        synchronized (writeBuffer) {
            while (writeBuffer.size() == 0) {
                try {
                    writeBuffer.wait();
                } catch (InterruptedException e) {
                    return new byte[0];
                }
            }
            byte[] data = writeBuffer.toByteArray();
            writeBuffer.reset();
            return data;
        }
    }

    public void resetWriteBuffer() {
        synchronized (writeBuffer) {
            writeBuffer.reset();
        }
    }
}
