package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** The WCH CH340/CH341 driver named by the factory; not carried (see UncarriedSerial). */
public class Ch34xSerial extends UncarriedSerial {
    public Ch34xSerial(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
    }
}
