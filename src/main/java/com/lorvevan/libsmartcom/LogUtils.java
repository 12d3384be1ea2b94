/*
 * Provides static helpers for Android logging by level letter, an interruptible sleep, copying a
 * char array to a string, and lenient number parsing that treats blank input as zero.
 */
package com.lorvevan.libsmartcom;

import android.util.Log;

class LogUtils
{
	static int bufferSize = 1024;
	public static String lastLogTag = "";
	public static String lastLogMessage = "";

	/**
	 * Any level string other than v, d, i, w or e logs nothing.
	 */
	public static void logWithLevel(String tag, String msg, String level)
	{
		if (level.equals("v"))
		{
			Log.v(tag, msg);
		}
		else if (level.equals("d"))
		{
			Log.d(tag, msg);
		}
		else if (level.equals("i"))
		{
			Log.i(tag, msg);
		}
		else if (level.equals("w"))
		{
			Log.w(tag, msg);
		}
		else if (level.equals("e"))
		{
			Log.e(tag, msg);
		}
	}

	public static void logError(String tag, String msg)
	{
		logWithLevel(tag, msg, "e");
	}

	public static void logDebug(String tag, String msg)
	{
		logWithLevel(tag, msg, "d");
	}

	public static void sleepMillis(int intervalMillis)
	{
		try
		{
			Thread.sleep(intervalMillis);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static String charsToString(char[] chars, int len)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			sb.append(chars[i]);
		}

		return sb.toString();
	}

	public static String nullToEmpty(String str)
	{
		if (str == null)
			return "";

		// The literal text "null" is treated the same as a null reference.
		if (str.equals("null"))
			return "";

		return str;
	}

	/**
	 * null, "", "  " and "null" all give 0. Only the emptiness test uses trim, so " 5" reaches
	 * parseInt with its space and throws NumberFormatException.
	 */
	public static int parseIntOrZero(String str)
	{
		str = nullToEmpty(str);
		if (str.trim().length() == 0)
			return 0;

		return Integer.parseInt(str);
	}

	public static double parseDoubleOrZero(String str)
	{
		str = nullToEmpty(str);
		if (str.trim().length() == 0)
			return 0;

		return Double.parseDouble(str);
	}
}
