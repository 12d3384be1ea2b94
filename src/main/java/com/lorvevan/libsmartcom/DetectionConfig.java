/*
 * Holds process-wide detection settings as static fields with built-in defaults, and overwrites
 * them from a key/value map. loadConfig runs one apply step per key. Each apply step checks that
 * the key is present and checks the runtime class of its value (Long, Double or Boolean), converts
 * the value and hands it to a setter. Keys that are absent, or whose values have another type,
 * leave the current setting unchanged. The first loadConfig call also logs a summary and calls
 * LibComSmart.initialize(); later calls only update the fields.
 */
package com.lorvevan.libsmartcom;

import java.util.Map;

class DetectionConfig
{
	public static boolean verbose = false;
	public static double ratioPower = 1.;
	public static double ratioPower120 = 0.2;
	public static float maximumPowerLevel = 1.0f; // MAXIMUM Power
	public static float powerScale = 1.0f;
	public static boolean powerEnabled = false;
	public static double freqOfTone = 18000.;
	public static int filterStep = 3;
	public static int filterStep120 = 0;
	/**
	 * setFilterStep always writes the same value here as into filterStep, so this copy keeps the
	 * last configured step.
	 */
	public static int filterStepBackup = 3; // preserve the filterStep to
	                                        // backup
	public static boolean useToneSample = false;
	public static boolean useLoudness = false;
	public static int loudnessGain = 6500;

	private static boolean busy = false;
	private static boolean active = false;
	/**
	 * Set true by the first loadConfig call; it gates the one-time summary log and the
	 * LibComSmart.initialize() call.
	 */
	private static boolean configLoaded = false;

	public static int startSignalAmtMin = 400;
	public static boolean dBufferEnabled = false;
	private static char marker;
	public static int recSamplingRate = 44100;
	public static double highBitCntMax = 0;

	/**
	 * Zero means "keep the current value", so the map cannot set this field to 0; the other
	 * zero-guarded setters below follow the same rule.
	 */
	private static void setRatioPower120(double value)
	{
		if (value != 0)
			ratioPower120 = value;
	}
	
	public static void setMaximumPowerLevel(float value)
	{
		if (value != 0)
			maximumPowerLevel = value;
	}
	
	private static void setFilterStep120(int value)
	{
		if (value != 0)
			filterStep120 = value;
	}

	/**
	 * The boxed argument is unboxed for the comparison; applyHighBitCntMax passes a double that is
	 * autoboxed here.
	 */
	private static void setHighBitCntMax(Double value)
	{
		if (value != 0)
			highBitCntMax = value;
	}

