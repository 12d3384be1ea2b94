/*
 * Formats bytes as upper-case hex text with a "0x" prefix and a trailing space per byte, e.g.
 * {0x0A, (byte)0xFF} gives "0x0A 0xFF "; a null array gives null.
 */
package com.lorvevan.libmicrocom.usb.util;

public class HexUtil {
    public HexUtil() {
    }

    public static String toHexString(byte[] block) {
        if( block != null ) {
            final String hex = "0123456789ABCDEF";
            StringBuilder buf = new StringBuilder(2*block.length);
            for( int index = 0; index <= block.length - 1; ++index) {
                // Masking with 0xf0 before the shift drops sign extension, so (byte)0xFF gives
                // nibble 15, not -1.
                int high_nibble = (block[index] & 0xf0) >> 4;
                int low_nibble = block[index] & 0x0f;
                // 문자열 버퍼로 변환
                buf.append("0x");
                buf.append(hex.charAt(high_nibble) );
                buf.append(hex.charAt(low_nibble) );
                buf.append(" ");
            }
            return buf.toString();
        } else {
            return null;
        }
    }
}
