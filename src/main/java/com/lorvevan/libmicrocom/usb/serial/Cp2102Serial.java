package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * The Silicon Labs CP210x driver named by the factory. UsbService accepts only PL2303 and FTDI adapters, so this
 * driver is not carried: open() reports that the device does not work and the settings do nothing.
 */
public class Cp2102Serial extends UsbSerialDevice {
    public Cp2102Serial(UsbDevice device, UsbDeviceConnection connection, int iface) {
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
