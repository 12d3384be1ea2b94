package com.lorvevan.libsmartcom;

class SampleData
{
	public String hexValues;
	public String charValues;
	public int meterType;
	public String text;
	public boolean received;

	public SampleData()
	{
		reset();
	}

	void reset()
	{
		charValues = "";
		hexValues = "";
		text = "";
		received = false;
		meterType = 100;
	}

	/**
	 * direction is 100 for received data and 200 for sent data; received turns true only for 100,
	 * and only reset() clears it. Chars {'A','B'} give hexValues "0x41 0x42" and charValues "A B".
	 */
	public void setSamples(char[] chars, int len, int direction, int meterType)
	{
		if (direction == 100)
			received = true;

		this.meterType = meterType;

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
		charValues = db.toString();
	}
}
