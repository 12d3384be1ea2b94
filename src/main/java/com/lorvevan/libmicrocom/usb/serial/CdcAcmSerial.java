package com.lorvevan.libmicrocom.usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** The CDC ACM class driver named by the factory; not carried (see UncarriedSerial). */
public class CdcAcmSerial extends UncarriedSerial {
    public CdcAcmSerial(UsbDevice device, UsbDeviceConnection connection, int iface) {
        super(device, connection);
    }
}
