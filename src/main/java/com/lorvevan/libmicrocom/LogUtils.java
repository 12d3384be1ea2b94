/*
 * Static helpers for the library: Android logging chosen by a one-letter level, a sleep wrapper,
 * and string-to-number parsing that returns 0 instead of throwing.
 */
package com.lorvevan.libmicrocom;

import android.util.Log;

class LogUtils {
	public static String logTag = "";
	public static String logMessage = "";

    /**
     * Treats the literal text "null" like a null reference, so both become an empty string.
     */
    public static String nullToEmpty(String aStr) {
    	if(aStr==null) 
    		return "";
    	else if(aStr.equals("null"))
    		return "";
    	else
    		return aStr;
    }
    
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void logDebug(String tag, String message){
    	log(tag, message,"d");
    }

    public static void logError(String tag, String message){
    	log(tag, message,"e");
    }
    
    /**
     * A logType other than v, d, i, w or e logs nothing.
     */
    public static void log(String tag, String message, String logType){
		
		if(logType.equals("v")) 
			Log.v(tag, message);
		else if(logType.equals("d"))             
			Log.d(tag, message);
		else if(logType.equals("i"))
			Log.i(tag, message);
		else if(logType.equals("w"))
			Log.w(tag, message);
		else if(logType.equals("e"))
			Log.e(tag, message);
    } 
    
    /**
     * Blank, null or unparsable input yields 0.0 rather than an exception.
     */
    public static double parseDoubleSafe(String str){
    	str = nullToEmpty(str);
		double result = 0;	
		if(str.trim().length()==0) return result;
		
		try {
			result = Double.parseDouble(str);
		}
		catch(Exception e){
		}
		
		return result;
    } 

    /**
     * Only plain digit strings reach parseInt, so "-5" or " 7" give 0; a digit string too large
     * for int makes parseInt throw, which also gives 0.
     */
    public static int parseIntSafe(String str){
    	if(!isNumeric(str)) return 0;
		
		int result = 0;
		try {
			result = Integer.parseInt(str);
		}
		catch(Exception e){
		}
		
		return result;
    } 
    
    public static boolean isNumeric(String str)  
    {  
      if(str==null) return false;
      if(str.length()==0) return false;
      char[] chars = str.toCharArray();   
      
      for (char c:chars)
      {
        if (!Character.isDigit(c))
          return false;
      }
      
      return true;
    } 
    
	static int bufferSize = 1024;    
	
}
