package com.lorvevan.libmicrocom.usb.deviceid;

/**
 * Vendor and product ids of the WCH CH340/CH341 USB serial adapters.
 */
public class Ch34xIds {
    private static final int[][] ids = {
            {0x1A86, 0x7523}, {0x1A86, 0x5523}, {0x4348, 0x5523}
    };

    public static boolean isDeviceSupported(int vendorId, int productId) {
        for (int[] id : ids) {
            if (id[0] == vendorId && id[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
