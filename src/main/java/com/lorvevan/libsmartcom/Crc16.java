package com.lorvevan.libsmartcom;

class Crc16
{
	// CRC-16 (polynomial 0x1021) over the first byteLen bytes, most significant bit first.
	public static int crc16(byte[] data, int byteLen)
	{
		return crc16(data, byteLen, 0);
	}

	/**
	 * Pass the previous result as crc to continue one checksum across several arrays.
	 */
	public static int crc16(byte[] data, int byteLen, int crc)
	{
		for (int i = 0; i < byteLen; i++)
		{
			for (int c = 0; c < 8; c++)
			{
				final int bit = ((data[i] >> (7 - c)) & 1) == 1 ? 1 : 0;
				final int c15 = ((crc >> 15) & 1) == 1 ? 1 : 0;
				crc <<= 1;
				if ((c15 ^ bit) != 0)
				{
					crc ^= 0x1021;
				}
			}
		}

		// The shifts let crc grow past 16 bits, so only the low 16 are kept.
		crc &= 0xFFFF;

		return crc;
	}
}
