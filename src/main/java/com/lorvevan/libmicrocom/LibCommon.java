package com.lorvevan.libmicrocom;

public class LibCommon
{
	public static final int UNIT_TYPE_BOTH = 0;
	public static final int UNIT_TYPE_MG = 1;
	public static final int UNIT_TYPE_MMol = 2;
    /**
     * These values match the arg1 codes checked in LibComOnParser.messageHandler.
     */
    public static final char DATA_FROM_APP = 200;
    public static final char DATA_FROM_STACK = 300;
    public static final char DATA_FROM_METER = 100;
	/**
	 * Reset to "0" when the USB device disconnects.
	 */
	public static String fixedUnitInfo = "0";

    public static final int APP_STAT_CONNECT_1 = 101;
    public static final int APP_STAT_CONNECT_2 = 102;
    public static final int APP_STAT_CONNECT_3 = 103;
    public static final int APP_STAT_CONNECT_4 = 104;
    public static final int APP_STAT_CONNECT_5 = 105;
    public static final int APP_STAT_CONNECT_6 = 106;
    public static final int APP_STAT_CONNECT_7 = 107;
    public static final int APP_STAT_CONNECT_8 = 108;

    public static final int APP_STAT_WAIT_STRIP_1 = 201;    //insert strip
    public static final int APP_STAT_WAIT_STRIP_2 = 202;    //wait strip , inserted strip
    public static final int APP_STAT_WAIT_STRIP_E1 = 251;   //wait strip error : strip error msg.
    public static final int APP_STAT_WAIT_STRIP_E2 = 252;   //wait strip error
    public static final int APP_STAT_WAIT_STRIP_E3 = 253;   //wait strip error : strip error msg.
    public static final int APP_STAT_WAIT_STRIP_E4L = 254;  //wait strip error : strip error msg.
    public static final int APP_STAT_WAIT_STRIP_E4H = 255;  //wait strip error : strip error msg.

    public static final int APP_STAT_WAIT_BLOOD = 301;    //wait blood
    public static final int APP_STAT_WAIT_BLOOD_E1 = 351;     //wait blood error

    public static final int APP_STAT_MEASURING_1 = 401;    //1st result
    public static final int APP_STAT_MEASURING_2 = 402;    //2nd   result
    public static final int APP_STAT_MEASURING_3 = 403;    //3rd result
    public static final int APP_STAT_MEASURING_4 = 404;    //4th result
    public static final int APP_STAT_MEASURING_5 = 405;    //5th result
    public static final int APP_STAT_MEASURING_E1 = 451;     //measuring error

    public static final int APP_STAT_MEASURE_RESULT = 501;     //final result

    /** 파싱 결과 코드 */
    public static final int APP_STAT_PR_QC_ERR = 1001;	// QC 메시지값
    public static final int APP_STAT_PR_CODE_ERR = 1002; 	// Strip : CODE 에러
    public static final int APP_STAT_PR_TEMP_ERR_MSG_HIGH = 1003; 	// Over Temp
    public static final int APP_STAT_PR_TEMP_ERR_MSG_LOW = 1004; 	// Under Temp
    public static final int APP_STAT_PR_COM_CNT = 1005; 		// Test Count
    public static final int APP_STAT_PR_INFO = 1006; 	// 미터 정보
    public static final int APP_STAT_PR_USED_STRIP = 1007; 	// 사용한 스트립
    public static final int APP_STAT_PR_PULL_OUT_STRIP = 1008; 	// 스트립 제거
    public static final int APP_STAT_PR_RESULT_GLC = 1009; 			// 혈당 결과
    public static final int APP_STAT_PR_DETECTING_BLOOD = 1010; 	// 혈액 감지
    public static final int APP_STAT_PR_READY_BLOOD = 1011; 		// 측정 준비
    public static final int APP_STAT_PR_INSERT_STRIP = 1012; 		// 스트립 삽입
    public static final int APP_STAT_PR_WRONG_STRIP = 1013; 		// 잘못된 스트립 ..
    
    /** USB 상태값 정의 */
    public static final int APP_STAT_USB_READY					= 9001;	// USB 준비 완료
    public static final int APP_STAT_USB_PERMISSION_GRANTED		= 9002;	// 권한 허용
    public static final int APP_STAT_USB_PERMISSION_NOT_GRANTED = 9003;	// 퍼미션이 불가능한 상태
    public static final int APP_STAT_NO_USB						= 9004;	// USB 장비가 없음
    public static final int APP_STAT_USB_DISCONNECTED			= 9005;
    public static final int APP_STAT_USB_NOT_SUPPORTED			= 9006;
    public static final int APP_STAT_USB_ATTACHED				= 9007;
    
    /** 패킷 구분 문자 및 명령 */
    public static final char cSTX = '(';
    public static final char cETX = ')';
    public static final char cCommandRequestQCFinalizeNeo = 'l'; // 0x6C
    public static final String sCommandResponseAckNeo = "28 21 34 43 29";
    public static final String sCommandResponseNakNeo = "28 22 04 20 29";
    
    /** 사용 유무 */
    public static boolean bUseDevAttatched = false;		// USB 장치 연결 여부
    public static boolean bDebugMode = false;
    public static boolean igInsertStatus = false;
	
	/**
	 * 16진수 문자열을 바이트배열로 반환함
	 * @param msg 공백으로 구분된 16진수 문자열
	 * @return byte array
	 */
	public static byte[] getSendBytes(String msg) 
	{
        // The input is split on single spaces. A token whose trimmed length is not exactly 2 is
        // skipped. The array is still sized by token count, so skipped tokens leave zero bytes at
        // the end, e.g. "28 5 29" gives {0x28, 0x29, 0x00}. An empty string gives one zero byte. A
        // non-hex digit makes Character.digit return -1 and corrupts that byte.
        String[] chars = msg.split(" ");
        byte[] bytes = new byte[chars.length];
        int i = 0;
        for (String aChar : chars) 
        {
            if (aChar.trim().length() == 2) 
            {
                bytes[i++] = (byte) ((Character.digit(aChar.charAt(0), 16) << 4)
                                            + Character.digit(aChar.charAt(1), 16));
            }
        }
        return bytes;
    }
	
	/**
	 * 문자열을 바이트배열로 반환함
	 * @param msg ASCII text
	 * @return byte array
	 */
	public static byte[] getSendBytesASCII(String msg) 
	{
        int sLen = msg.length();
        byte[] bytes = new byte[sLen];
        for (int i=0; i<sLen; i++)
        {
        	// The cast keeps only the low 8 bits of each char, so characters above 0xFF are
        	// truncated.
        	bytes[i] = (byte)msg.charAt(i);
        }
        return bytes;
    }

    /**
     * XORs the first length bytes, keeps the low nibble and sets 0x70, so the result is always
     * 0x70..0x7F. Example: {0x28, 0x21} with length 2 gives 0x28^0x21 = 0x09, which becomes 0x79.
     * length must not exceed bBuff.length. With length 0 or 1 only bBuff[0] is used.
     */
    public static byte check_sum(int length, byte[] bBuff)
    {
        byte cCheckSum;
        char chPtr;
        char iPtr;

        cCheckSum = bBuff[0];   // 0
        chPtr = (char)1;              // 1 Start..
        for(iPtr = 1 ; iPtr < length ; iPtr++)
        {
            cCheckSum = (byte)(cCheckSum ^ bBuff[chPtr++]);     //check sum
        }

        cCheckSum = (byte)(cCheckSum & 0x0F);
        cCheckSum = (byte)(cCheckSum | 0x70);          //check sum 처리

        return cCheckSum;
    }
}
