package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** The Silicon Labs CP210x driver named by the factory; not carried (see UncarriedSerial). */
public class Cp2102Serial extends UncarriedSerial {
    public Cp2102Serial(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
    }
}
