package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Base of the drivers that the factory names but this library does not carry (CDC ACM, CP210x,
 * CH34x): UsbService accepts only PL2303 and FTDI adapters, so open() reports that the device does
 * not work and the settings do nothing.
 */
abstract class UncarriedSerial extends UsbSerialDevice {
    UncarriedSerial(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean open() {
        isOpen = false;
        return false;
    }

    @Override
    public void close() {
        isOpen = false;
    }

    @Override
    public void setBaudRate(int baudRate) {
    }

    @Override
    public void setDataBits(int dataBits) {
    }

    @Override
    public void setStopBits(int stopBits) {
    }

    @Override
    public void setParity(int parity) {
    }

    @Override
    public void setFlowControl(int flowControl) {
    }

    @Override
    public void setBreakCallback(BreakCallback breakCallback) {
    }

    @Override
    public void setErrorCallback(ErrorCallback errorCallback) {
    }
}
