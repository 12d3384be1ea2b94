package com.lorvevan.stubs.usbmeter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Part of the stand-in USB meter (UsbMeter): a UsbDeviceConnection whose transfers reach the
 * meter that was attached when the interface was claimed. Control transfers and bulk OUT writes go to it; requestWait completes the
 * queued UsbRequest with the bytes the meter sends.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMeterUsbDeviceConnection {
    static volatile UsbMeter attached;
    /** Whether the app holds the meter's port: from claiming its interface until closing the connection. */
    private static volatile boolean open;
    private UsbMeter meter;
    private UsbRequest queued;
    private ByteBuffer queuedBuffer;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        meter = attached;
        open = meter != null && meter.isPlugged();
        return open;
    }

    public static boolean isOpen() {
        return open;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return meter.control(requestType, request, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? meter.write(buffer, length) : -1;
    }

    synchronized void queue(UsbRequest request, ByteBuffer buffer) {
        queued = request;
        queuedBuffer = buffer;
    }

    /** Waits a little for the meter's next bytes; null when none came or no request is queued. */
    @Implementation
    protected UsbRequest requestWait() throws InterruptedException {
        UsbRequest request;
        ByteBuffer buffer;
        synchronized (this) {
            request = queued;
            buffer = queuedBuffer;
        }
        if (request == null) {
            Thread.sleep(20);
            return null;
        }
        byte[] data = meter.read(100);
        if (data == null) {
            return null;
        }
        synchronized (this) {
            queued = null;
            buffer.put(data);
        }
        return request;
    }
}
