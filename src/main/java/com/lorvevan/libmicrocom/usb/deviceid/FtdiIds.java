/*
 * Answers whether a vendor and product id pair is one of six fixed pairs, all with vendor 0x0403.
 */
package com.lorvevan.libmicrocom.usb.deviceid;

/**
 * Vendor and product ids of the FTDI USB serial adapters.
 */
public class FtdiIds {
    private static final int[][] ids = {
            {0x0403, 0x6001}, {0x0403, 0x6006}, {0x0403, 0x6010}, {0x0403, 0x6011},
            {0x0403, 0x6014}, {0x0403, 0x6015}
    };

    /**
     * Scans the pairs in order and returns at the first match; both ids must be equal.
     */
    public static boolean isDeviceSupported(int vendorId, int productId) {
        for (int[] id : ids) {
            if (id[0] == vendorId && id[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
