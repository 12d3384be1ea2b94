package com.lorvevan.libmicrocom.usb.deviceid;

/**
 * Vendor and product ids of the Silicon Labs CP210x USB serial adapters.
 */
public class Cp2102Ids {
    private static final int[][] ids = {
            {0x10C4, 0xEA60}, {0x10C4, 0xEA61}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71},
            {0x10C4, 0xEA80}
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
