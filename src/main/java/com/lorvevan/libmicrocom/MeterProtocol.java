/*
 * Speaks a framed serial protocol with a meter, where each frame is '(', a one-character command,
 * a fixed-length payload, two CRC bytes and ')'. onReceive passes raw characters to parsePacket,
 * which finds and validates a frame; the frame then goes to handlePacket, or a NAK string is sent
 * back through the LibComOnParser given to the constructor. handlePacket moves a static status
 * through connection, strip and measurement states, copies reported fields into LibComOnParser
 * statics, replies with an ACK and posts status changes to the Handler from setHandler. All state
 * is static, so the constructor must run before writeData or handlePacket.
 */
package com.lorvevan.libmicrocom;

import android.os.Handler;
import android.os.Message;

class MeterProtocol {
    private static Handler _handler;
    
    /**
     * Set by onReceive when a '!' frame arrives while _awaitingAck is true.
     */
    public static boolean _ackReceived = false;
    private static LibComOnParser mRequester = null;
    private static String sQCStatus  = "";
    private static String sPCBVersion= "";
    private static String sLOTInfo = "";
    private static String sTemperature = "";
    private static String sADValue = "";
    private static String sUnit = "";
    private static String sSerialNo = "";
    private static String sFWVersion = "";
    private static String sCodeNo = "";    
    /**
     * igAppStatus is the state from the latest packet; lastAppStatus is the last state posted to
     * the handler, so a post happens only on a change.
     */
    private static int igAppStatus = 0;
    private static int lastAppStatus = 0;
    private static int glucoseResult = 0;
    /**
     * Slope and offset pairs per strip code, 32 entries each, indexed by code minus 8 for codes 8
     * to 39.
     */
    private static double dvalSlope[] = {6.3, 5.1, 5.1, 5.3, 5.1, 5.3, 5.3, 6.3, 6.9, 5.5, 5.5, 5.7, 5.5, 5.7, 5.7, 6.3, 6.9, 6.7, 6.7, 5.9, 6.7, 5.9, 5.9, 6.3, 6.9, 6.5, 6.5, 6.1, 6.5, 6.1, 6.1, 6.3};
    private static double dvalOffset[] = {40.0, 20.0, 40.0, 20.0, 60.0, 40.0, 60.0, 40.0, 20.0, 20.0, 40.0, 20.0, 60.0, 40.0, 60.0, 20.0, 40.0, 20.0, 40.0, 20.0, 60.0, 40.0, 60.0, 60.0, 60.0, 20.0, 40.0, 20.0, 60.0, 40.0, 60.0, 40.0};
    /**
     * While true, onReceive consumes the next frame as an ACK check instead of handling it.
     */
    public static boolean _awaitingAck = false;
    
    public MeterProtocol(LibComOnParser parser){
    	mRequester = parser;
    }
    
    /**
     * type holds the command character, or an error code from 200 to 204 set by parsePacket;
     * payload stays null for frames with no data bytes.
     */
    public static class Packet
    {
        char type = (char)0;
        char[] payload = null;

        Packet() {}
    };
    
    public static int calcGlucose(double aTemperature, int aCode, int aAD)
    {
    	int 	glucoseResult = 0;
    	double	dvalA, dvalCalcGlucose, dvalCalcGlucoseTemp;
    	int		aValIdx;
    	double	aTempCoef;
    	
    	// Calculate glucose level.
    	if( aCode >=8 && aCode<=39) {
    		// Maps AD through the code's line, then scales by temperature: code 8 uses slope 6.3
    		// and offset 40, so AD 670 gives (670-40)/6.3 = 100, and at 20 degrees the factor
    		// 1+1.5*4/100 = 1.06 gives 106 after the int cast truncates. Codes outside 8 to 39
    		// return 0.
    		aValIdx = aCode-8;
    		dvalA = dvalSlope[aValIdx];
    		dvalCalcGlucose = (aAD-dvalOffset[aValIdx])/dvalA;
    		aTempCoef =	1 +	1.5 * (24-aTemperature)/100;
    		dvalCalcGlucoseTemp = dvalCalcGlucose * aTempCoef;
    		glucoseResult = (int) dvalCalcGlucoseTemp;
    		
    		LogUtils.logDebug("LibComOnParserNeo", "aCalcGlucose:"+dvalCalcGlucose+" aValIdx:"+aValIdx+" aTempCoef:"+aTempCoef+" aCalcGlucoseTemp:"+dvalCalcGlucoseTemp+" glucoseResult:"+glucoseResult+" a_Temperature:"+aTemperature);
    	}
    	
    	return	glucoseResult;
    }
    
