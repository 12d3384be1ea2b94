/*
 * Answers whether a vendor and product id pair is one of thirteen fixed pairs, all with vendor
 * 0x067B.
 */
package com.lorvevan.libmicrocom.usb.deviceid;

/**
 * Vendor and product ids of the Prolific PL2303 USB serial adapters.
 */
public class Pl2303Ids {
    private static final int[][] ids = {
            {0x067B, 0x2303}, {0x067B, 0x04BB}, {0x067B, 0x1234}, {0x067B, 0xAAA0},
            {0x067B, 0xAAA2}, {0x067B, 0x0611}, {0x067B, 0x0612}, {0x067B, 0x0609}, {0x067B, 0x331A},
            {0x067B, 0x0307}, {0x067B, 0x23A3}, {0x067B, 0x23C3}, {0x067B, 0x23D3}
    };

    /**
     * Scans the pairs in order and returns true at the first pair whose vendor and product ids
     * both match; any other pair gives false.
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
