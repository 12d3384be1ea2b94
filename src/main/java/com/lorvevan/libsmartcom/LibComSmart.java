/*
 * Detects a glucose-measuring meter on the phone's audio path and talks to it over one of two
 * channels: framed packets through EfmModem, or numbered commands through AudioUartReceiver. Raw
 * EFM frames reach handlerRecvDataEFM, are checked by parseRecvPacket (STX, length chosen by
 * command, ETX, CRC) and applied by handleParsedPacket, which fills the static status strings,
 * moves appStatus, acks the frame and notifies the app. MSP command codes reach handlerRecvDataMSP
 * and are applied by handleUartCommand. startLibComSmart first tries the setup saved in
 * SharedPreferences, then startMspSearch, which moves on to EFM with three recording sources and
 * finally to startMeterPowerSearch. All state is static, so every instance, handler and timer task
 * shares it.
 */
package com.lorvevan.libsmartcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field is static, so all instances share one connection state; the constructors only set
 * the context, model and pet type and clear the status strings.
 */
public class LibComSmart {

    /**
     * Needed for SharedPreferences, toasts and channel start-up, so a constructor must run before
     * any search or connect call.
     */
    private static Context context = null;
    /**
     * Holds a MediaRecorder.AudioSource value; the searches step it VOICE_RECOGNITION, then
     * VOICE_COMMUNICATION, then MIC, and saveSuccessRecordingMode stores it as "VOR", "VOC" or
     * "MIC".
     */
    private static int recordingMode = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    // 녹음 모드 (6:VOR, 7:VOC, 1:MIC)
    private static int meterModel = 104;
    // Meter Model (104, 105, 107)
    private static int petType = 0;
    /**
     * Current state. APP_STAT_MTER_CHECK means a search is still running, and the search timer
     * tasks poll this field to decide success, retry or failure.
     */
    private static int appStatus = LibComSmart.APP_STAT_NONE;
    /**
     * handleParsedPacket notifies the app only when appStatus differs from this, so a repeated
     * frame for the same state produces a single status message.
     */
    private static int lastNotifiedStatus = LibComSmart.APP_STAT_NONE;
    /**
     * Set to the wall-clock time in milliseconds at the end of each handleParsedPacket call.
     */
    private static long lastStatusTime = 0;

    /**
     * Filled from EFM payloads in handleParsedPacket or from UART reads in handleUartCommand;
     * resetStatusStrings clears all of these except sBatteryValue.
     */
    public static String sFWVersion = "";
    public static String sQCStatus = "";
    public static String sPCBVersion = "";
    public static String sLOTInfo = "";
    public static String sUnit = "";
    public static String sSerialNo = "";
    public static String sTemperature = "";
    public static String sADValue = "";
    public static String sBatteryValue = "";
    public static String sCodeNo = "";

    /**
     * Set by calculateGlucose on the EFM path and by UART command 6 on the MSP path.
     */
    public static int glucoseResult;
    /**
     * Result of NativeAudio.passFail over the latest AD log; it is left unchanged when a log frame
     * has the wrong length.
     */
    public static int glcDataPassFail;

    public static final int ADLOG_DATA_CNT = 51;
    /**
     * Filled by handleAdLog from a 102-char payload, two chars per sample; the AD-log frame is 107
     * chars long, which is 102 payload chars plus the 5 framing chars.
     */
    public static short adLogData[] = new short[ADLOG_DATA_CNT];

    public static final int MEASURE_TABLE_CODE_MAX = 39;
    public static final int MEASURE_TABLE_CODE_OFFSET = 8;
    public static final int MEASURE_TABLE_TEMP_CENTER = 24;

    /**
     * Codes are grouped by hundreds: 1xx connect steps, 2xx waiting for a strip, 3xx waiting for
     * blood, 4xx measuring, 5xx results and battery, 9xx meter search. Error variants sit 50 above
     * their group's base, for example 251 and 351.
     */
    public static final int APP_STAT_NONE = 0;
    /**
     * handleParsedPacket moves through these only one step at a time: serial 101→102, QC 102→103,
     * FW 103→104, PCB 104→105, LOT 105→106, unit 106→107. A meter-info reply jumps straight to
     * 108, the first value isMeasurementActive counts as connected.
     */
    public static final int APP_STAT_CONNECT_1 = 101;
    public static final int APP_STAT_CONNECT_2 = 102;
    public static final int APP_STAT_CONNECT_3 = 103;
    public static final int APP_STAT_CONNECT_4 = 104;
    public static final int APP_STAT_CONNECT_5 = 105;
    public static final int APP_STAT_CONNECT_6 = 106;
    public static final int APP_STAT_CONNECT_7 = 107;
    public static final int APP_STAT_CONNECT_8 = 108;

    /**
     * Errors E1 to E4H are the strip-wait errors; the UART strip status codes 2 to 5 also map onto
     * E1, E4H, E4L and E3.
     */
    public static final int APP_STAT_WAIT_STRIP_1 = 201;
    public static final int APP_STAT_WAIT_STRIP_2 = 202;
    public static final int APP_STAT_WAIT_STRIP_E1 = 251;
    public static final int APP_STAT_WAIT_STRIP_E2 = 252;
    public static final int APP_STAT_WAIT_STRIP_E3 = 253;
    public static final int APP_STAT_WAIT_STRIP_E4L = 254;
    public static final int APP_STAT_WAIT_STRIP_E4H = 255;

    /**
     * Reached on an EFM code-number reply, on the matching display command, or on UART strip
     * status 1.
     */
    public static final int APP_STAT_WAIT_BLOOD = 301;
    public static final int APP_STAT_WAIT_BLOOD_E1 = 351;

    /**
     * Measuring steps 1 to 5 come only from EFM display commands; the UART path only ever reports
     * MEASURING_1.
     */
    public static final int APP_STAT_MEASURING_1 = 401;
    public static final int APP_STAT_MEASURING_2 = 402;
    public static final int APP_STAT_MEASURING_3 = 403;
    public static final int APP_STAT_MEASURING_4 = 404;
    public static final int APP_STAT_MEASURING_5 = 405;
    public static final int APP_STAT_MEASURING_E1 = 451;

    /**
     * RESULT follows a measure-result frame or UART command 6; LOGDATA follows an AD-log frame.
     */
    public static final int APP_STAT_MEASURE_RESULT = 501;
    public static final int APP_STAT_MEASURE_LOGDATA = 502;

    /**
     * Chosen by the battery-voltage reply: readings below 2700 give LOW_BATTERY (551), all others
     * give this code.
     */
    public static final int APP_STAT_MEASURE_BATTERY = 510;

    public static final int APP_STAT_LOW_BATTERY = 551;

    /**
     * 900 marks the search state. 910, 920 and 930 are only sent to efmReceiveHandler as status
     * messages, for search failure, search success and the channel or mode being tried.
     */
    public static final int APP_STAT_MTER_CHECK = 900;
    public static final int APP_STAT_MTER_CHECK_FAIL = 910;
    public static final int APP_STAT_MTER_CHECK_SUCCESS = 920;
    public static final int APP_STAT_MTER_CHECK_MODE = 930;


    // version status
    private static boolean versionCheckStarted = false;
    private static boolean versionCheckDone = false;

    // qc mode status
    private static boolean qcCheckStarted = false;
    private static boolean qcCheckDone = false;

    // strip status
    private static boolean stripCheckDone = false;
    /**
     * The UART strip status code; handleUartCommand maps values 0 to 5 onto wait, blood and error
     * states, and any other value changes no status.
     */
    private static char stripStatus = 0;

    // measure status
    private static boolean measureStarted = false;
    private static boolean measureEnded = false;

    // strip out
    private static boolean stripRemoved = false;

    // uart state
    private static char uartReady;
    /**
     * Set by UART commands: 1 on normal idle, 5 on measure start and 7 after strip out.
     */
    private static char uartMode;

