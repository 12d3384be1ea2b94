package com.lorvevan.libmicrocom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class LibComOnParser
{
	// §§§ miscellaneous.. to operate this class
    public static final int OPERATION_MANUAL		= 1000;			// 직접 조작
    public static final int OPERATION_ECHO			= 2000;			// 수신 데이터를 16진수로 되돌려 보냄(Echo 모드)
    public static final int OPERATION_AUTO			= 3000;				// 자동 모드(수신 데이터를 파싱함)
    public static int nOperationMode				= OPERATION_AUTO;	// 기본은 자동 모드임

    // §§§ received data processing callback section
    private static Handler uiHandler				= null;
    private static Handler rawDataHandler			= null;

	// §§§ meter stati
	public static final char METER_TYPE_NONE		= 0;	// 미터 시작시 미터종류 초기값
	public static final char METER_TYPE_GEN0		= 'd';	// 0-타입 미터 변수값
	public static final char METER_TYPE_EFM			= 'È';	// EFM 미터 변수값
    public static int nMeterType					= METER_TYPE_NONE;

    public static final char METER_USE_NONE			= 0;	// 미터 사용법 기본값
    public static final char METER_USE_GMATE		= 'n';	// G-Mate 사용법
    public static final char METER_USE_GENSUCARE	= 'q';	// Gensucare 사용법
    public static final char METER_USE_VPD			= 'p';	// VPD 사용법
    public static int nMeterUse = METER_USE_NONE;

    public static int glucoseResultAD				= 0;
    public static int glucoseResult					= 0;

	public static String sTemperature				= "";
	public static String sADValue					= "";
	public static String sFWVersion					= "";
	public static String sPCBVersion				= "";
	public static String sSerialNo					= "";
	public static String sLOTInfo					= "";
	public static String sUnit						= "";
	public static String sCodeNo;
	public static String sQCStatus					= "";

	// §§§ main variables
	private UsbConnector connection			= null;			// USB연결 핸들
    private Context context					= null;			// Global context
    private MeterProtocol meterParser		= null;			// NEO(자동) 모드 핸들
    private ResponseParser gen0Parser		= null;			// 0-타입 미터 파싱 핸들

	// §§§ PRIVATE, PUBLIC helper functions
	public LibComOnParser(Context ctx)
	{
		super();
		this.context = ctx;

		// The messageHandler field initializer runs before this constructor body, so the handler
		// is already set here.
		connection = new UsbConnector(this.context);
		// status/receiver handler ... 메시지 콜백을 여기서 설정함
		connection.setHandler(messageHandler);

		meterParser = new MeterProtocol(this);

		gen0Parser = new ResponseParser(this);
	}

	/** USB 상태 및 수신 데이터 처리 핸들러 */
    private Handler messageHandler = new Handler()
	{
        @Override
		public void handleMessage(Message msg)
        {
        	// arg1 selects the message kind: 300 is a USB status with the status code in arg2, 100
        	// is meter data and 200 is app data. These match LibCommon.DATA_FROM_STACK,
        	// DATA_FROM_METER and DATA_FROM_APP.
        	if(msg.arg1 == LibCommon.DATA_FROM_STACK)	// USB 상태 메시지
			{
				switch(msg.arg2)
				{
					case LibCommon.APP_STAT_USB_READY:
    					// 미터가 있게되면 여기로 온다.
    					if (nOperationMode == OPERATION_AUTO)
							gen0Parser.startPolling();
    					break;

    				case LibCommon.APP_STAT_USB_ATTACHED:
    					LibCommon.bUseDevAttatched = true;
    					sendCommandToUI(LibCommon.APP_STAT_USB_ATTACHED,"");
    					break;

    				case LibCommon.APP_STAT_USB_DISCONNECTED:
						LibCommon.bUseDevAttatched = false;
						// Strip and unit state are reset so the next attached meter does not
						// inherit them.
						LibCommon.igInsertStatus = false;		// 탈착 시 스트립 삽입 상태 초기화
						LibCommon.fixedUnitInfo = "0";			// 단위 정보 초기화
    		 			sendCommandToUI(LibCommon.APP_STAT_USB_DISCONNECTED,"");
    					break;
				}
    		}
    		else 	// 수신 데이터
    		{
    			if(msg.arg1 == LibCommon.DATA_FROM_METER)
    			{
    				if (nOperationMode == OPERATION_ECHO)
    				{
    					byte[] byteValues = (byte[]) msg.obj;

						int nSize,j;
						String strHexValues;
						StringBuffer sb;

						j = 0;
						nSize = msg.arg2;
						sb = new StringBuffer();
	            		for(int i = 0; i < nSize; ++i)
	            		{
	            			// j stays 0, so only the first value has no leading space.
	            			// Each byte is two hex digits (0x05 gives "05", 0xC8 gives "c8"), the
	            			// token form getSendBytes reads back.
	            			sb.append(i == j ? String.format("%02x", byteValues[i]):" "+ String.format("%02x", byteValues[i]));
	            		}
	            		// 센드 함수 호출
						strHexValues = sb.toString();
						sendHEX(strHexValues);
    				}
    				else if (nOperationMode == OPERATION_AUTO)
    				{
						int i;
						byte[] byteValues = (byte[]) msg.obj;

    					// 두 번째 바이트의 명령으로 패킷 종류를 구분함
    					if(MeterProtocol.isKnownCommand((char)(byteValues[1] & 0xFF)))
    					{
    						nMeterType = METER_TYPE_EFM;	// Binary Packet
    						char[] cBuff = new char[byteValues.length];			// byte to char 변환
							for (i=0; i<byteValues.length; i++)
							{
								cBuff[i] = (char)(byteValues[i] & 0xFF);
							}
							// The whole array is converted, but only msg.arg2 counts as received
							// length.
							meterParser.onReceive(cBuff,msg.arg2);
    					}
    					else
    					{
    						nMeterType = METER_TYPE_GEN0;	// Text Packet
							gen0Parser.parseResponse((byte[])msg.obj, msg.arg2);
    					}
    				}
    			}
    		}

			// Raw data is forwarded in every mode, after parsing.
			if(msg.arg1 == LibCommon.DATA_FROM_METER || msg.arg1 == LibCommon.DATA_FROM_APP)
			{
				if (rawDataHandler != null)
				{
					// A new Message is built because the one being handled is still in use and
					// cannot be sent again. obj is passed as the same array reference.
					Message m = new Message();
					m.arg1 = msg.arg1;
					m.arg2 = msg.arg2;
					m.obj = msg.obj;
					rawDataHandler.sendMessage(m);
				}
			}
    	};
	};

    /** 이 어셈블리가 사용하고 있는 모듈 버전.
     * @return 정수 버전
     */
	public static int getMicroLibVersion()
	{
		return 104;
	}

	/**
	 * 핸들러 클래스 초기화
	 */
	public void initLibComOnParser()
	{
		connection.initialize();
	}

	/**
	 * 핸들러 클래스 해제
	 */
	public void unInitLibComOnParser()
	{
		connection.shutdown();
	}

	/**
	 * ASCII 문자열을 전송함
	 * @param msg 메시지 문자열
	 */
	public void sendASCII(String msg)
	{
		if(connection != null)
		{
			connection.sendAscii(msg);
		}
	}

    /**
     * 수신 데이터 처리용 핸들러를 설정함
     * @param handler Handler core
     */
    public void setReceiveDataHandler(Handler handler)
    {
		// The handlers are static, so every instance shares them and the last call wins.
		LibComOnParser.uiHandler = handler;
		meterParser.setHandler(handler);
		gen0Parser.setHandler(handler);
    }

    /** 수신 원본 데이터에 대한 별도 수신 핸들러 */
    public void setReceiveRawDataHandler(Handler handler)
    {
    	LibComOnParser.rawDataHandler = handler;
    }

    /** 패킷 데이터를 직접 보낸다.
     * @param msg
     */
    public void writeDataToNeo(byte cmd, String msg)
    {
    	writeDataToNeo(cmd, msg, false);
    }

    public void writeDataToNeo(byte cmd, String msg, boolean bWaitAck)
    {
		MeterProtocol.writeData(cmd, msg, bWaitAck);
    }

	/**
	 * 공백으로 구분된 16진수 문자열을 전송함
	 * @param msg 16진수 문자열
	 */
	public void sendHEX(String msg)
	{
		sendHEX(LibCommon.getSendBytes(msg));
	}

	/**
	 * 바이트 배열을 전송함
	 * @param msg byte[]
	 */
	public void sendHEX(byte[] msg)
	{
		if(connection != null)
		{
			connection.sendHex(msg);
		}
	}

	/** 0-타입 미터로 명령을 전송함 */
	public void writeDataGen0(String msg)
	{
		gen0Parser.sendCommand (msg);
	}

	/**
	 * arg2 is left at 0. Nothing is sent while no UI handler is set.
	 */
	public void sendCommandToUI(int code, String msg)
	{
		if(uiHandler != null)
		{
			Message m = new Message();
			m.arg1 = code;
			m.obj = msg;
			uiHandler.sendMessage(m);
		}
	}
}