    /**
     * Logs the current state with the fields relevant to it; unlisted values fall to the default
     * message.
     */
    private static void printAppStatus()
    {
    	String	strDebugMsg = "";

    	switch(igAppStatus)
    	{
    		case LibCommon.APP_STAT_WAIT_BLOOD:
    			strDebugMsg = "######### APP_STAT_WAIT_BLOOD #########: "+sCodeNo;
    			break;
    		case LibCommon.APP_STAT_WAIT_BLOOD_E1:
    			strDebugMsg = "######### APP_STAT_WAIT_BLOOD_E1 #########";
    			break;
    		case LibCommon.APP_STAT_CONNECT_1:
    			strDebugMsg = "######### APP_STAT_CONNECT_1 #########"; 
    			break;
    		case LibCommon.APP_STAT_CONNECT_2:
    			strDebugMsg = "######### APP_STAT_CONNECT_2 ######### : "+sSerialNo;
    			break; 
    		case LibCommon.APP_STAT_CONNECT_3:
    			strDebugMsg = "######### APP_STAT_CONNECT_3 ######### : "+sQCStatus;
    			break; 
    		case LibCommon.APP_STAT_CONNECT_4:
    			strDebugMsg = "######### APP_STAT_CONNECT_4 ######### : "+sFWVersion;
    			break; 
    		case LibCommon.APP_STAT_CONNECT_5:
    			strDebugMsg = "######### APP_STAT_CONNECT_5 ######### : "+sPCBVersion;
    			break; 
    		case LibCommon.APP_STAT_CONNECT_6:
    			strDebugMsg = "######### APP_STAT_CONNECT_6 ######### : "+sLOTInfo; 
    			break;
    		case LibCommon.APP_STAT_CONNECT_7:
    			strDebugMsg = "######### APP_STAT_CONNECT_7 ######### : "+sUnit;
    			break;
    		case LibCommon.APP_STAT_CONNECT_8:
    			strDebugMsg = "######### APP_STAT_CONNECT_8 ######### : "+sLOTInfo+", "+sUnit+", "+sQCStatus+", "+sPCBVersion+", "+sSerialNo+", "+sFWVersion;
    			break;
    		case LibCommon.APP_STAT_WAIT_STRIP_1:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_1 #########"; 
    			break; 
    		case LibCommon.APP_STAT_WAIT_STRIP_2:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_2 #########"; 
    			break; 
    		case LibCommon.APP_STAT_WAIT_STRIP_E1:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_E1 #########"; 
    			break; 
    		case LibCommon.APP_STAT_WAIT_STRIP_E2:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_E2 #########"; 
    			break;
    		case LibCommon.APP_STAT_WAIT_STRIP_E3:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_E3 #########"; 
    			break;
    		case LibCommon.APP_STAT_WAIT_STRIP_E4L:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_E4L #########"; 
    			break;
    		case LibCommon.APP_STAT_WAIT_STRIP_E4H:
    			strDebugMsg = "######### APP_STAT_WAIT_STRIP_E4H #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_1:
    			strDebugMsg = "######### APP_STAT_MEASURING_1 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_2:
    			strDebugMsg = "######### APP_STAT_MEASURING_2 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_3:
    			strDebugMsg = "######### APP_STAT_MEASURING_3 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_4:
    			strDebugMsg = "######### APP_STAT_MEASURING_4 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_5:
    			strDebugMsg = "######### APP_STAT_MEASURING_5 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURING_E1:
    			strDebugMsg = "######### APP_STAT_MEASURING_E1 #########"; 
    			break;
    		case LibCommon.APP_STAT_MEASURE_RESULT:
    			strDebugMsg = "######### APP_STAT_MEASURE_RESULT ######### :  AD:"+sADValue+" Temperature:"+sTemperature+" Code:"+sCodeNo;
    			break;
    		default:
    			strDebugMsg = "######### Unknown App Status!!! #########";
    			break;
    	}    			
    	LogUtils.logDebug("LibComOnParserNeo", "printAppStatus: "+strDebugMsg+" igInsertStatus:"+ LibCommon.igInsertStatus);  				
    }    
	