	/**
	 * Accepts a whole number or a fraction, so a Long 2 becomes 2.0. A key mapped to null makes
	 * getClass() throw NullPointerException.
	 */
	private static void applyRatioPower120(String propName,
	     Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			double mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).doubleValue();
			}
			else if (mapClass.equals(Double.class))
			{
				mapValue = ((Double) map.get(propName)).doubleValue();
			}
			else
			{
				return;
			}
			setRatioPower120(mapValue);
		}
	}

	/**
	 * Each key is handled independently, so the order of these calls does not change the resulting
	 * values.
	 */
	public static void loadConfig(Map<String, Object> config)
	{
		applyDBufferEnabled("dBuffer", config); // boolean
		applyMaximumPowerLevel("maximumPowerLevel", config);
		applyFreqOfTone("freqOfTone", config); // Long or Double
		applyRecSamplingRate("recSamplingRate", config);
		applyStartSignalAmtMin("nStartSignalAmtMin", config);
		applyPowerEnabled("dPower", config);
		applyFilterStep("nFilterStep", config); // Long
		applyHighBitCntMax("dHighBitCntMax", config);
		applyRatioPower("dRatioPower", config);
		applyFilterStep120("nFilterStep120", config);
		applyRatioPower120("dRatioPower120", config);

		// configLoaded is set before initialize() runs, so any later loadConfig call, including
		// one made during initialization, skips this block.
		if (!configLoaded)
		{
			LogUtils.logError(
			     "LibComPhone",
			     "dBuffer:" + dBufferEnabled
			     + " dPower:" + powerEnabled
			     + " dRatioPower:"
			     + ratioPower
			     + " freqOfTone:" + freqOfTone
			     + " nFilterStep:" + filterStep
			     + " dHighBitCntMax:" + highBitCntMax
			     + "nStartSignalAmtMin:" + startSignalAmtMin);
			configLoaded = true;

			LibComSmart.initialize();
		}
	}

	private static void setRatioPower(double value)
	{
		if (value != 0)
			ratioPower = value;
	}

	/**
	 * Unlike the other setters, 0 is accepted here and only negative values are ignored, so the
	 * map can turn the step down to 0.
	 */
	private static void setFilterStep(int value)
	{
		if (value >= 0)
		{
			filterStep = value;

			// backup the filter value
			filterStepBackup = value;
		}
	}

	/**
	 * Only a Long is accepted, so a Double such as 2.0 is ignored and filterStep120 keeps its
	 * value.
	 */
	private static void applyFilterStep120(String propName,
	     Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();

			if (mapClass.equals(Long.class))
			{
				// intValue keeps the low 32 bits of the Long, so values beyond the int range wrap.
				int mapValue = ((Long) map.get(propName)).intValue();
				setFilterStep120(mapValue);
			}
			else
			{
				return;
			}
		}
	}

	private static void setFreqOfTone(double value)
	{
		if (value != 0)
			freqOfTone = value;
	}

	/**
	 * Each accepted change is written to the error log.
	 */
	private static void setRecSamplingRate(int value)
	{
		if (value != 0)
		{
			recSamplingRate = value;

			LogUtils.logError("LibComPhone", "setRecSamplingRate (RECORDER_SAMPLERATE):" + recSamplingRate);
		}
	}

	private static void applyRatioPower(String propName, Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			double mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).doubleValue();
			}
			else if (mapClass.equals(Double.class))
			{
				mapValue = ((Double) map.get(propName)).doubleValue();
			}
			else
			{
				return;
			}
			setRatioPower(mapValue);
		}
	}

	private static void setStartSignalAmtMin(int value)
	{
		if (value != 0)
			startSignalAmtMin = value;
	}

	/**
	 * A Double value for this key is ignored because only Long passes the check.
	 */
	private static void applyFilterStep(String propName, Map<String, Object> map)
	{
		if (map.containsKey(propName)
		     && map.get(propName).getClass().equals(Long.class))
		{
			int mapValue = ((Long) map.get(propName)).intValue();
			setFilterStep(mapValue);
		}
	}

	private static void applyHighBitCntMax(String propName,
	     Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			double mapValue = 0;
			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).doubleValue();
			}
			else if (mapClass.equals(Double.class))
			{
				mapValue = ((Double) map.get(propName)).doubleValue();
			}
			else
			{
				return;
			}

			setHighBitCntMax(mapValue);
		}
	}

	private static void applyPowerEnabled(String propName,
	     Map<String, Object> map)
	{
		// Only a Boolean is taken; a string such as "true" leaves powerEnabled unchanged.
		if (map.containsKey(propName)
		     && map.get(propName).getClass().equals(Boolean.class))
		{
			powerEnabled = (Boolean) map.get(propName);
		}
	}

	private static void applyFreqOfTone(String propName, Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			double mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).doubleValue();
			}
			else if (mapClass.equals(Double.class))
			{
				mapValue = ((Double) map.get(propName)).doubleValue();
			}
			else
			{
				return;
			}

			setFreqOfTone(mapValue);
		}
	}

	private static void applyRecSamplingRate(String propName,
	     Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			int mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).intValue();
			}
			else if (mapClass.equals(Double.class))
			{
				// intValue drops the fraction, so 44100.7 becomes 44100.
				mapValue = ((Double) map.get(propName)).intValue();
			}
			else
			{
				return;
			}

			setRecSamplingRate(mapValue);
		}
	}

	private static void applyStartSignalAmtMin(String propName,
	     Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			int mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).intValue();
			}
			else if (mapClass.equals(Double.class))
			{
				// As with the sampling rate, a fractional value is truncated toward zero, so 400.9
				// becomes 400.
				mapValue = ((Double) map.get(propName)).intValue();
			}
			else
			{
				return;
			}

			setStartSignalAmtMin(mapValue);
		}
	}
	
	private static void applyMaximumPowerLevel(String propName, Map<String, Object> map)
	{
		if (map.containsKey(propName))
		{
			Class<?> mapClass = map.get(propName).getClass();
			float mapValue = 0;

			if (mapClass.equals(Long.class))
			{
				mapValue = ((Long) map.get(propName)).floatValue();
			}
			else if (mapClass.equals(Double.class))
			{
				// The double is narrowed to float, so precision beyond float range is lost.
				mapValue = (float)((Double) map.get(propName)).doubleValue();
			}
			else
			{
				return;
			}

			setMaximumPowerLevel(mapValue);
		}
	}
	

	private static void applyDBufferEnabled(String propName,
	     Map<String, Object> map)
	{
		// Only a Boolean changes dBufferEnabled.
		if (map.containsKey(propName)
		     && map.get(propName).getClass().equals(Boolean.class))
		{
			dBufferEnabled = (Boolean) map.get(propName);
		}
	}
}
