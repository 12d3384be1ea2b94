package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Driver of the Prolific PL2303 USB serial adapter: the chip's vendor setup, the CDC-style line
 * coding (baud rate, stop bits, parity, data bits) and the bulk endpoints that the read and write
 * threads of UsbSerialDevice use.
 */
public class Pl2303Serial extends UsbSerialDevice {
    private static final int PL2303_REQTYPE_HOST2DEVICE_VENDOR = 0x40;
    private static final int PL2303_REQTYPE_DEVICE2HOST_VENDOR = 0xC0;
    private static final int PL2303_REQTYPE_HOST2DEVICE = 0x21;
    private static final int PL2303_VENDOR_WRITE_REQUEST = 0x01;
    private static final int PL2303_SET_LINE_CODING = 0x20;
    private static final int PL2303_SET_CONTROL_REQUEST = 0x22;
    private static final int USB_TIMEOUT = 5000;

    /** Line coding: baud rate (4 bytes, little endian), stop bits, parity, data bits. 9600 8N1. */
    private final byte[] lineCoding = new byte[]{(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};

    private final UsbInterface mInterface;
    private BreakCallback breakCallback;
    private ErrorCallback errorCallback;

    public Pl2303Serial(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
        mInterface = device.getInterface(iface >= 0 ? iface : 0);
    }

    @Override
    public boolean open() {
        UsbEndpoint[] bulk = claimBulkEndpoints(mInterface);
        if (bulk == null || !openPl2303()) {
            isOpen = false;
            return false;
        }
        return startBulkIo(bulk);
    }

    @Override
    public void close() {
        closeBulkIo(mInterface);
    }

    /** The chip's own setup on the claimed interface. */
    private boolean openPl2303() {
        // The chip's start-up sequence of vendor reads and writes, then DTR/RTS on and the line
        // coding.
        byte[] buf = new byte[1];
        int[][] vendorSetup = {
                {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8484, 0}, {PL2303_REQTYPE_HOST2DEVICE_VENDOR, 0x0404, 0},
                {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8484, 0}, {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8383, 0},
                {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8484, 0}, {PL2303_REQTYPE_HOST2DEVICE_VENDOR, 0x0404, 1},
                {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8484, 0}, {PL2303_REQTYPE_DEVICE2HOST_VENDOR, 0x8383, 0},
                {PL2303_REQTYPE_HOST2DEVICE_VENDOR, 0x0000, 1}, {PL2303_REQTYPE_HOST2DEVICE_VENDOR, 0x0001, 0},
                {PL2303_REQTYPE_HOST2DEVICE_VENDOR, 0x0002, 0x0044}};
        for (int[] step : vendorSetup) {
            byte[] data = step[0] == PL2303_REQTYPE_DEVICE2HOST_VENDOR ? buf : null;
            if (controlCommand(step[0], PL2303_VENDOR_WRITE_REQUEST, step[1], step[2], data) < 0) {
                return false;
            }
        }
        return controlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_CONTROL_REQUEST, 0x0003, 0, null) >= 0
                && controlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING, 0x0000, 0, lineCoding) >= 0
                && controlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST, 0x0505, 0x1311, null) >= 0;
    }

    private int controlCommand(int reqType, int request, int value, int index, byte[] data) {
        int length = data == null ? 0 : data.length;
        return connection.controlTransfer(reqType, request, value, index, data, length, USB_TIMEOUT);
    }

    private void sendLineCoding() {
        controlCommand(PL2303_REQTYPE_HOST2DEVICE, PL2303_SET_LINE_CODING, 0x0000, 0, lineCoding);
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) (baudRate & 0xff);
        lineCoding[1] = (byte) (baudRate >> 8 & 0xff);
        lineCoding[2] = (byte) (baudRate >> 16 & 0xff);
        lineCoding[3] = (byte) (baudRate >> 24 & 0xff);
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        if (dataBits >= 5 && dataBits <= 8) {
            lineCoding[6] = (byte) dataBits;
            sendLineCoding();
        }
    }

    /** 1, 2, or 3 for one and a half stop bits; coded 0, 2 and 1 on the chip. */
    @Override
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        sendLineCoding();
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space, the chip's own coding. */
    @Override
    public void setParity(int parity) {
        if (parity >= 0 && parity <= 4) {
            lineCoding[5] = (byte) parity;
            sendLineCoding();
        }
    }

    /** 0 off, 1 RTS/CTS. */
    @Override
    public void setFlowControl(int flowControl) {
        if (flowControl == 0 || flowControl == 1) {
            controlCommand(PL2303_REQTYPE_HOST2DEVICE_VENDOR, PL2303_VENDOR_WRITE_REQUEST, 0x0000,
                    flowControl == 1 ? 0x61 : 0x00, null);
        }
    }

    /** The PL2303 reports line states on its interrupt endpoint, which this driver does not read. */
    @Override
    public void setBreakCallback(BreakCallback breakCallback) {
        this.breakCallback = breakCallback;
    }

    @Override
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }
}