	/**
	 * Builds a hex text frame "28 <command> <data> <crc hi> <crc lo> 29" and hands it to sendHEX.
	 * Each data char is cast to a byte, so only its low 8 bits are sent.
	 */
	public static void writeData(byte command, String dataStr, boolean aWaitAck)
	{
	  LogUtils.logDebug("LibComOnParserNeo", "writeData:"+dataStr);
	  int aParamLength = dataStr.length();
	  byte  mBuff[] = new byte[aParamLength+1];
	  mBuff[0] = command;
	  for(int i=1;i<aParamLength+1;i++)
	   mBuff[i] = (byte)dataStr.charAt(i-1);    
	  
	  String strFrame="28";
	  for(int i=0;i<mBuff.length;i++){
		  strFrame += " "+String.format("%02x", mBuff[i]);
	  }
	  
	  // The CRC covers the command and data bytes only, not the '(' and ')' markers;
	  // computeChecksum covers the same span on received frames.
	  int crcVal = CrcCalculator.compute(mBuff,mBuff.length);
	  
	  // CRC bytes equal to ETX (0x29) are sent as 0x2A
	  byte hiVal = (byte)((crcVal & 0xff00)>>8);
	  byte loVal = (byte) (crcVal & 0xff); 	  
	  if(hiVal==0x29) hiVal = (byte)0x2A;
	  if(loVal==0x29) loVal=(byte)0x2A;
	  
	  // Shifting sign-extends hiVal, so the mask keeps just its 8 bits: for example, byte 0xA1
	  // becomes 0xA100 rather than a negative number.
	  int	a_CRCCheckSum = (hiVal<<8) & 0xff00;
	  a_CRCCheckSum |=  loVal & 0xff; 
        
	  // %04x always yields four hex digits, which are split here into the high and low byte pairs.
	  strFrame += " "+String.format("%04x", a_CRCCheckSum).substring(0, 2);
	  strFrame += " "+String.format("%04x", a_CRCCheckSum).substring(2, 4);
	  strFrame += " "+"29";
    
	  // Set before sending, so a reply that arrives right after sendHEX is already treated as the
	  // ACK.
	  _awaitingAck = aWaitAck;
	  
      mRequester.sendHEX(strFrame);
	}     

	public static void updateGlucose(double a_Temperature)
	{
		int	aAD = 0;
		
		// Reads AD and code from the last 'j' payload; non-numeric text parses to 0, and code 0
		// falls outside 8 to 39, which gives a result of 0.
		aAD = LogUtils.parseIntSafe(sADValue);
		int aCode = LogUtils.parseIntSafe(sCodeNo);

		// The calculation uses the strip code the meter reported with the result.
		glucoseResult = calcGlucose( a_Temperature, aCode, aAD);
		LibComOnParser.glucoseResult = glucoseResult;
	}    

	/**
	 * Posts a Message with the status in arg1 and the payload string in obj; does nothing until
	 * setHandler has been called.
	 */
	private static void postToHandler(int msgType, String msgValue) {
        if(_handler != null) {    		
	        Message msg = new Message();
	        msg.arg1 = msgType;
	        msg.obj = msgValue;

	        _handler.sendMessage(msg);
        }	
	}
    
