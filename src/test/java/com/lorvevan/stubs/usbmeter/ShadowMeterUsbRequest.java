/*
 * Shadows UsbRequest so that it works with ShadowMeterUsbDeviceConnection. initialize stores the
 * connection and endpoint, and queue hands the real request and its buffer to that connection's
 * shadow. The shadow's requestWait later fills the buffer and returns the request. queue uses the
 * stored connection, so initialize must come first.
 */
package com.lorvevan.stubs.usbmeter;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/** Part of the stand-in USB meter: a UsbRequest that keeps its endpoint and queues on the meter's connection. */
@Implements(UsbRequest.class)
public class ShadowMeterUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected UsbEndpoint getEndpoint() {
        return endpoint;
    }

    /**
     * length is not used. The connection puts whatever the meter sends into the buffer, so the
     * buffer's remaining space is the only limit.
     */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ((ShadowMeterUsbDeviceConnection) Shadow.extract(connection)).queue(realRequest, buffer);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected void close() {
    }
}
