package com.lorvevan.libsmartcom;

class SampleData
{
	public String hexValues;
	public String decimalValues;
	public int level;
	public String text;
	public boolean hasData;

	public SampleData()
	{
		reset();
	}

	void reset()
	{
		decimalValues = "";
		hexValues = "";
		text = "";
		hasData = false;
		level = 100;
	}

	/**
	 * hasData turns true only when offsetBytes is 100, and only reset() clears it. Chars {'A','B'}
	 * give hexValues "0x41 0x42" and decimalValues "A B".
	 */
	public void setSamples(char[] chars, int len, int offsetBytes, int norm)
	{
		if (offsetBytes == 100)
			hasData = true;

		level = norm;

		StringBuffer sb = new StringBuffer();
		StringBuffer db = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			
			if (i > 0)
			{
				sb.append(" ");
				db.append(" ");
			}
			
			sb.append("0x" + Integer.toHexString(chars[i]));
			db.append(chars[i]);
		}

		hexValues = sb.toString();
		decimalValues = db.toString();
	}
}
