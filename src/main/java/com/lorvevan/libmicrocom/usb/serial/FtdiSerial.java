package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Driver of the FTDI USB serial adapters (FT232R, FT-X): reset, the SIO data, baud-rate, flow and
 * modem requests, and the bulk endpoints. Every 64-byte packet the chip sends starts with two
 * status bytes (modem status, line status), which ftdiUtilities checks and strips.
 */
public class FtdiSerial extends UsbSerialDevice {
    private static final int FTDI_REQTYPE_HOST2DEVICE = 0x40;
    private static final int FTDI_SIO_RESET = 0;
    private static final int FTDI_SIO_MODEM_CTRL = 1;
    private static final int FTDI_SIO_SET_FLOW_CTRL = 2;
    private static final int FTDI_SIO_SET_BAUD_RATE = 3;
    private static final int FTDI_SIO_SET_DATA = 4;
    private static final int FTDI_SET_DTR_HIGH = 0x0101;
    private static final int FTDI_SET_RTS_HIGH = 0x0202;
    private static final int USB_TIMEOUT = 5000;
    private static final int PACKET_SIZE = 64;

    /** SIO_SET_DATA value: data bits in bits 0-7, parity in 8-10, stop bits in 11-13. 8N1. */
    private int currentSioSetData = 0x0008;

    private final UsbInterface mInterface;
    private BreakCallback breakCallback;
    private ErrorCallback errorCallback;

    public final FtdiUtilities ftdiUtilities = new FtdiUtilities();

    public FtdiSerial(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
        mInterface = device.getInterface(iface >= 0 ? iface : 0);
    }

    @Override
    public boolean open() {
        UsbEndpoint[] bulk = claimBulkEndpoints(mInterface);
        if (bulk == null || !openFtdi()) {
            isOpen = false;
            return false;
        }
        return startBulkIo(bulk);
    }

    @Override
    public void close() {
        controlCommand(FTDI_SIO_MODEM_CTRL, 0x0100, 0);
        controlCommand(FTDI_SIO_MODEM_CTRL, 0x0200, 0);
        closeBulkIo(mInterface);
    }

    /** The chip's own setup on the claimed interface. */
    private boolean openFtdi() {
        return controlCommand(FTDI_SIO_RESET, 0x0000, 0) >= 0
                && controlCommand(FTDI_SIO_SET_DATA, currentSioSetData, 0) >= 0
                && controlCommand(FTDI_SIO_SET_BAUD_RATE, baudDivisor(9600) & 0xffff, baudDivisor(9600) >> 16) >= 0
                && controlCommand(FTDI_SIO_SET_FLOW_CTRL, 0x0000, 0) >= 0
                && controlCommand(FTDI_SIO_MODEM_CTRL, FTDI_SET_DTR_HIGH, 0) >= 0
                && controlCommand(FTDI_SIO_MODEM_CTRL, FTDI_SET_RTS_HIGH, 0) >= 0;
    }

    private int controlCommand(int request, int value, int index) {
        return connection.controlTransfer(FTDI_REQTYPE_HOST2DEVICE, request, value, index, null, 0, USB_TIMEOUT);
    }

    /**
     * The chip divides 3 MHz by an integer plus a fraction in eighths; the fraction's code goes
     * in bits 14-16 (0x4138 for 9600 baud, 312.5).
     */
    static int baudDivisor(int baudRate) {
        final int[] fractionCode = {0, 3, 2, 4, 1, 5, 6, 7};
        int divisor3 = (48000000 + baudRate) / (2 * baudRate);
        int divisor = divisor3 >> 3 | fractionCode[divisor3 & 0x7] << 14;
        if (divisor == 1) {
            divisor = 0;
        } else if (divisor == 0x4001) {
            divisor = 1;
        }
        return divisor;
    }

    @Override
    public void setBaudRate(int baudRate) {
        int divisor = baudDivisor(baudRate);
        controlCommand(FTDI_SIO_SET_BAUD_RATE, divisor & 0xffff, divisor >> 16);
    }

    @Override
    public void setDataBits(int dataBits) {
        if (dataBits >= 5 && dataBits <= 8) {
            currentSioSetData = currentSioSetData & ~0xff | dataBits;
            controlCommand(FTDI_SIO_SET_DATA, currentSioSetData, 0);
        }
    }

    /** 1, 2, or 3 for one and a half stop bits; coded 0, 2 and 1 on the chip. */
    @Override
    public void setStopBits(int stopBits) {
        int code = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        currentSioSetData = currentSioSetData & ~(0x7 << 11) | code << 11;
        controlCommand(FTDI_SIO_SET_DATA, currentSioSetData, 0);
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space, the chip's own coding. */
    @Override
    public void setParity(int parity) {
        if (parity >= 0 && parity <= 4) {
            currentSioSetData = currentSioSetData & ~(0x7 << 8) | parity << 8;
            controlCommand(FTDI_SIO_SET_DATA, currentSioSetData, 0);
        }
    }

    /** 0 off, 1 RTS/CTS, 2 DTR/DSR, 3 XON/XOFF (DC1/DC3). */
    @Override
    public void setFlowControl(int flowControl) {
        switch (flowControl) {
            case 0:
                controlCommand(FTDI_SIO_SET_FLOW_CTRL, 0x0000, 0);
                break;
            case 1:
                controlCommand(FTDI_SIO_SET_FLOW_CTRL, 0x0000, 0x0100);
                break;
            case 2:
                controlCommand(FTDI_SIO_SET_FLOW_CTRL, 0x0000, 0x0200);
                break;
            case 3:
                controlCommand(FTDI_SIO_SET_FLOW_CTRL, 0x1311, 0x0400);
                break;
        }
    }

    @Override
    public void setBreakCallback(BreakCallback breakCallback) {
        this.breakCallback = breakCallback;
    }

    @Override
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /** The two status bytes at the start of each 64-byte packet. */
    public class FtdiUtilities {
        private boolean lastBreak;
        private boolean lastError;

        /**
         * Reads the line status byte of the first packet: a break (bit 4) goes to the break
         * callback, an overrun, parity or framing error (bits 1-3) to the error callback, each
         * when it changes.
         */
        public void checkModemStatus(byte[] data) {
            if (data.length < 2) {
                return;
            }
            boolean breakState = (data[1] & 0x10) != 0;
            boolean errorState = (data[1] & 0x0E) != 0;
            if (breakState != lastBreak && breakCallback != null) {
                breakCallback.onBreak(breakState);
            }
            if (errorState != lastError && errorCallback != null) {
                errorCallback.onError(errorState);
            }
            lastBreak = breakState;
            lastError = errorState;
        }

        /** The data without the two status bytes of each 64-byte packet. */
        public byte[] adaptArray(byte[] ftdiData) {
            int packets = (ftdiData.length + PACKET_SIZE - 1) / PACKET_SIZE;
            byte[] data = new byte[Math.max(0, ftdiData.length - 2 * packets)];
            int pos = 0;
            for (int start = 0; start < ftdiData.length; start += PACKET_SIZE) {
                int end = Math.min(start + PACKET_SIZE, ftdiData.length);
                if (end - start > 2) {
                    System.arraycopy(ftdiData, start + 2, data, pos, end - start - 2);
                    pos += end - start - 2;
                }
            }
            return data;
        }
    }
}
