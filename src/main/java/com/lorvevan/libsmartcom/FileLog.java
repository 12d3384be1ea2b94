/*
 * Appends timestamped lines to a per-minute log file on external storage, only when
 * LibCommon.bDebugMode is set and the storage is mounted read-write. writeLog refreshes the
 * storage flags, builds a millisecond timestamp prefix, and opens the file from getLogFile in
 * append mode for each line. dumpSamplesAsync copies a sample array into a daemon DumpTask thread.
 * That thread formats the samples as one header line and one line of space-separated values and
 * passes them to writeLog.
 */
package com.lorvevan.libsmartcom;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

// Writing Log File
class FileLog
{
	private static boolean readable = false;
	private static boolean writable = false;
	private static long startTime;

	/* write log file in 'external storage' path */
	public static void writeLog(String message)
	{
		if (!LibCommon.bDebugMode)
			return;
		
		// The storage state is checked again on each call, because the media can be unmounted
		// while the app runs.
		if (isLogEnabled())
		{
			// Date object
			Calendar calendar = Calendar.getInstance();

			String strLog = new SimpleDateFormat(
			     "yyyy/MM/dd HH:mm:ss.SSS").format(
			     calendar.getTime())
			     + ": "
			     + message;

			BufferedWriter writer = null;
			PrintWriter printWriter = null;
			FileWriter fileWriter = null;
			
			try
			{
				File file = getLogFile();
				if (file == null)
					return;

				// Append mode lets successive lines in the same minute accumulate in one file.
				fileWriter = new FileWriter(file, true);
				writer = new BufferedWriter(fileWriter);
				printWriter = new PrintWriter(writer);

				printWriter.println(strLog);

				printWriter.close();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The finally block also covers the path where opening the file throws; calling
				// close again on an already closed writer has no effect.
				if (printWriter != null)
					printWriter.close();
				
				if (writer != null)
				{
					try
					{
						writer.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				if (fileWriter != null)
				{
					try
					{
						fileWriter.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}

			}
		}
		else
		{
			Log.e("FileLog", "isExternalStorageAvailableAndWriteable error");
		}
	}

	/**
	 * Returns true only for MEDIA_MOUNTED; a read-only mount sets readable but not writable.
	 */
	public static boolean isLogEnabled()
	{
		updateStorageState();
		
		if (!readable)
			return false;

		if (!writable)
			return false;

		return true;		
	}

	private static void updateStorageState()
	{
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			// We can read and write the media
			writable = true;
			readable = true;
		}
		else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			// We can only read the media
			readable = true;
			writable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			writable = false;
			readable = false;

		}
	}

	
	/**
	* @return the log file for the current minute, or null if the log directory is unusable
	*/
	private static File getLogFile()
	{
      File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),		"SMART Terminal/log");
      
      if (!appDir.exists())
      {
          // The mkdirs result is not used; the isDirectory test below decides whether a file is
          // returned.
          appDir.mkdirs();
      }

  	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm");

  	 // The name is the device model, an underscore, the yyyyMMdd_HHmm time and ".log", so a new
  	 // file begins each minute.
  	 String fileName = Build.MODEL + "_" + formatter.format(Calendar.getInstance().getTime())+".log";
  	 
      File retFile = null;
      if (appDir.isDirectory() == true) {
          retFile = new File(appDir,fileName);
      }

      if (retFile != null && !retFile.exists()) {
          try {
              retFile.createNewFile(); }
          catch (IOException e)
          {
              e.printStackTrace();
          }
      }
      else
      {
          // Also reached when the directory is unusable and retFile is null.
          Log.i("FileLog", fileName+" exists");
      }

  	return retFile;
 	}
	
  /**
   * Instance method because DumpTask is an inner class; the daemon flag keeps the thread from
   * blocking process exit.
   */
  public void dumpSamplesAsync(short[] nSamples, int sampleCount, int nOrderIdx,  long signalTime)
  {
    DumpTask newTask = new DumpTask(nSamples, sampleCount, nOrderIdx,  signalTime);
    newTask.setDaemon(true);
    newTask.start();
  }

  private class DumpTask extends Thread
  {

    private short[] samples;
    private int sampleCount = 0;
    private int orderIndex = 0;
    private long timestamp = 0;

    public DumpTask(short[] nSamples, int count, int nOrderIdx, long signalTime)
    {
      orderIndex = nOrderIdx;
      timestamp = signalTime;
      // Taking a copy lets the caller reuse its buffer at once; count must not exceed
      // nSamples.length or the copy throws ArrayIndexOutOfBoundsException.
      copySamples(nSamples, count);
    }

    private void copySamples(short[] nSamples, int count)
    {
      sampleCount = count;
      samples = new short[sampleCount];
      
      for (int i = 0; i < sampleCount; i++)
      {
        samples[i] = nSamples[i];
      }
    }

    public String formatSamples(short[] nSamples, int count)
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < count; i++)
      {
        // Each value gets a leading space, so {3, -2} with count 2 gives " 3 -2" and then a
        // newline.
        sb.append(" " + nSamples[i]);
      }
      sb.append("\n");
      return sb.toString();
    }

    @Override
    public void run()
    {
      super.run();

      // The header holds the timestamp, a row of # signs, the sample count and "nOrderIdx;"
      // followed by the order index.
      String recordData =
					new StringBuffer().append(timestamp + "########################  " + sampleCount + " nOrderIdx;" + orderIndex + "\n")
						.append(formatSamples(samples, sampleCount))
						.toString();
				writeLog(recordData);
      }		
	}
}
