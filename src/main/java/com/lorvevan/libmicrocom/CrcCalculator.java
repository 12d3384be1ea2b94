package com.lorvevan.libmicrocom;

/**
 * CRC-16 of the meter frames: polynomial 0x1021, start value 0, most significant bit first, no
 * final XOR (the command byte '!' gives 0x3443, '"' gives 0x0420).
 */
class CrcCalculator {
    public static int compute(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