    // Receives raw EFM packets (arg2 100: received, 200: sent)
    public static Handler handlerRecvDataEFM = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // arg2 100 means arg1 chars were received from the meter, and 200 means arg1 chars
            // were sent; a count of zero is dropped in both cases.
            if (msg.arg2 == 100) {
                if (msg.arg1 > 0) {
                    ParsedPacket packet = parseRecvPacket((char[]) msg.obj, msg.arg1);
                    // While an ack is awaited, this frame is used only as that reply. Only the '!'
                    // command counts as success, and the frame is neither handled nor acked.
                    if (LibCommon.bNeedReqAck) {
                        LibCommon.bNeedReqAck = false;
                        if (packet.command == '!') {
                            LibCommon.bReqSuccess = true;
                        }
                    } else if (packet.command >= 200 && packet.command != LibCommon.cCommandRequestLogData) {
                        // parse error codes are 200 and above
                        if (appStatus == APP_STAT_MTER_CHECK) {
                            // During the meter search, parse errors are only logged. Outside the
                            // search only a CRC error gets a NAK, and other framing errors pass
                            // silently. The log-data command is left out of the >= 200 test, so
                            // its frames are always handled as data.
                            LogUtils.logDebug("LibComSmart", "######### APP_STAT_MTER_CHECK : handlerRecvDataEFM ##########");
                        } else if (packet.command == PACKET_ERROR_CRC) {
                            sendHEX(LibCommon.sCommandResponseNak);
                        }
                    } else {
                        // EFM_REQ_RECV is set only for well-formed frames, and
                        // saveSuccessRecordingMode stores it as "EFM".
                        nMeterType = EFM_REQ_RECV;
                        // Set before handling because handleParsedPacket can call
                        // saveSuccessRecordingMode, which must see the EFM tag at that point.
                        handleParsedPacket(packet);
                    }
                    // Every received frame, valid or not, is also passed raw to receiveHandler, so
                    // a listener sees the full traffic.
                    dispatchRecvMessage((char[]) msg.obj, msg.arg1);
                }
            } else if (msg.arg2 == 200 && msg.arg1 > 0) {
                // Sent frames are echoed to the same listener with direction 200.
                dispatchSendMessage((char[]) msg.obj, msg.arg1);
            }
        }
    };

    // Receives MSP (UART) data and commands; other messages carry the command in what
    public static Handler handlerRecvDataMSP = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Raw UART traffic goes only to the listener; the channel's commands come in messages
            // whose arg2 is neither 100 nor 200.
            if (msg.arg2 == 100) {
                if (msg.arg1 > 0) {
                    dispatchRecvMessage((char[]) msg.obj, msg.arg1);
                }
            } else if (msg.arg2 == 200) {
                if (msg.arg1 > 0) {
                    dispatchSendMessage((char[]) msg.obj, msg.arg1);
                }
            } else {
                // The command code replaces appStatus as it is, so appStatus holds small values
                // such as 2. These differ from APP_STAT_MTER_CHECK and lie below 108, so
                // startMspSearch counts the meter as found on its next tick, because nMeterType is
                // then 100.
                appStatus = msg.what;
                // Command 4 is the strip-status report, the point at which the MSP setup is saved
                // as the last one that worked.
                if (appStatus == 4) {
                    saveSuccessRecordingMode();
                }
                // The app's MSP handler gets the bare command code as its what value.
                if (mspReceiveHandler != null) {
                    mspReceiveHandler.sendEmptyMessage(msg.what);
                }
                // saveSuccessRecordingMode stores EFM_REQ_SEND as "MSP".
                if (msg.what >= 1 && msg.what <= 13) {
                    // Codes 1 to 13 cover every command handleUartCommand acts on.
                    nMeterType = EFM_REQ_SEND;
                }
                // Applied after the state and tag are updated; the command may also send status
                // messages to efmReceiveHandler.
                handleUartCommand((char) msg.what);
            }
        }
    };

    /**
     * meterModel keeps its last value, 104 by default, and petType keeps its last value too,
     * because both are static.
     */
    public LibComSmart(Context ctx) {
        context = ctx;
        resetStatusStrings();
    }

    /**
     * The model arrives as a char and is widened to int, so callers pass the number as a char code
     * such as (char) 105; calculateGlucose and checkUartDevice compare it with 104, 105 and 107.
     */
    public LibComSmart(Context ctx, char aMeterModel) {
        context = ctx;
        meterModel = aMeterModel;
        resetStatusStrings();
    }

    /**
     * The parameter has the same name as the static field, so the field is written through the
     * class name.
     */
    public LibComSmart(Context ctx, char aMeterModel, int petType) {
        context = ctx;
        meterModel = aMeterModel;
        LibComSmart.petType = petType;
        resetStatusStrings();
    }

    /**
     * A failed start is only printed, so the search timer finds out through the lack of any reply.
     */
    private static void checkRecordingMsp() {
        Log.w("LibComSmart", "##########################    checkRecording MSP   ############################");
        try {
            AudioUartReceiver.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recording uses the current recordingMode. The worker threads start even when startRecording
     * throws.
     */
    private static void checkRecordingEfm() {
        Log.w("LibComSmart", "##########################    checkRecording EFM   ############################ :" + recordingMode);

        try {
            EfmModem.startRecording(recordingMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EfmModem.startThreads();
    }

    /**
     * Each retry step of a search uses this: it marks the search state again and reconnects EFM on
     * the power-supply setting.
     */
    private static void restartEfmConnect() {
        appStatus = APP_STAT_MTER_CHECK;
        connectEfm(false);
    }

    /**
     * Both channels are torn down before the UART session starts, so only one listens at a time.
     * nMeterType goes back to 0 so that the next reply sets the tag afresh.
     */
    private static void connectMsp() {
        LogUtils.logDebug("LibComSmart", "^^^^^^^^^^^^^^^^^^^^^^^^^^ connectMSP ^^^^^^^^^^^^^^^^^^^^^^^^^^");

        // The status text is "MSP " plus the AudioSource number, for example "MSP 6" for
        // VOICE_RECOGNITION.
        sendStatusMessage(APP_STAT_MTER_CHECK_MODE, "MSP " + recordingMode);

        nMeterType = 0;

        resetEfm();
        stopUart();

        initMspChannel();
        checkRecordingMsp();
    }

    /**
     * Logs one line for the current state with its related fields; the search states,
     * APP_STAT_NONE and the raw UART codes all fall into the default branch.
     */
    private static void printAppStatus() {
        String strPrn;
        switch (appStatus) {
            case APP_STAT_CONNECT_1:
                strPrn = "######### APP_STAT_CONNECT_1 #########";
                break;
            case APP_STAT_CONNECT_2:
                strPrn = "######### APP_STAT_CONNECT_2 ######### : " + sSerialNo;
                break;
            case APP_STAT_CONNECT_3:
                strPrn = "######### APP_STAT_CONNECT_3 ######### : " + sQCStatus;
                break;
            case APP_STAT_CONNECT_4:
                strPrn = "######### APP_STAT_CONNECT_4 ######### : " + sFWVersion;
                break;
            case APP_STAT_CONNECT_5:
                strPrn = "######### APP_STAT_CONNECT_5 ######### : " + sPCBVersion;
                break;
            case APP_STAT_CONNECT_6:
                strPrn = "######### APP_STAT_CONNECT_6 ######### : " + sLOTInfo;
                break;
            case APP_STAT_CONNECT_7:
                strPrn = "######### APP_STAT_CONNECT_7 ######### : " + sUnit;
                break;
            case APP_STAT_CONNECT_8:
                strPrn = "######### APP_STAT_CONNECT_8 ######### : " + sLOTInfo + ", " + sUnit + ", " + sQCStatus + ", " + sPCBVersion + ", " + sSerialNo + ", " + sFWVersion;
                break;
            case APP_STAT_WAIT_STRIP_1:
                strPrn = "######### APP_STAT_WAIT_STRIP_1 #########";
                break;
            case APP_STAT_WAIT_STRIP_2:
                strPrn = "######### APP_STAT_WAIT_STRIP_2 #########";
                break;
            case APP_STAT_WAIT_STRIP_E1:
                strPrn = "######### APP_STAT_WAIT_STRIP_E1 #########";
                break;
            case APP_STAT_WAIT_STRIP_E2:
                strPrn = "######### APP_STAT_WAIT_STRIP_E2 #########";
                break;
            case APP_STAT_WAIT_STRIP_E3:
                strPrn = "######### APP_STAT_WAIT_STRIP_E3 #########";
                break;
            case APP_STAT_WAIT_STRIP_E4L:
                strPrn = "######### APP_STAT_WAIT_STRIP_E4L #########";
                break;
            case APP_STAT_WAIT_STRIP_E4H:
                strPrn = "######### APP_STAT_WAIT_STRIP_E4H #########";
                break;
            case APP_STAT_WAIT_BLOOD:
                strPrn = "######### APP_STAT_WAIT_BLOOD #########: " + sCodeNo;
                break;
            case APP_STAT_WAIT_BLOOD_E1:
                strPrn = "######### APP_STAT_WAIT_BLOOD_E1 #########";
                break;
            case APP_STAT_MEASURING_1:
                strPrn = "######### APP_STAT_MEASURING_1 #########";
                break;
            case APP_STAT_MEASURING_2:
                strPrn = "######### APP_STAT_MEASURING_2 #########";
                break;
            case APP_STAT_MEASURING_3:
                strPrn = "######### APP_STAT_MEASURING_3 #########";
                break;
            case APP_STAT_MEASURING_4:
                strPrn = "######### APP_STAT_MEASURING_4 #########";
                break;
            case APP_STAT_MEASURING_5:
                strPrn = "######### APP_STAT_MEASURING_5 #########";
                break;
            case APP_STAT_MEASURING_E1:
                strPrn = "######### APP_STAT_MEASURING_E1 #########";
                break;
            case APP_STAT_MEASURE_RESULT:
                strPrn = "######### APP_STAT_MEASURE_RESULT ######### :  AD:" + sADValue + " Temperature:" + sTemperature + " Code:" + sCodeNo;
                break;
            case APP_STAT_MEASURE_LOGDATA:
                strPrn = "######### APP_STAT_MEASURE_LOGDATA ######### : ";
                break;
            case APP_STAT_MEASURE_BATTERY:
            case APP_STAT_LOW_BATTERY:
                strPrn = "######### APP_STAT_MEASURE_BATTERY #########: " + sBatteryValue;
                break;
            default:
                strPrn = "######### Unknown App Status!!! #########";
                break;
        }
        Log.e("LibComSmart", "printAppStatus: " + strPrn);
    }

    /**
     * Returns the whole frame length: STX, command, payload, two CRC chars and ETX, so the payload
     * is this value minus 5. For example 'a' gives 15, which is 10 payload chars.
     */
    private static int getPacketLength(char cmd) {
        if (cmd == 'a') {
            return 15;
        } else if (cmd == 'b') {
            return 6;
        } else if (cmd == 'c' || cmd == 'i') {
            return 8;
        } else if (cmd == 'd') {
            return 11;
        } else if (cmd == 'k') {
            return 6;
        } else if (cmd == 'e') {
            return 7;
        } else if (cmd == 'f') {
            return 9;
        } else if (cmd == 'g') {
            return 10;
        } else if (cmd == 'h') {
            return 9;
        } else if (cmd == 'j') {
            return 16;
        } else if (cmd == 'm') {
            return 29;
        } else if (cmd == LibCommon.cCommandRequestLogData) {
            return 107;
        }
        // Commands not listed, such as the ack '!', are taken as bare 5-char frames with no
        // payload.
        return 5;
    }

    /**
     * arg1 carries the status and obj the text; what is left at 0. Nothing is sent until
     * setReceiveDataHandlerSmartEFM has registered a handler.
     */
    private static void sendStatusMessage(int status, String msgStr) {
        if (efmReceiveHandler != null) {
            Message msg = new Message();
            msg.arg1 = status;
            msg.obj = msgStr;
            efmReceiveHandler.sendMessage(msg);
        }
    }

    /**
     * Tags in nMeterType: 100 is set by UART commands 1 to 13 and 200 by well-formed EFM frames;
     * saveSuccessRecordingMode stores them as "MSP" and "EFM".
     */
    private static final int EFM_REQ_SEND = 100;
    private static final int EFM_REQ_RECV = 200;

    /**
     * Parse errors are returned in ParsedPacket.command. All of them are 200 or above (200 itself
     * means too short), so the EFM handler's >= 200 test separates them from real commands.
     */
    private static final int PACKET_ERROR_STX_MISSING = 201;

    private static final int PACKET_ERROR_ETX_MISSING_1 = 202;

    private static final int PACKET_ERROR_ETX_MISSING_2 = 203;

    private static final int PACKET_ERROR_CRC = 300;

    /**
     * payload stays null for 5-char frames and for every parse error.
     */
    private static class ParsedPacket {
        char command = 0;
        char[] payload = null;
    }

    /**
     * Stores the channel, recording source, detection flags and battery type that worked, for
     * startSingleDevSearch to read back. A value it does not recognise is stored as an empty
     * string, and an empty meterType makes startSingleDevSearch return false.
     */
    private static void saveSuccessRecordingMode() {
        SharedPreferences settings = context.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        String aRecMode = "";
        String aMeterType = "";

        // Any AudioSource value other than these three leaves aRecMode empty.
        if (recordingMode == MediaRecorder.AudioSource.VOICE_RECOGNITION) {
            aRecMode = "VOR";
        } else if (recordingMode == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            aRecMode = "VOC";
        } else if (recordingMode == MediaRecorder.AudioSource.MIC) {
            aRecMode = "MIC";
        }

        // When nMeterType is 0, for example just after connectEfm or connectMsp has reset it,
        // meterType is saved empty.
        if (nMeterType == EFM_REQ_RECV) {
            aMeterType = "EFM";
        } else if (nMeterType == EFM_REQ_SEND) {
            aMeterType = "MSP";
        }

        LogUtils.logDebug("LibComSmart", "saveSuccessRecMode: aRecMode:" + aRecMode + " aMeterType:" + aMeterType + " bUseLoudness:" + DetectionConfig.useLoudness);

        editor.putString("recordingMode", aRecMode);
        editor.putString("meterType", aMeterType);
        editor.putBoolean("useLoudness", DetectionConfig.useLoudness);
        editor.putBoolean("DPower", DetectionConfig.powerEnabled);


        // Same "120" serial prefix test that switches EFM detection to battery settings.
        if (checkBatterySmart(sSerialNo))
            editor.putBoolean("batteryType", true);
        else
            editor.putBoolean("batteryType", false);

        // commit writes synchronously, so the values are on disk before this method returns.
        editor.commit();
    }

    /**
     * Keeps the UART channel only when the configured meterModel matches the model found from the
     * serial (nMeterUse). For example meterModel 105 with serial "21..." gives nMeterUse 105 and
     * continues; meterModel 104 with serial "107..." stops audio and recording.
     */
    private static void checkUartDevice() {
        boolean bUseUART = false;

        // A meterModel other than 104, 105 or 107 never enables UART.
        if (meterModel == 104) {
            if (nMeterUse == 104)
                bUseUART = true;
        } else if (meterModel == 105) {
            if (nMeterUse == 105)
                bUseUART = true;
        } else if (meterModel == 107) {
            if (nMeterUse == 107)
                bUseUART = true;
            if (sSerialNo.startsWith("10200")) {
                if (isSpecialSerial(sSerialNo) == true) {
                    bUseUART = true;
                }
            }
        }

        // Queues forward command 1 after 2 ms and command 3 after 10 ms on the sender thread, so
        // the QC-mode check follows.
        if (bUseUART) {
            Log.d("My Tag", "UART_DEVICE_CHECK");
            AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
            AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(3, 10);
        } else {
            AudioUartReceiver.stopAudio();
            AudioUartReceiver.stopRecording();
        }
    }

    /**
     * AD value and code number are parsed as ints, with 0 for unparsable text. The local
     * glucoseResult hides the field and is copied out only at the end.
     */
    private static void calculateGlucose(double ref) {
        int glucoseResult = 0;
        int ad = LogUtils.parseIntOrZero(sADValue);
        int codeNo = LogUtils.parseIntOrZero(sCodeNo);

        // Model 105 always uses code 15, whatever sCodeNo holds.
        if (meterModel == 105) {

            // 임의로 offset 설정.
            codeNo = 15;
            glucoseResult = EfmModem.calcGlucoseTable(ref, codeNo, ad);
        } else if (meterModel == 104) {
            glucoseResult = EfmModem.calcGlucoseTable(ref, codeNo, ad);
        } else if (meterModel == 107) {
            // Model 107 uses the petType formula, so the code number plays no part.
            glucoseResult = EfmModem.calcGlucose(ref, ad, petType);
        } else {

            // For an unknown model the previous glucoseResult stays in place.
            return;
        }

        LibComSmart.glucoseResult = glucoseResult;
    }

    /**
     * a_Battery true turns off the power supply and uses the 120 filter step with full output
     * level; false turns the power supply on and resynchronises the detection threshold. The
     * channel is then rebuilt and recording restarted before the first request goes out.
     */
    private static void connectEfm(boolean a_Battery) {
        LogUtils.logDebug("LibComSmart", "^^^^^^^^^^^^^^^^^^^^^^^^^^ connectEFM ^^^^^^^^^^^^^^^^^^^^^^^^^^: a_Battery:" + a_Battery);

        sendStatusMessage(APP_STAT_MTER_CHECK_MODE, "EFM " + recordingMode);

        nMeterType = 0;

        resetEfm();
        stopUart();

        // These settings must be in place before initEfmChannel, which passes bUsePowerSupply to
        // EfmModem.
        if (a_Battery) {
            LibCommon.bUsePowerSupply = false;
            DetectionConfig.filterStep = DetectionConfig.filterStep120;
            DetectionConfig.maximumPowerLevel = 1.0f;
        } else {
            LibCommon.bUsePowerSupply = true;
            EfmModem.syncThreshold();
        }

        initEfmChannel();
        checkRecordingEfm();

        // The reply is handled by the meter-info branch of handleParsedPacket, which moves
        // straight to APP_STAT_CONNECT_8 and saves the setup.
        sendHEX(LibCommon.sCommandRequestMeterInfo);// get LOT Info
    }

    /**
     * Always logs the message; a toast is shown only when the host app has one particular package
     * name.
     */
    private static void showToast(final String msg, boolean isShow) {
        LogUtils.logDebug("LibComSmart", msg);
        if (context.getPackageName().equals("com.lorvevan.smartterminal"))
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static void showMessage(final String msg) {
        showToast(msg, true);
    }

    /**
     * Requires at least 10 chars with digits at positions 5 to 9, otherwise substring or parseInt
     * throws. For example "1020046600" gives 46600, which lies in the first range and returns
     * true; "1020046682" gives 46682, which falls in the gap between the ranges and returns false.
     */
    protected static boolean isSpecialSerial(String serial) {
        String strDigits = serial.substring(5, 10);
        int digits = Integer.parseInt(strDigits);

        if (14091 == digits)
            return true;
        else if (46532 <= digits && 46681 >= digits)
            return true;
        else if (46683 <= digits && 46831 >= digits)
            return true;
        else
            return false;

    }

    /**
     * Applies one UART command. Most cases queue the next forward command on AudioUartReceiver's
     * sender thread, with the delay in milliseconds, and report a status to the app. appStatus
     * itself is left as handlerRecvDataMSP set it.
     */
    private static void handleUartCommand(char cmd) {
        switch (cmd) {
            // After the version read, forward command 4 is queued to ask for the strip status.
            case 12:    // version check
                sFWVersion = AudioUartReceiver.getVersion();
                versionCheckStarted = true;
                versionCheckDone = false;
                uartReady = 1;

                Log.d("My Tag", "UART_CHECK_VERSION");
                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(4, 2);
                sendStatusMessage(APP_STAT_CONNECT_4, "");
                break;
            case 1:     // normal idle
                uartReady = 1;    //유알아루티 ready 상태
                uartMode = 1;
                Log.d("My Tag", "UART_NORMAL_IDLE");
                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(0, 1);
                break;
            // Serial prefixes decide nMeterUse: "21"/"22" give 105; "101", "GT", "GS" and "102"
            // give 104; "107" gives 107. A serial starting "10200" that passes isSpecialSerial is
            // moved to 107.
            case 2:     // serial check
                sSerialNo = AudioUartReceiver.getSerialNumber();

                if (sSerialNo.startsWith("21") || sSerialNo.startsWith("22")) {
                    uartReady = 1;
                    nMeterUse = 105;
                } else if (sSerialNo.startsWith("101") || sSerialNo.startsWith("GT") || sSerialNo.startsWith("GS") || sSerialNo.startsWith("102")) {
                    nMeterUse = 104;
                } else if (sSerialNo.startsWith("107")) {
                    nMeterUse = 107;
                }

                if (sSerialNo.startsWith("10200")) {
                    if (isSpecialSerial(sSerialNo) == true) {
                        nMeterUse = 107;
                    }
                }
                // Must run after nMeterUse is set, since it decides whether the UART channel stays
                // open.
                checkUartDevice();

                sendStatusMessage(APP_STAT_CONNECT_2, "");
                break;
            // Reads the QC status and then queues forward command 1.
            case 3:     // QC mode check
                char qc = AudioUartReceiver.getQcStatus();
                LogUtils.logDebug("LibComSmart", "UART_QCMODE_CHECK:" + Integer.toHexString(qc));

                // 0xFF is reported as "3"; any other value becomes decimal text, for example 2
                // becomes "2".
                sQCStatus = (qc == 0xFF) ? "3" : String.format("%d", (int) qc);


                qcCheckStarted = true;
                qcCheckDone = false;

                Log.d("My Tag", "UART_QCMODE_CHECK");
                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                sendStatusMessage(APP_STAT_CONNECT_8, "");
                break;
            // Status 1 (strip inserted) queues forward command 5 to go on to measuring; status 0
            // and the error statuses queue command 1 to return to idle.
            case 4:     // strip status
                stripStatus = AudioUartReceiver.getStatusCode();
                stripCheckDone = true;

                if (stripStatus == 0) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                    showMessage("스트립 대기 상태");
                    sendStatusMessage(APP_STAT_WAIT_STRIP_1, "");
                } else if (stripStatus == 1) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(5, 2);
                    showMessage("정상 스트립 삽입!");
                    sendStatusMessage(APP_STAT_WAIT_BLOOD, "");
                } else if (stripStatus == 2) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                    showMessage("사용한 스트립 삽입.");
                    sendStatusMessage(APP_STAT_WAIT_STRIP_E1, "");
                } else if (stripStatus == 3) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                    showMessage("하이 온도 에러!!");
                    sendStatusMessage(APP_STAT_WAIT_STRIP_E4H, "");
                } else if (stripStatus == 4) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                    showMessage("로우 온도 에러!!");
                    sendStatusMessage(APP_STAT_WAIT_STRIP_E4L, "");
                } else if (stripStatus == 5) {
                    AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                    showMessage("하드웨어 에러!!");
                    sendStatusMessage(APP_STAT_WAIT_STRIP_E3, "");
                }

                break;
            // Measuring has started; command 1 is queued and the app gets MEASURING_1.
            case 5:     // measure start
                uartMode = 5;
                measureStarted = true;
                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                showMessage("UART_MEASURE_START");
                sendStatusMessage(APP_STAT_MEASURING_1, "");
                break;
            // The result is read before the RESULT status is sent, so the app can read
            // glucoseResult when that message arrives.
            case 6:     // measure end
                measureEnded = true;

                // Model 107 computes glucose from petType; other models take the meter's own
                // result.
                if (meterModel == 107)
                    LibComSmart.glucoseResult = AudioUartReceiver.calcGlucose(petType);
                else
                    LibComSmart.glucoseResult = AudioUartReceiver.getGlucoseResult();

                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(1, 2);
                showMessage("UART_MEASURE_END glc_blood : " + LibComSmart.glucoseResult);
                sendStatusMessage(APP_STAT_MEASURE_RESULT, "");
                break;
            // After strip out, forward command 6 is queued and the app gets WAIT_STRIP_2.
            case 7:     // strip out
                stripRemoved = true;
                uartMode = 7; //유알아루티 대기 mode
                AudioUartReceiver.sendThread.forwardHandler.sendEmptyMessageDelayed(6, 2);
                showMessage("UART_STRIP_OUT");

                sendStatusMessage(APP_STAT_WAIT_STRIP_2, "");

                break;
            // Command 13 stops the UART audio and recording outright, with no status message.
            case 13:
                qcCheckStarted = true;
                qcCheckDone = false;
                AudioUartReceiver.stopAudio();
                AudioUartReceiver.stopRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Only a payload of exactly 102 chars is decoded; other lengths leave adLogData and
     * glcDataPassFail as they were.
     */
    private static void handleAdLog(ParsedPacket packet) {
        if (packet.payload.length == (ADLOG_DATA_CNT * 2)) {
            short datas[] = new short[packet.payload.length / 2];
            int index = 0;
            for (int i = 0; i < datas.length; i++) {
                // Big-endian pairs using the low byte of each char: chars 0x01 and 0x2C give
                // 0x012C, which is 300.
                datas[i] |= (short) ((packet.payload[index] & 0xFF) << 8);
                datas[i] |= (short) ((packet.payload[index + 1] & 0xFF));
                index += 2;
            }

            for (int i = 0; i < ADLOG_DATA_CNT; i++) {
                adLogData[i] = datas[i];
            }
            glcDataPassFail = 0;
            glcDataPassFail = NativeAudio.passFail(datas, datas.length);
        }

        return;
    }

    /**
     * Turns one valid frame into state: payload chars become dataStr, the command picks a state or
     * fills a field, the frame is acked, and the app is told only when the state has changed.
     */
    private static void handleParsedPacket(ParsedPacket packet) {
        int nStatusTmp = APP_STAT_MTER_CHECK;

        String dataStr = "";
        // A 5-char frame has a null payload, so dataStr stays empty.
        if (packet.payload != null) {
            StringBuffer strBuff = new StringBuffer();
            for (char c : packet.payload) {
                strBuff.append(c);
            }

            dataStr = strBuff.toString();
        }

        // Display commands map one-to-one onto states and always overwrite appStatus, whatever
        // state came before.
        if (packet.command == LibCommon.cCommandDisplayConnected) {
            appStatus = APP_STAT_CONNECT_1;
        } else if (packet.command == LibCommon.cCommandDisplayWaitStrip1) {
            nStatusTmp = APP_STAT_WAIT_STRIP_1;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayWaitStrip2) {
            nStatusTmp = APP_STAT_WAIT_STRIP_2;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayWaitBlood) {
            nStatusTmp = APP_STAT_WAIT_BLOOD;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayMeasuring1) {
            nStatusTmp = APP_STAT_MEASURING_1;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayMeasuring2) {
            nStatusTmp = APP_STAT_MEASURING_2;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayMeasuring3) {
            nStatusTmp = APP_STAT_MEASURING_3;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayMeasuring4) {
            nStatusTmp = APP_STAT_MEASURING_4;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayMeasuring5) {
            nStatusTmp = APP_STAT_MEASURING_5;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError1) {
            nStatusTmp = APP_STAT_WAIT_STRIP_E1;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError2) {
            nStatusTmp = APP_STAT_WAIT_STRIP_E2;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError3) {
            nStatusTmp = APP_STAT_WAIT_STRIP_E3;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError4L) {
            nStatusTmp = APP_STAT_WAIT_STRIP_E4L;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError4H) {
            nStatusTmp = APP_STAT_WAIT_STRIP_E4H;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError5) {
            nStatusTmp = APP_STAT_WAIT_BLOOD_E1;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandDisplayError6) {
            nStatusTmp = APP_STAT_MEASURING_E1;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandRequestSerial) {
            sSerialNo = dataStr;

            checkMeterUse();

            if (checkBatterySmart(sSerialNo)) {
                LibCommon.bUsePowerSupply = false;
                DetectionConfig.filterStep = DetectionConfig.filterStep120;
                DetectionConfig.maximumPowerLevel = 1.0f;

                initEfmChannel();
            }

            // Moves forward only from CONNECT_1, so a reply that arrives out of turn stores its
            // value without changing the state.
            if (appStatus == APP_STAT_CONNECT_1)
                appStatus = APP_STAT_CONNECT_2;
        } else if (packet.command == LibCommon.cCommandRequestFWVersion) {    //FW version
            // The same one-step rule applies here and in the QC, PCB, LOT and unit branches below.
            sFWVersion = dataStr;
            if (appStatus == APP_STAT_CONNECT_3)
                appStatus = APP_STAT_CONNECT_4;
        } else if (packet.command == LibCommon.cCommandRequestQCStep) {    //QC status
            sQCStatus = dataStr;
            if (appStatus == APP_STAT_CONNECT_2)
                appStatus = APP_STAT_CONNECT_3;
        } else if (packet.command == LibCommon.cCommandRequestPCBVersion) {    //PCB version
            sPCBVersion = dataStr;
            if (appStatus == APP_STAT_CONNECT_4)
                appStatus = APP_STAT_CONNECT_5;
        } else if (packet.command == LibCommon.cCommandRequestLotInfo) {    //LOT information
            sLOTInfo = dataStr;
            if (appStatus == APP_STAT_CONNECT_5)
                appStatus = APP_STAT_CONNECT_6;
        } else if (packet.command == LibCommon.cCommandRequestMeasureUnit) {    //unit
            sUnit = dataStr;
            // The unit reply ends the step-by-step sequence at CONNECT_7 and saves the setup.
            if (appStatus == APP_STAT_CONNECT_6) {
                appStatus = APP_STAT_CONNECT_7;
                saveSuccessRecordingMode();
            }
        } else if (packet.command == LibCommon.cCommandRequestCodeNo) {
            sCodeNo = dataStr;
            nStatusTmp = APP_STAT_WAIT_BLOOD;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandRequestTemperature) {
            // ignored
        } else if (packet.command == LibCommon.cCommandRequestADValue) {
            // ignored
        } else if (packet.command == LibCommon.cCommandRequestBatteryVoltage) {
            sBatteryValue = dataStr;
            // For example "2650" gives LOW_BATTERY (551), "3000" gives MEASURE_BATTERY (510), and
            // unparsable text counts as 0, which is low.
            if (LogUtils.parseIntOrZero(sBatteryValue) < 2700)
                nStatusTmp = APP_STAT_LOW_BATTERY;
            else
                nStatusTmp = APP_STAT_MEASURE_BATTERY;
            appStatus = nStatusTmp;

        } else if (packet.command == LibCommon.cCommandRequestMeterInfo) {    //LOT Info
            // The 24-char layout is LOT 6, unit 1, QC 1, PCB 3, serial 10, FW 3. Any other length
            // leaves the fields as they were, but the state still moves to CONNECT_8 and the setup
            // is still saved.
            if (dataStr.length() == 24) {
                sLOTInfo = dataStr.substring(0, 6);
                sUnit = dataStr.substring(6, 7);
                sQCStatus = dataStr.substring(7, 8);
                sPCBVersion = dataStr.substring(8, 11);
                sSerialNo = dataStr.substring(11, 21);
                sFWVersion = dataStr.substring(21, 24);

                checkMeterUse();

                if (checkBatterySmart(sSerialNo)) {
                    LibCommon.bUsePowerSupply = false;
                    DetectionConfig.filterStep = DetectionConfig.filterStep120;
                    DetectionConfig.maximumPowerLevel = 1.0f;

                    initEfmChannel();
                }
            }

            // Jumps to the first connected state, so the search tasks count the meter as found.
            nStatusTmp = APP_STAT_CONNECT_8;
            appStatus = nStatusTmp;

            saveSuccessRecordingMode();
        } else if (packet.command == LibCommon.cCommandRequestMeasureResult) {    //AD value
            // The 11-char layout is AD 5, temperature 4, code 2. Any other length still reports
            // RESULT, with no new glucose value.
            if (dataStr.length() == 11) {
                sADValue = dataStr.substring(0, 5);
                sTemperature = dataStr.substring(5, 9);
                sCodeNo = dataStr.substring(9, 11);

                double temperature = 0;
                // The temperature is three digits of whole degrees and one digit of tenths: "0253"
                // becomes 25 + 0.3 = 25.3, and calculateGlucose then gets 23.8.
                if (sTemperature.length() == 4) {
                    int degrees = LogUtils.parseIntOrZero(sTemperature.substring(0, 3));
                    double tenths = LogUtils.parseDoubleOrZero(sTemperature.substring(3, 4)) / 10.0;
                    temperature = degrees + tenths;
                }
                calculateGlucose(temperature - 1.5);
            }
            nStatusTmp = APP_STAT_MEASURE_RESULT;
            appStatus = nStatusTmp;
        } else if (packet.command == LibCommon.cCommandRequestLogData) {    //AD Log
            handleAdLog(packet);
            nStatusTmp = APP_STAT_MEASURE_LOGDATA;
            appStatus = nStatusTmp;
        }

        // Every handled frame is acked except the '!' and '"' commands.
        if (packet.command != '!' && packet.command != '\"') {
            sendHEX(LibCommon.sCommandResponseAck);
        }

        // The status message carries the payload text, so the app gets the raw value along with
        // the state.
        if (lastNotifiedStatus != appStatus) {
            lastNotifiedStatus = appStatus;
            sendStatusMessage(appStatus, dataStr);
        }
        printAppStatus();

        lastStatusTime = System.currentTimeMillis();
    }

    /**
     * Finds the first STX, takes the frame length from the command after it, checks that ETX sits
     * at the end, and compares the CRC. The result holds either the command and its payload or one
     * of the error codes.
     */
    private static ParsedPacket parseRecvPacket(char[] data, int nCount) {
        ParsedPacket result = new ParsedPacket();
        int nStartIndex = 0;
        // The shortest frame is 5 chars: STX, command, two CRC chars and ETX.
        if (nCount >= 5) {

            for (int i = 0; i < nCount; i++) {
                if (data[i] == LibCommon.cSTX) {
                    nStartIndex = i;
                    break;
                }
            }

            // An STX must leave room for a 5-char frame; for example, with 8 chars and STX at
            // index 4, 4 > 3 gives error 201.
            if (nStartIndex > nCount - 5) {
                Log.e("LibComSmart", "STX missing!!!!");
                result.command = PACKET_ERROR_STX_MISSING;
                return result;
            }

            // control 코드를 확인한 후, control 코드에 맞는 데이터 길이를 얻은 상태에서, 데이터 영역만큼 데이터 확인
            char cCmd = data[1 + nStartIndex];

            // The length comes from the command alone, so an unknown command is read as a 5-char
            // frame.
            int nExpLen = getPacketLength(cCmd);

            // For example, STX at 2 with command 'b' (6 chars) puts ETX at index 7, so at least 8
            // chars must have arrived.
            int nEndIndex = nStartIndex + nExpLen - 1;
            if (nEndIndex >= nCount) {
                Log.e("LibComSmart", "ETX missing!!!! - 1");
                result.command = PACKET_ERROR_ETX_MISSING_1;
                return result;
            }
            // The ETX must sit exactly at the end the command predicts; trailing data after it is
            // not used.
            if (data[nEndIndex] != LibCommon.cETX) {
                Log.e("LibComSmart", "ETX missing!!!! - 2");
                result.command = PACKET_ERROR_ETX_MISSING_2;
                return result;
            }

            char[] cuttedData = new char[nExpLen];
            for (int j = 0; j < nExpLen; j++) {
                cuttedData[j] = data[j + nStartIndex];
            }

            //crc 비교
            int aCrc = 0;
            int aCrcCalc = 0;

            // The received CRC is taken from the two chars before ETX, high byte first.
            aCrc = ((cuttedData[nExpLen - 3] << 8) & 0xFF00) | (cuttedData[nExpLen - 2] & 0x00FF);
            aCrcCalc = computeCrc(cuttedData, nExpLen);

            if (aCrc == aCrcCalc) {
                result.command = cCmd;

                // The payload starts right after the command, at index 2 of the cut frame.
                if (nExpLen > 5) {
                    int dataLen = nExpLen - 5;
                    result.payload = new char[dataLen];

                    // For example, a 15-char 'a' frame copies indices 2 to 11, which are 10 chars.
                    for (int k = 0; k < dataLen; k++) {
                        result.payload[k] = cuttedData[k + 2];
                    }
                }
                return result;
            } else {
                Log.e("LibComSmart", "##################### CRC Error!!!!!! ######################");
                Log.e("LibComSmart", "parseRecvDataEFM : aCRC:" + Integer.toHexString(aCrc) + " aCalcCRC:" + Integer.toHexString(aCrcCalc));
                result.command = PACKET_ERROR_CRC;
                return result;
            }
        } else {
            Log.e("LibComSmart", "received data is too short!:" + nCount);
            // 200 marks a buffer shorter than 5 chars; it is also caught by the >= 200 error test.
            result.command = 200;
            return result;
        }

    }

    /**
     * Wraps the raw chars in SampleData with direction 100 and the current nMeterType, then passes
     * it to the raw-traffic listener if one is set.
     */
    private static void dispatchRecvMessage(char[] rawMsg, int nCount) {
        SampleData msgTmp = new SampleData();
        // nMeterType is read at dispatch time; in the EFM handler a valid frame has already set it
        // to 200 by then.
        msgTmp.setSamples(rawMsg, nCount, 100, nMeterType);
        LogUtils.logDebug("LibComSmart", "dispRecvMsg <<<< : " + msgTmp.hexValues);

        if (receiveHandler != null) {
            Message msg = new Message();
            msg.arg1 = nCount;
            msg.arg2 = 100;
            msg.obj = msgTmp;
            receiveHandler.sendMessage(msg);
        }
    }

    private static void dispatchSendMessage(char[] rawMsg, int nCount) {
        SampleData msgTmp = new SampleData();
        msgTmp.setSamples(rawMsg, nCount, 200, nMeterType);
        LogUtils.logDebug("LibComSmart", "dispSendMsg >>>> : " + msgTmp.hexValues);

        if (receiveHandler != null) {
            Message msg = new Message();
            msg.arg1 = nCount;
            msg.arg2 = 200;
            msg.obj = msgTmp;
            receiveHandler.sendMessage(msg);
        }
    }

    /**
     * The CRC covers the command and payload only, indices 1 to length-4, leaving out STX, the two
     * CRC chars and ETX. For example, a 6-char 'b' frame covers 2 bytes.
     */
    private static int computeCrc(char[] cuttedData, int dataLen) {
        byte[] crcTarget = new byte[dataLen - 4];

        int k = 0;
        // Casting each char to byte keeps only its low 8 bits.
        for (int j = 1; j < dataLen - 3; j++) {
            crcTarget[k] = (byte) cuttedData[j];
            k++;
        }

        // Any CRC byte equal to 0x29 is changed to 0x2A before comparison, so a frame only passes
        // if its sender made the same change.
        int crcTmp = Crc16.crc16(crcTarget, crcTarget.length);

        byte crcLowByte = (byte) (crcTmp & 0xFF);
        byte crcHighByte = (byte) ((crcTmp & 0xFF00) >> 8);
        // 0x29 (ETX) is replaced with 0x2A
        crcLowByte = (crcLowByte == 0x29) ? (byte) 0x2A : crcLowByte;
        crcHighByte = (crcHighByte == 0x29) ? (byte) 0x2A : crcHighByte;

        // Masking removes the sign extension of the byte values, giving 0 to 0xFFFF.
        return ((crcHighByte << 8) & 0xFF00) | (crcLowByte & 0x00FF);
    }

    /**
     * Listener for all raw traffic as SampleData, with arg2 100 for received and 200 for sent.
     */
    private static Handler receiveHandler = null;
    private static boolean initialized = false;
    /**
     * Gets each UART command code as an empty message.
     */
    private static Handler mspReceiveHandler = null;

    /**
     * The channel tag: 100 after UART commands, 200 after a valid EFM frame, 0 after a reconnect.
     */
    public static int nMeterType = 0;
    /**
     * Model number found from the serial (104, 105 or 107), used by checkUartDevice; it stays 0
     * until a serial has been read.
     */
    public static int nMeterUse = 0;
    /**
     * Gets the status messages from sendStatusMessage.
     */
    private static Handler efmReceiveHandler = null;
    private static Timer pollTimer;

    private static TimerTask pollTask;

    /**
     * startMspSearch and startMeterPowerSearch share this timer and task, so starting either one
     * cancels the other's ticks.
     */
    private static Timer findMeterTimer;
    /**
     * Time of the last search step; a step is taken only after more than 4 s, or 10 s while EFM
     * connect steps are still running.
     */
    private static long lastFindTime = 0;
    private static TimerTask findMeterTask;

    private static Timer firstDevTimer;
    private static TimerTask firstDevTask;

    private static Timer singleDevTimer;
    private static TimerTask singleDevTask;

    /**
     * Tick counter shared by the saved-setup and first-device tasks; each start resets it to 0.
     */
    private static int taskCounter = 0;

    /**
     * sBatteryValue is not cleared here, so the last battery reading survives a restart.
     */
    private static void resetStatusStrings() {
        sQCStatus = "";
        sPCBVersion = "";
        sLOTInfo = "";
        sUnit = "";
        sSerialNo = "";
        sFWVersion = "";
        sCodeNo = "";
        sTemperature = "";
        sADValue = "";
    }

    /**
     * arg1 100 marks a send request and arg2 is the string length including spaces. Nothing is
     * sent while EfmModem.workerThread is null.
     */
    public static void sendHEX(String hexStr) {
        Message msg = new Message();
        msg.arg1 = 100;
        msg.arg2 = hexStr.length();
        msg.obj = hexStr;
        if (EfmModem.workerThread != null) {
            EfmModem.workerThread.loopHandler.sendMessage(msg);
        }
    }

    /**
     * Frames are delivered as SampleData with arg1 holding the count.
     */
    public static void setReceiveDataHandlerSmart(Handler handler) {
        receiveHandler = handler;
    }

    /**
     * Without this handler, status messages are dropped.
     */
    public static void setReceiveDataHandlerSmartEFM(Handler handler) {
        efmReceiveHandler = handler;
    }

    /**
     * Without this handler, UART command codes are only applied internally.
     */
    public static void setReceiveDataHandlerSmartMSP(Handler handler) {
        mspReceiveHandler = handler;
    }

    /**
     * Info holds a "nonGroup" map keyed by device model and a "group" map keyed by model prefix.
     * An exact model entry can be narrowed further by SDK key or release key, falling back to
     * "default". If nothing matches, no UART config is loaded.
     */
    public static void setMSPDeviceInfo(Map<String, Object> Info) {

        Map<String, Object> config;
        Map<String, Object> nonGroup = (Map<String, Object>) Info.get("nonGroup");
        String model = Build.MODEL;
        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        String release = Build.VERSION.RELEASE;

        // Spaces are removed from the model; the SDK key becomes for example "30_", and a release
        // such as "8.1.0" becomes "8_1_0".
        model = model.replaceAll(" ", "");
        sdk += "_";
        release = release.replace(".", "_");

        // A missing "nonGroup" map causes a NullPointerException here.
        config = (Map<String, Object>) nonGroup.get(model);
        if (config != null) {
            // The boolean casts unbox, so a model entry must include isSDKChecked, and
            // isReleaseChecked when SDK is not checked, or a NullPointerException results.
            boolean isSDKLoad = (boolean) config.get("isSDKChecked");

            if (isSDKLoad == true) {
                if (config.containsKey(sdk) == true)
                    config = (Map<String, Object>) config.get(sdk);
                else
                    config = (Map<String, Object>) config.get("default");
            } else if ((boolean) config.get("isReleaseChecked") == true) {
                if (config.containsKey(release) == true)
                    config = (Map<String, Object>) config.get(release);
                else
                    config = (Map<String, Object>) config.get("default");
            }


            // An exact model match returns here, without looking at the groups.
            AudioUartReceiver.loadConfig(config);
            return;
        }


        // The first prefix match in the map's iteration order is used. Unlike setEFMDeviceInfo,
        // spaces are not removed from the group keys.
        Map<String, Object> group = (Map<String, Object>) Info.get("group");
        Iterator it = group.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            // For example, model "SM-G930" matches the key "SM-G9".
            if (model.startsWith(key)) {
                config = (Map<String, Object>) group.get(key);
                AudioUartReceiver.loadConfig(config);
                break;
            }
        }

    }

    /**
     * Same lookup without the SDK or release step. Group keys have spaces removed before matching.
     * Only the no-match path sets the full output level and calls initialize.
     */
    public static void setEFMDeviceInfo(Map<String, Object> Info) {
        Map<String, Object> config;
        Map<String, Object> nonGroup = (Map<String, Object>) Info.get("nonGroup");
        String model = Build.MODEL;
        model = model.replaceAll(" ", "");

        config = (Map<String, Object>) nonGroup.get(model);
        if (config != null) {
            DetectionConfig.loadConfig(config);
            return;
        }

        Map<String, Object> group = (Map<String, Object>) Info.get("group");
        Iterator iterator = group.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // The first key in iteration order whose space-free text begins the model wins.
            if (model.startsWith(key.replaceAll(" ", ""))) {
                config = (Map<String, Object>) group.get(key);
                DetectionConfig.loadConfig(config);
                return;
            }
        }

        // Reached only when neither map matched the model.
        DetectionConfig.setMaximumPowerLevel(1f);
        initialize();
    }

    /**
     * Runs the channel set-up once per process; later calls do nothing. startLibComSmart waits on
     * the initialized flag.
     */
    public static void initialize() {
        if (!initialized) {
            initialized = true;

            EfmModem.initialize();

            AudioUartReceiver.initAudio();
        }
    }

    /**
     * Same as the two-argument form, on the power-supply setting.
     */
    public static void startLibComAuto(int recMode) {
        startLibComAuto(recMode, false);
    }

    /**
     * Connects EFM straight away with the given source, with no fallback search. The handlers are
     * registered first so that the first reply is not lost.
     */
    public static void startLibComAuto(int recMode, boolean isBattery) {
        recordingMode = recMode;

        EfmModem.setHandler(handlerRecvDataEFM);
        AudioUartReceiver.setControlHandler(handlerRecvDataMSP);

        appStatus = APP_STAT_MTER_CHECK;

        connectEfm(isBattery);
    }

    public static void startLibComSmart() {
        // Nothing starts while the meter is reported unplugged, and no status is sent.
        if (LibCommon.nHeadsetStat == LibCommon.METER_UNPLUGED) {
            LogUtils.logDebug("LibComSmart", "################# Meter unpluged~~!!! #################");
            return;
        } else if (!initialized) {
            // If initialize has not run yet, this call is retried after 2 s on a new Timer thread.
            Timer retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Gives the timer thread a Looper so the code run from the retry has one;
                    // Looper.loop does not return, so that thread stays in its loop.
                    Looper.prepare();
                    LibComSmart.startLibComSmart();
                    Looper.loop();

                }

            }, 2000); // wait for initialize lib
            return;
        }
        LogUtils.logDebug("LibComSmart", "################# startLibComSmart~~~!! #################");

        resetStatusStrings();

        EfmModem.setHandler(handlerRecvDataEFM);
        AudioUartReceiver.setControlHandler(handlerRecvDataMSP);

        appStatus = APP_STAT_MTER_CHECK;

        // The saved setup is tried first; with nothing usable saved, the full MSP search starts.
        if (false == startSingleDevSearch())
            startMspSearch();


    }

    public static boolean checkBatterySmart() {
        return checkBatterySmart(sSerialNo);
    }

    /**
     * True only for serials longer than 3 chars that start with "120": "1201234567" is true, while
     * "120" alone is false.
     */
    public static boolean checkBatterySmart(String serial) {
        // Throws on a null serial; the status strings are set to "" by the constructors, never to
        // null.
        if (serial.length() > 3 && serial.substring(0, 3).equals("120"))
            return true;
        else
            return false;
    }

    public static void checkMeterUse() {
        checkMeterUse(sSerialNo);
    }


    /**
     * Maps the first three chars of the serial onto nMeterUse. Unknown prefixes, and serials of 3
     * chars or fewer, leave the previous value.
     */
    public static void checkMeterUse(String serial) {

        if (serial.length() > 3) {
            String tempStr = serial.substring(0, 3);

            // "120" and "121" are grouped with 104 and 105.
            if (tempStr.equals("104") || tempStr.equals("120"))
                nMeterUse = 104;
            else if (tempStr.equals("105") || tempStr.equals("121"))
                nMeterUse = 105;
            else if (tempStr.equals("107"))
                nMeterUse = 107;

            // Checked last, so a special "10200" serial overrides the earlier result.
            if (serial.startsWith("10200") && isSpecialSerial(serial))
                nMeterUse = 107;
        }
    }


    /**
     * Reconnects with the setup saved by saveSuccessRecordingMode. Returns false when nothing
     * usable is saved (meterType empty or unknown), so the caller runs the full MSP search
     * instead.
     */
    private static boolean startSingleDevSearch() {
        // The search state is set before anything else, so the task's first tick does not mistake
        // an old state for success.
        appStatus = APP_STAT_MTER_CHECK;

        if (singleDevTask != null) {
            singleDevTask.cancel();
        }
        if (singleDevTimer != null) {
            singleDevTimer.cancel();
            singleDevTimer.purge();
            singleDevTimer = null;
        }

        // Ticks at 1 s intervals after 1 s. While still searching, the counter goes 0→1→2→3→4, and
        // on the fifth tick the task gives up, about 5 s after start. Reaching 108 to 899, or an
        // unplug, ends it with SUCCESS.
        taskCounter = 0;
        // The task is scheduled only for a saved EFM setup; a saved MSP setup goes straight to
        // startMspSearch.
        singleDevTask = new TimerTask() {
            public void run() {
                LogUtils.logDebug("LibComSmart", ">>>>>>>>>>>>>>>>>>> taskSingleDev >>>>>>>>>>>>>>>>> : " + taskCounter);

                try {
                    // Unplugging also ends the task with a SUCCESS status.
                    if ((isMeasurementActive()) || (LibCommon.nHeadsetStat == LibCommon.METER_UNPLUGED)) {
                        LogUtils.logDebug("LibComSmart", "################# taskSingleDev End : APP_STAT_WAIT_STRIP or METER_UNPLUGED ################### nRecordingMode:" + recordingMode);
                        sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");

                        cancel();

                        if (singleDevTimer != null) {
                            singleDevTimer.cancel();
                            singleDevTimer.purge();
                        }
                        singleDevTimer = null;

                        return;
                    }

                    // EFM frames that have not yet reached CONNECT_8 still count as searching, so
                    // a half-finished connect sequence uses up retries too.
                    if ((appStatus == APP_STAT_MTER_CHECK) || ((nMeterType == EFM_REQ_RECV) && (isMeasurementActive() == false))) {
                        // startFirstDevSearch returns false, so giving up here leads on to
                        // startMspSearch.
                        if (taskCounter >= 4) {
                            Log.e("LibComSmart", "################# taskSingleDev End : Fail !!! ################### nRecordingMode:" + recordingMode);
                            cancel();

                            if (singleDevTimer != null) {
                                singleDevTimer.cancel();
                                singleDevTimer.purge();
                            }
                            singleDevTimer = null;

                            if (false == startFirstDevSearch())
                                startMspSearch();

                        }
                        taskCounter++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        // 최종 성공한 설정을 불러온다.
        SharedPreferences pref = context.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        // Default values are empty or false, so a first run with nothing saved returns false
        // below.
        String meterType = pref.getString("meterType", "");
        // This local hides the static field, which is why the field is written as
        // LibComSmart.recordingMode below.
        String recordingMode = pref.getString("recordingMode", "");
        DetectionConfig.useLoudness = pref.getBoolean("useLoudness", false);
        DetectionConfig.powerEnabled = pref.getBoolean("DPower", false);

        // An unknown recording tag keeps the current recordingMode.
        if (meterType.equals("EFM")) {
            LogUtils.logDebug("LibComSmart", "/////////////////////////// LAST SUCCESS : EFM : " + recordingMode);

            if (recordingMode.equals("VOR"))
                LibComSmart.recordingMode = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            else if (recordingMode.equals("VOC"))
                LibComSmart.recordingMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            else if (recordingMode.equals("MIC"))
                LibComSmart.recordingMode = MediaRecorder.AudioSource.MIC;

            // Connects on the power-supply setting, even if the saved battery type says otherwise.
            restartEfmConnect();

            singleDevTimer = new Timer();
            // Scheduled only after the connect request has gone out.
            singleDevTimer.schedule(singleDevTask, 1000, 1000);

            return true;
        } else if (meterType.equals("MSP")) {
            LogUtils.logDebug("LibComSmart", "/////////////////////////// LAST SUCCESS : MSP");

            startMspSearch();

            return true;
        }

        return false;
    }

    /**
     * True for 108 to 899: for example 201 or 501 is true, while 103 (still connecting), 900
     * (searching), 0 and the raw UART codes 1 to 13 are false.
     */
    private static boolean isMeasurementActive() {
        if ((appStatus >= APP_STAT_CONNECT_8) && (appStatus < APP_STAT_MTER_CHECK))
            return true;

        return false;
    }

    /**
     * Resets the first-device timer and counter and builds its task. It always returns false, so
     * both callers go on to startMspSearch.
     */
    private static boolean startFirstDevSearch() {
        appStatus = APP_STAT_MTER_CHECK;

        if (firstDevTask != null) {
            firstDevTask.cancel();
        }
        if (firstDevTimer != null) {
            firstDevTimer.cancel();
            firstDevTimer.purge();
            firstDevTimer = null;
        }

        taskCounter = 0;
        // Same success and give-up rules as the saved-setup task, but only the plain search state
        // counts toward giving up.
        firstDevTask = new TimerTask() {
            public void run() {
                LogUtils.logDebug("LibComSmart", ">>>>>>>>>>>>>>>>>>> taskDevFirst >>>>>>>>>>>>>>>>> : " + taskCounter);

                try {
                    if ((isMeasurementActive()) || (LibCommon.nHeadsetStat == LibCommon.METER_UNPLUGED)) {
                        LogUtils.logDebug("LibComSmart", "################# taskDevFirst End : APP_STAT_WAIT_STRIP or METER_UNPLUGED ################### nRecordingMode:" + recordingMode);
                        sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");

                        cancel();

                        if (firstDevTimer != null) {
                            firstDevTimer.cancel();
                            firstDevTimer.purge();
                        }
                        firstDevTimer = null;

                        return;
                    }

                    if (appStatus == APP_STAT_MTER_CHECK) {
                        if (taskCounter >= 4) {
                            LogUtils.logDebug("LibComSmart", "################# taskDevFirst End : Fail!!! ################### nRecordingMode:" + recordingMode);
                            cancel();

                            if (firstDevTimer != null) {
                                firstDevTimer.cancel();
                                firstDevTimer.purge();
                            }
                            firstDevTimer = null;

                            startMspSearch();
                        }
                        taskCounter++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        return false;
    }

    /**
     * The last stage of the search: loudness and power detection are turned on, then EFM is tried
     * with VOR, VOC and MIC in turn.
     */
    private static void startMeterPowerSearch() {
        LogUtils.logDebug("LibComSmart", "findMeterPowerMode~~~~~~~~~~!!!");
        // These flags are saved with the setup if the meter is found, so the next saved-setup
        // attempt reuses them.
        DetectionConfig.useLoudness = true;
        if( !DetectionConfig.powerEnabled ){
            DetectionConfig.powerEnabled = true;
        }

        appStatus = APP_STAT_MTER_CHECK;

        if (findMeterTask != null) {
            findMeterTask.cancel();
        }
        if (findMeterTimer != null) {
            findMeterTimer.cancel();
            findMeterTimer.purge();
            findMeterTimer = null;
        }

        taskCounter1 = 3;
        taskCounter2 = 3;
        taskCounter3 = 3;

        lastFindTime = System.currentTimeMillis();
        // Always starts from VOICE_RECOGNITION, whatever the earlier stage last used.
        recordingMode = MediaRecorder.AudioSource.VOICE_RECOGNITION;

        restartEfmConnect();

        // With 1 s ticks and the 4 s rule, the steps fall at about 5 s (VOC), 10 s (MIC) and 15 s
        // (FAIL), counted from the last step.
        findMeterTask = new TimerTask() {
            public void run() {
                LogUtils.logDebug("LibComSmart", ">>>>>>>>>>>>>>>>>>> taskFindMeter >>>>>>>>>>>>>>>>>");

                try {
                    if ((isMeasurementActive()) || (LibCommon.nHeadsetStat == LibCommon.METER_UNPLUGED)) {
                        LogUtils.logError("LibComSmart", "################# taskFindMeter End : APP_STAT_WAIT_STRIP or METER_UNPLUGED ################### nRecordingMode:" + recordingMode);
                        // An unplug ends the task without any status message.
                        if (isMeasurementActive()) {
                            sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");
                        }

                        cancel();

                        if (findMeterTimer != null) {
                            findMeterTimer.cancel();
                            findMeterTimer.purge();
                        }
                        findMeterTimer = null;

                        return;
                    }

                    if ((appStatus == APP_STAT_MTER_CHECK) || ((nMeterType == EFM_REQ_RECV) && (isMeasurementActive() == false))) {
                        // Time allowed before the next step; it is raised to 10 s while EFM
                        // connect steps 101 to 107 are running.
                        long toElapsed = 4000;

                        // EFM 연결 중에는 대기 시간을 늘린다.
                        if((nMeterType == EFM_REQ_RECV) && (appStatus >= APP_STAT_CONNECT_1) && (appStatus < APP_STAT_CONNECT_8))
                            toElapsed = 10000;

                        // The check is a strict "more than": at exactly 4000 ms the task still
                        // waits.
                        if(System.currentTimeMillis() - lastFindTime <= toElapsed)
                            return;

                        lastFindTime = System.currentTimeMillis();

                        // The search condition is tested again after the wait, just before
                        // changing the source.
                        if((appStatus == APP_STAT_MTER_CHECK) || ((nMeterType == EFM_REQ_RECV) && (isMeasurementActive() == false))){
                            if(recordingMode == MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                recordingMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            else if( recordingMode == MediaRecorder.AudioSource.VOICE_COMMUNICATION )
                            {
                                recordingMode = MediaRecorder.AudioSource.MIC;
                            }
                            else {        // fail.
                                // After MIC, both channels are stopped before FAIL is reported, so
                                // nothing is left recording.
                                stopSmartCom();

                                Log.e("LibComSmart", "################# taskFindMeter End : Fail!!!! ################### nRecordingMode:" + recordingMode);

                                sendStatusMessage(APP_STAT_MTER_CHECK_FAIL, "");
                                cancel();

                                if(findMeterTimer != null) {
                                    findMeterTimer.cancel();
                                    findMeterTimer.purge();
                                }

                                findMeterTimer = null;

                                return ;
                            }

                            // Each new source gets a fresh EFM connect in the search state.
                            restartEfmConnect();
                        }
                    } else {

                        // Reached when appStatus has left the search state and either the channel
                        // is not EFM or the meter is connected.
                        Log.e("LibComSmart", "################# taskFindMeter End : Success!!!! ################### nRecordingMode:" + recordingMode);
                        sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");
                        cancel();
                        if(findMeterTimer != null) {
                            findMeterTimer.cancel();
                            findMeterTimer.purge();
                        }

                        findMeterTimer = null;
                    }
                } catch (Exception e) {
                    // An exception stops the search without sending any status to the app.
                    e.printStackTrace();

                    cancel();
                    if(findMeterTimer != null) {
                        findMeterTimer.cancel();
                        findMeterTimer.purge();
                    }

                    findMeterTimer = null;
                }
            }

        };

        findMeterTimer = new Timer();
        findMeterTimer.schedule(findMeterTask, 1000, 1000);
    }


    private static int taskCounter1 = 3;
    private static int taskCounter2 = 3;
    private static int taskCounter3 = 3;
    private static boolean isCheckVOR;

    /**
     * The first search stage: UART only, with loudness and power detection off. Each later step
     * moves to EFM, first with VOR, then VOC, then MIC, and then hands over to
     * startMeterPowerSearch. Roughly: MSP at 0 s, VOR at 5 s, VOC at 10 s, MIC at 15 s, power
     * search at 20 s.
     */
    private static void startMspSearch() {

        LogUtils.logDebug("LibComSmart", "findMeterMSPFirst~~~~~~~~~~!!!");

        appStatus = APP_STAT_MTER_CHECK;

        // Turned off here, so a setup saved from this stage stores false for both.
        DetectionConfig.useLoudness = false;
        DetectionConfig.powerEnabled = false;

        if (findMeterTask != null) {
            findMeterTask.cancel();
        }
        if (findMeterTimer != null) {
            findMeterTimer.cancel();
            findMeterTimer.purge();
            findMeterTimer = null;
        }

        taskCounter1 = 3;
        taskCounter2 = 3;
        taskCounter3 = 3;
        // Clears the flag so that the first step switches to EFM with VOR instead of changing the
        // source.
        isCheckVOR = false;


        lastFindTime = System.currentTimeMillis();

        // The UART session starts before the timer, so a reply can arrive before the first tick.
        connectMsp();
        // Ticks at 1 s intervals after 1 s, and shares findMeterTimer with startMeterPowerSearch.
        findMeterTask = new TimerTask() {
            public void run() {
                LogUtils.logDebug("LibComSmart", ">>>>>>>>>>>>>>>>>>> taskFindMeter >>>>>>>>>>>>>>>>>");

                try {
                    if ((isMeasurementActive()) || (LibCommon.nHeadsetStat == LibCommon.METER_UNPLUGED)) {
                        LogUtils.logDebug("LibComSmart", "################# taskFindMeter End : APP_STAT_WAIT_STRIP or METER_UNPLUGED ################### nRecordingMode:" + recordingMode);
                        sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");

                        cancel();

                        if (findMeterTimer != null) {
                            findMeterTimer.cancel();
                            findMeterTimer.purge();
                        }
                        findMeterTimer = null;
                        return;
                    }

                    // Success test: for example, an MSP command sets appStatus to 2 and nMeterType
                    // to 100, which passes here on the next tick.
                    if ((appStatus != APP_STAT_MTER_CHECK) && ((nMeterType != EFM_REQ_RECV) || isMeasurementActive())) {
                        Log.e("LibComSmart", "################# taskFindMeter End : Success!!!! ################### nRecordingMode:" + recordingMode);
                        sendStatusMessage(APP_STAT_MTER_CHECK_SUCCESS, "");
                        cancel();
                        if(findMeterTimer != null) {
                            findMeterTimer.cancel();
                            findMeterTimer.purge();
                        }

                        findMeterTimer = null;
                        return;
                    }

                    // Same 4 s and 10 s step rule as startMeterPowerSearch.
                    long toElapsed = 4000;

                    // EFM 연결 중에는 대기 시간을 늘린다.
                    if((nMeterType == EFM_REQ_RECV) && (appStatus >= APP_STAT_CONNECT_1) && (appStatus < APP_STAT_CONNECT_8))
                        toElapsed = 10000;

                    if(System.currentTimeMillis() - lastFindTime > toElapsed) {
                        lastFindTime = System.currentTimeMillis();

                        // MSP 실패 후 EFM VOR -> VOC -> MIC 순서로 시도하고, 모두 실패하면 전원 모드로 찾는다.
                        if (!isCheckVOR) {
                            // The first step after MSP keeps VOR and only sets the flag, so the
                            // EFM connect below runs with VOICE_RECOGNITION.
                            isCheckVOR = true;
                            recordingMode = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                        } else {
                            // Later steps check success again and return without changing the
                            // source if the meter has answered.
                            if ((appStatus != APP_STAT_MTER_CHECK) && ((nMeterType != EFM_REQ_RECV) || isMeasurementActive()))
                                return;

                            // The source advances only on steps after the VOR attempt.
                            if (recordingMode == MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                recordingMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            else if (recordingMode == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                                recordingMode = MediaRecorder.AudioSource.MIC;
                            else {
                                // After MIC this timer is cancelled before the power search
                                // starts, since that search creates its own timer in the same
                                // field.
                                cancel();

                                if(findMeterTimer != null) {
                                    findMeterTimer.cancel();
                                    findMeterTimer.purge();
                                }

                                findMeterTimer = null;

                                // Turns power and loudness detection on and restarts the EFM
                                // attempts from VOR.
                                startMeterPowerSearch();
                                return;
                            }
                        }

                        // Reached on the first EFM step and after VOC or MIC is chosen.
                        restartEfmConnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    cancel();
                    if(findMeterTimer != null) {
                        findMeterTimer.cancel();
                        findMeterTimer.purge();
                    }

                    findMeterTimer = null;
                }
            }

        };

        findMeterTimer = new Timer();
        findMeterTimer.schedule(findMeterTask, 1000, 1000);
    }

    /**
     * Stops the UART channel's output and input.
     */
    private static void stopUart() {
        AudioUartReceiver.stopAudio();
        AudioUartReceiver.stopRecording();
    }

    /**
     * Releases EFM resources and the data track, then stops recording.
     */
    private static void resetEfm() {
        EfmModem.releaseAll();
        EfmModem.releaseDataTrack();
        EfmModem.stopRecording();
    }

    /**
     * Public teardown for both channels; the state fields and timers are left as they are.
     */
    public static void stopSmartCom() {
        resetEfm();
        stopUart();
    }

    /**
     * Starts the UART session with the stored context, so a constructor must have run first.
     */
    private static void initMspChannel() {
        AudioUartReceiver.startSession(context);
    }

    /**
     * Passes the current power-supply flag, so callers set LibCommon.bUsePowerSupply before this,
     * as connectEfm and the battery-serial branches do.
     */
    private static void initEfmChannel() {
        EfmModem.setUsePower(LibCommon.bUsePowerSupply);
        EfmModem.createDataTrack();
        EfmModem.start(context);
    }

    /**
     * Writes the shared static petType, so it affects all instances.
     */
    public void setPetType(int petType) {
        // Nothing is restarted; the new value takes effect at the next model-107 glucose
        // calculation.
        this.petType = petType;
    }

    // Get Version
    public static int getSmartLibVersion() {
        return 121;
    }
}