    public static void handlePacket(Packet pkt) {
        String payload = "";
        
        // Frames without data leave payload as an empty string.
        if (pkt.payload != null) {  	
	        StringBuffer strBuf	= new StringBuffer();			
			for(char c : pkt.payload){
				strBuf.append(c); 
			} 
			payload	= strBuf.toString();
        }

		// '@' and the upper-case commands only set the state, while the lower-case ones also carry
		// data.
		if (pkt.type == '@')
		{
			igAppStatus = LibCommon.APP_STAT_CONNECT_1;
		}	    
	    else if (pkt.type == 'A')
		{		
	    	igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_1;
	    	LibCommon.igInsertStatus = true;
		}
	    else if (pkt.type == 'B')
		{		
	    	igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_2;
		}		
	    else if (pkt.type == 'C')
		{		
	    	igAppStatus = LibCommon.APP_STAT_WAIT_BLOOD;
		}		
	    else if (pkt.type == 'D')
		{
			igAppStatus = LibCommon.APP_STAT_MEASURING_1;
		}
	    else if (pkt.type == 'E')
		{		
			igAppStatus = LibCommon.APP_STAT_MEASURING_2;
		}
	    else if (pkt.type == 'F')
		{
			igAppStatus = LibCommon.APP_STAT_MEASURING_3;
		}
	    else if (pkt.type == 'G')
		{
			igAppStatus = LibCommon.APP_STAT_MEASURING_4;
		}
	    else if (pkt.type == 'H')
		{
			igAppStatus = LibCommon.APP_STAT_MEASURING_5;
		}
	    else if (pkt.type == 'I')
		{
			igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_E1;
		}
	    else if (pkt.type == 'J')
		{
			igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_E2;
		}
	    else if (pkt.type == 'K')
		{
			igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_E3;
		}
	    else if (pkt.type == 'L')
		{
			igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_E4L;
		}
	    else if (pkt.type == 'M')
		{
			igAppStatus = LibCommon.APP_STAT_WAIT_STRIP_E4H;
		}
	    else if (pkt.type == 'N')
		{			
			igAppStatus = LibCommon.APP_STAT_WAIT_BLOOD_E1;
		}
	    else if (pkt.type == 'O')
		{
			igAppStatus = LibCommon.APP_STAT_MEASURING_E1;
		}
		else if (pkt.type == 'a')
		{
	    	sSerialNo = payload;
	    	LibComOnParser.sSerialNo = sSerialNo;
			// Connection steps advance only in order: '@', 'a', 'b', 'c', 'i', 'd' and 'k' move
			// the state from CONNECT_1 to CONNECT_7, each only from the state just before it,
			// while the reported field is stored regardless.
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_1)
				igAppStatus = LibCommon.APP_STAT_CONNECT_2;
		}
		else if (pkt.type == 'b')
		{
	    	sQCStatus = payload;
	    	LibComOnParser.sQCStatus = sQCStatus;
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_2)
				igAppStatus = LibCommon.APP_STAT_CONNECT_3;
		}
		else if (pkt.type == 'c')
		{
	    	sFWVersion = payload;
	    	LibComOnParser.sFWVersion = sFWVersion;
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_3)
				igAppStatus = LibCommon.APP_STAT_CONNECT_4;
		}
		else if (pkt.type == 'd')
		{
	    	sLOTInfo = payload;
	    	LibComOnParser.sLOTInfo = sLOTInfo;
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_5)
				igAppStatus = LibCommon.APP_STAT_CONNECT_6;
		}		
		else if (pkt.type == 'k')
		{
	    	sUnit = payload;
	    	LibComOnParser.sUnit = sUnit;
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_6)
				igAppStatus = LibCommon.APP_STAT_CONNECT_7;
		}		
		else if (pkt.type == 'e')
		{
	    	sCodeNo = payload;
	    	LibComOnParser.sCodeNo = sCodeNo;
			// A code report always moves to WAIT_BLOOD, whatever the previous state.
			igAppStatus = LibCommon.APP_STAT_WAIT_BLOOD;
		}		
		else if (pkt.type == 'f')
		{
		}
		else if (pkt.type == 'g')
		{
		}
		else if (pkt.type == 'h')
		{
		}
		else if (pkt.type == 'i')
		{
	    	sPCBVersion = payload;
	    	LibComOnParser.sPCBVersion = sPCBVersion;
			if(igAppStatus == LibCommon.APP_STAT_CONNECT_4)
				igAppStatus = LibCommon.APP_STAT_CONNECT_5;
		}		
		else if (pkt.type == 'm')
		{
			// The 24-character report splits into LOT 6, unit 1, QC 1, PCB 3, serial 10 and
			// firmware 3 characters; any other length keeps the old fields but still sets
			// CONNECT_8.
			if(payload.length()==24) {
		    	sLOTInfo = payload.substring(0, 6);
		    	sUnit = payload.substring(6, 7);
		    	sQCStatus = payload.substring(7, 8);
		    	sPCBVersion = payload.substring(8, 11);
		    	sSerialNo = payload.substring(11, 21);
		    	sFWVersion = payload.substring(21, 24);
				
		    	LibComOnParser.sLOTInfo = sLOTInfo;
		    	LibComOnParser.sUnit = sUnit;
		    	LibComOnParser.sQCStatus = sQCStatus;
		    	LibComOnParser.sPCBVersion = sPCBVersion;
		    	LibComOnParser.sSerialNo = sSerialNo;
		    	LibComOnParser.sFWVersion = sFWVersion;
		    	
		    	// Meter type follows the serial number prefix
		    	if(sSerialNo.startsWith("110"))
		    		LibComOnParser.nMeterUse = 110;
		    	else if(sSerialNo.startsWith("112"))
		    		LibComOnParser.nMeterUse = 112;
		    	else if(sSerialNo.startsWith("113"))
		    		LibComOnParser.nMeterUse = 113;
			}
			igAppStatus = LibCommon.APP_STAT_CONNECT_8;
			LibCommon.igInsertStatus = true;
		}		
		else if (pkt.type == 'j')
		{
			if(payload.length()==11) {
		    	// The 11 characters are AD (5), temperature (4) and code (2).
		    	sADValue = payload.substring(0, 5);
		    	sTemperature = payload.substring(5, 9);
		    	sCodeNo = payload.substring(9, 11);
		    	
		    	LibComOnParser.sADValue = sADValue;
		    	LibComOnParser.sTemperature = sTemperature;
		    	LibComOnParser.sCodeNo = sCodeNo;

		    	double dTemp = 0;
		    	
		    	// Temperature digits: three integer digits followed by one tenth digit
		    	if(sTemperature.length()==4) {
					double first =	LogUtils.parseIntSafe(sTemperature.substring(0, 3));
					double last =	LogUtils.parseDoubleSafe(sTemperature.substring(3, 4));
		    		// For "0253" this gives 25 + 3/10 = 25.3.
		    		dTemp =	last/10+first;
		    	}
		    	
				// 1.5 degrees is subtracted before the value enters the temperature factor, so
				// 25.3 is passed as 23.8.
				updateGlucose(dTemp-1.5);
			}
			igAppStatus = LibCommon.APP_STAT_MEASURE_RESULT;
		}		
		
		
		// Every handled frame except '!' and '"' is acknowledged, including types with no branch
		// above.
		if(pkt.type != '!' && pkt.type != '"')
		{
			// Reply with a '!' packet
			mRequester.sendHEX(LibCommon.sCommandResponseAckNeo); 
		}
		
		// Repeated packets that leave the state unchanged are not posted again.
		if(lastAppStatus != igAppStatus) {
			lastAppStatus = igAppStatus;
			postToHandler(igAppStatus, payload);
		}
		
		printAppStatus();
	}
    
    public static boolean isKnownCommand(char ch) {
        // Returns true for the 30 command characters that handlePacket tests.
        return ch == '!' ||
            	ch == '"' ||
            	ch == '@' ||
            	ch == 'A' ||
            	ch == 'B' ||
            	ch == 'C' ||
            	ch == 'D' ||
            	ch == 'E' ||
            	ch == 'F' ||
            	ch == 'G' ||
            	ch == 'H' ||
            	ch == 'I' ||
            	ch == 'J' ||
            	ch == 'K' ||
            	ch == 'L' ||
            	ch == 'M' ||
            	ch == 'N' ||
            	ch == 'O' ||
            	ch == 'a' ||
            	ch == 'b' ||
            	ch == 'c' ||
            	ch == 'd' ||
            	ch == 'k' ||
            	ch == 'e' ||
            	ch == 'f' ||
            	ch == 'g' ||
            	ch == 'h' ||
            	ch == 'i' ||
            	ch == 'm' ||
            	ch == 'j';
    }

    public static int packetLength(char ch) {
        // Gives the full frame length as payload length plus 5 for '(', command, two CRC bytes and
        // ')'. Commands not listed, including every upper-case one, have no payload and get 5.
        int len = 5;
        
        if (ch == 'a') // Report serial number, 10 characters
            len = 15;
        else if (ch == 'b') // Report strip quality control status, 1 character
            len = 6;
        else if (ch == 'c') // Report firmware version, 3 characters
            len = 8;
        else if (ch == 'd') // Report LOT Info, 6 characters
            len = 11;
        else if (ch == 'k') // Report unit, 1 character
            len = 6;
        else if (ch == 'e') // Report code number, 2 characters
            len = 7;
        else if (ch == 'f') // 4 characters
            len = 9;
        else if (ch == 'g') // 5 characters
            len = 10;
        else if (ch == 'h') // 4 characters
            len = 9;
        else if (ch == 'i') // Report PCB Ver, 3 characters
            len = 8;
        else if (ch == 'm') // Report device info, 24 characters
        	len = 29;
        else if (ch == 'j') // Report measurement result (AD, temperature, code), 11 characters
        	len = 16;        	
        
        return len;
    }

    /**
     * Reports errors through type instead of exceptions: 200 input too short, 201 no room for a
     * frame after '(', 202 frame runs past len, 203 no ')' where expected, 204 CRC mismatch.
     */
    public static Packet parsePacket(char []param, int len) {    
        Packet packet = new Packet();
        char a_Type = (char)0;

        int idx_start = 0;
        int idx_end = 0;
        int a_Len = 0;
        int a_PacketLen = 0;
        int i;
       
        if (len < 5) {
        	// The minimum data length is STX, command, CRC, ETX
        	LogUtils.logError("LibComOnParserNeo", "received data is too short!:"+len);        	
            a_Type = (char)200;
        }
        else {
	    	// Uses the first '(' found; characters before it are skipped, and any after the frame
	    	// end are ignored.
	    	for(idx_start=0; idx_start<len; idx_start++) {
	    		if(param[idx_start] == '(') {
	    			break;
	    		}
	    	}
	    	// Without an STX the packet is taken to start at index 0
	    	if(idx_start >= len) {
	    		idx_start = 0;
	    	}
	    	
	    	// Fewer than 5 characters from idx_start means even a frame without payload cannot
	    	// fit.
	    	if(idx_start > len-5) {
	    		LogUtils.logError("LibComOnParserNeo", "STX missing!!!!");
	    		a_Type = (char)201;	//STX missing
	    	}
	    	else {
				a_Type = param[idx_start+1]; // Command 
				a_Len = len;

				a_PacketLen = packetLength(a_Type);
				// The end position is fixed by the command, so for 'b' at idx_start 0 the ')' must
				// sit at index 5.
				idx_end = idx_start+a_PacketLen-1;

				if(idx_end>=len) {
					LogUtils.logError("LibComOnParserNeo", "ETX missing!!!! - 1"+" a_Len:"+a_Len+" aPacketLen:"+a_PacketLen+" aIdxS:"+idx_start+" aIdxE:"+idx_end);
					a_Type = (char)202;	//ETX missing
				}
				else if(param[idx_end] != ')') {
					LogUtils.logError("LibComOnParserNeo", "ETX missing!!!! - 2"+" a_Param[aIdxE]:"+param[idx_end]+" a_Len:"+a_Len+" aPacketLen:"+a_PacketLen+" aIdxS:"+idx_start+" aIdxE:"+idx_end);
					a_Type = (char)203;	//ETX missing
				}
				else {
					char [] a_Param = new char[a_PacketLen];
					for(i=0; i<a_PacketLen; i++) {
						a_Param[i]=param[idx_start+i];
					}
					
					// Check CRC
					int	a_CRC = a_Param[a_PacketLen-2]&0xff;
					a_CRC |= (a_Param[a_PacketLen-3]<<8) & 0xff00;
					int a_CalcCRC = computeChecksum(a_Param, a_PacketLen);
					if (a_CRC == a_CalcCRC) {
						// Extract payload from packet
						packet.type = a_Type;

						if (a_PacketLen > 5) {
							packet.payload = new char[a_PacketLen-5];

							for(i=0; i<packet.payload.length; i++) {
								// Payload starts after '(' and the command, so the single data
								// char of a 'b' frame is a_Param[2].
								packet.payload[i] = a_Param[i+2];
							}
						}						
						return	packet;
					}
					else {
						LogUtils.logError("LibComOnParserNeo", "##################### CRC Error!!!!!! ######################");
						LogUtils.logError("LibComOnParserNeo", "parseRecvDataEFM : " + "aCRC:"+Integer.toHexString(a_CRC)+" aCalcCRC:"+Integer.toHexString(a_CalcCRC));
						a_Type = (char)204;	//CRC error						
					}
				}
	    	}
        }

        packet.type = a_Type;
        return	packet;
    }
    
    /**
     * Copies the command and payload, indices 1 to len-4, into len-4 bytes, so a 6-character frame
     * gives indices 1 and 2. The 0x29 to 0x2A substitution matches writeData, so CRCs built by
     * that rule compare equal.
     */
    private static int computeChecksum(char[] param, int len) {
    	int idx;
    	int a_CRCCheckSum;
    	int i;
        int crcVal = 0;
        
        // CRC covers everything between STX and the CRC bytes
        byte[] mBuff = new byte[len-4];
        for (idx = 1,i=0; idx<len-3; idx++,i++)
     	   mBuff[i] = (byte)param[idx];

      crcVal = CrcCalculator.compute(mBuff,mBuff.length);
      
      byte hiVal = (byte)((crcVal & 0xff00)>>8);
      byte loVal = (byte) (crcVal & 0xff); 	  
      if(hiVal==0x29) hiVal = (byte)0x2A;
      if(loVal==0x29) loVal=(byte)0x2A;
      
      a_CRCCheckSum = (hiVal<<8) & 0xff00;
      a_CRCCheckSum |=  loVal & 0xff; 
      
          return a_CRCCheckSum;
    }
    
    /**
     * Stores into a static field, so the last handler set is shared by every instance.
     */
    public void setHandler(Handler h) {
        _handler = h;
    }

    public void onReceive(char param[], int len) {

    	// Empty input is ignored.
    	if(len>0) {
	    	Packet pkt = parsePacket(param, len);
	    	// While an ACK is awaited, the next frame is consumed whatever it is: only '!' sets
	    	// _ackReceived, and nothing is handled or NAKed.
	    	if(_awaitingAck) {
		    	_awaitingAck = false;            
		        if (pkt.type == '!') {
		            _ackReceived = true;
		        }
		    	return;
	    	}
	
	            // Values of 200 and above come from parsePacket errors and get a NAK instead of
	            // handling.
	            if (pkt.type < 200) {
	                handlePacket(pkt);
	            } else {
	                // signal error
				mRequester.sendHEX(LibCommon.sCommandResponseNakNeo);
	            }
	    }	
    }

}
