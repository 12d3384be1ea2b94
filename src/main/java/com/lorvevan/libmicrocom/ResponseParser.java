/*
 * Decodes framed meter replies of the form '(' code '|' fields '^' checksum ')' and reacts to
 * them: it tracks strip insertion, code and QC state, converts raw readings into glucose values,
 * acknowledges the meter through sendCommand and reports each event to the LibComOnParser via
 * sendCommandToUI. startPolling repeatedly sends the '(01|' query until a type 2 or 3 reply sets
 * LibCommon.igInsertStatus. The parser, the parsing state and the poll timer are static, so all
 * instances share them, and constructing a new instance redirects all output to the latest parser.
 * The code number stored by a type 3 reply is reused by later type 4 and 5 replies, so those
 * replies depend on that order.
 */
package com.lorvevan.libmicrocom;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

class ResponseParser {
    /**
     * Static, so each constructor call replaces it for every instance, both for sending commands
     * and for UI reports.
     */
    private static LibComOnParser parser;
    private static Handler handler;
    /**
     * Divisor in the type 3 glucose formula.
     */
    private final int adcRange = 6140;
    private final int referenceValue = 2400;
    /**
     * Correction factor for type 3 results, applied per unit of temperature difference from 230
     * and scaled by 1/10000.
     */
    private final int sensitivity = 12;

    // State variables
    private static String qcFlag;
    private static String codeNo;
    private static String resultCode;
    private static int glucoseValue;
    private static int glucoseAD;
    private static int lastTemperature;
    private static String qcStatus = "";
    private static String unit = "";
    private static String serialNo = "";
    private static String fwVersion = "";
    /**
     * Remaining poll attempts. startPolling resets it to 10 and the task stops once it drops below
     * zero, so at most 11 queries are sent.
     */
    private static int retryCount = 10;
    private static Timer pollTimer;
    private static TimerTask pollTask;

    public ResponseParser(LibComOnParser _parser) {
        parser = _parser;
    }

    /**
     * Only first is examined: '0' yields 7 and any other byte yields 0. UsbConnector.parseFrame
     * uses the result as a frame's expected length.
     */
    public static int decodeCode(byte first, byte second) {
        // Decode a two-byte result code to an integer
        if (first == '0') {
            return (first == '0') ? 7 : (first == '2') ? 25 : (first == '3') ? 24 : (first == '4') ? 23 : (first == '5') ? 7 : (first == '6') ? 29 : (first == '8') ? 7 : 0;
        }
        return 0;
    }


    /**
     * Both fields are null-checked, so it can run when nothing is scheduled. It is also called
     * from inside the task, which ends further runs.
     */
    private void stopPolling() {
        if (pollTask != null)
            pollTask.cancel();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    public void startPolling() {
        // Cancelling first keeps only one timer running when startPolling is called again.
        stopPolling();
        retryCount = 10;
        // Each run checks the insert flag that parseResponse sets for type 2 and 3 replies; while
        // the flag is false it re-sends the '(01|' query.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                LogUtils.logDebug("LibComOnParserGen0", "checkDeviceConnected igInsertStatus:" + LibCommon.igInsertStatus);
                if (LibCommon.igInsertStatus) {
                    stopPolling();
                } else {
                    sendCommand("(01|");
                    retryCount--;
                    if (retryCount < 0) {
                        stopPolling();
                        LogUtils.logDebug("LibComOnParserGen0", "Device not found!");
                    }
                }
            }
        };
        pollTimer = new Timer();
        // The first run comes after 2000 ms and then one every 2000 ms, so 11 attempts span about
        // 22 seconds.
        pollTimer.schedule(pollTask, 2000, 2000);                    // run with 2 second period
    }

    // Set the handler from your Android app
    public void setHandler(Handler handler) {
        ResponseParser.handler = handler;
    }

    /**
     * Computes the checksum over the command text, appends the trailer '^C)' and overwrites the
     * 'C' placeholder with that checksum. For '(00|' the bytes sent are '(00|^', the checksum byte
     * and ')', the same layout parseResponse checks on incoming frames.
     */
    public void sendCommand(String command) {
        byte cs = LibCommon.check_sum(command.length(), command.getBytes());
        byte[] cmd_buffer = (command + "^C)").getBytes();
        cmd_buffer[cmd_buffer.length - 2] = cs;
        parser.sendHEX(cmd_buffer);
    }

    /**
     * Validates the frame, then dispatches on the number in the first '|'-separated field with '('
     * removed; e.g. '(06|...' selects case 6. A result of 0 ends processing, and codes without a
     * case are ignored.
     */
    public void parseResponse(byte[] recvBuffer, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append((char) recvBuffer[i]);
        }
        String response = sb.toString();
        if (len <= 4)
            return; // Invalid packet
        // The checksum covers every byte before '^', i.e. len - 3 bytes, matching how sendCommand
        // builds frames.
        byte cs = LibCommon.check_sum(len - 3, recvBuffer);
        if (recvBuffer[0] != '(' ||
                recvBuffer[len - 1] != ')' ||
                recvBuffer[len - 3] != '^' ||
                recvBuffer[len - 2] != cs)
            return;
        String[] recv = response.split("\\|");
        int iRecv = 0;
        if(recv.length > 0) {
            iRecv = LogUtils.parseIntSafe(recv[0].replace("(", ""));
        }
        if (iRecv == 0)
            return;
        switch (iRecv) {
            // Device info needs at least five fields: serial, QC flag, firmware version and unit.
            // The unit is cut at the '^' trailer because it can be the last field.
            case 2:
                LibCommon.igInsertStatus = true;
                if (recv.length > 4) {
                    serialNo = recv[1];
                    qcFlag = recv[2];
                    fwVersion = recv[3];
                    unit = recv[4];
                    unit = unit.split("\\^")[0];
                    LibComOnParser.sSerialNo = serialNo;
                    LibComOnParser.sUnit = unit;
                    LibComOnParser.sFWVersion = fwVersion;
                    // The first three serial digits choose nMeterUse; any other prefix leaves it
                    // unchanged.
                    if(serialNo.startsWith("110")){
                        LibComOnParser.nMeterUse = 110;
                    } else if(serialNo.startsWith("112")){
                        LibComOnParser.nMeterUse = 112;
                    } else if(serialNo.startsWith("113")){
                        LibComOnParser.nMeterUse = 113;
                    }
                    String strSendData = serialNo + '|' + fwVersion + '|' + qcFlag + '|' + unit;
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_INFO, strSendData);
                    // Any flag other than "O" sets status "0" and also reports a QC error with the
                    // whole response.
                    if (!qcFlag.equals("O")) {
                        qcStatus = "0";
                        // QC On
                        parser.sendCommandToUI(LibCommon.APP_STAT_PR_QC_ERR, response);
                    } else {
                        qcStatus = "3"; // QC Complete
                    }
                    LibComOnParser.sQCStatus = qcStatus;
                }
                break;
            case 3:
                // Code input complete
                if (response.length() < 21)
                    break;
                LibCommon.igInsertStatus = true;
                codeNo = response.substring(4, 7);
                LibComOnParser.sCodeNo = codeNo;
                int iTemperature = 0;
                String strTemperature = response.substring(12, 15);
                String strQCFlag = response.substring(20, 21);
                iTemperature = LogUtils.parseIntSafe(strTemperature);
                int iFlag = LogUtils.parseIntSafe(strQCFlag);
                int iCode = LogUtils.parseIntSafe(codeNo);
                boolean bCodeMatch = false;
                // Because && binds tighter than ||, code 99 always matches. Otherwise flag 0
                // accepts codes 4–7, flag 1 codes 0–3, flags 2 and 3 only code 7, and flags 4 and
                // above any code. E.g. flag 1 with code 005 matches nothing and the strip is
                // rejected.
                if (iFlag == 0 && (iCode >= 4 && iCode <= 7) || iCode == 99)
                    bCodeMatch = true;
                else if (iFlag == 1 && (iCode >= 0 && iCode <= 3) || iCode == 99)
                    bCodeMatch = true;
                else if (iFlag == 2 && iCode == 7 || iCode == 99)
                    bCodeMatch = true;
                else if (iFlag == 3 && iCode == 7 || iCode == 99)
                    bCodeMatch = true;
                else if (iFlag >= 4 || iCode == 99)
                    bCodeMatch = true;
                if (bCodeMatch == true) {
                    // A temperature of 100–400 reports an inserted strip; outside that range a low
                    // or high temperature message is sent instead. Code 99 sends neither, but
                    // every match is acknowledged with '(00|'.
                    if (iTemperature >= 100 && iTemperature <= 400 && iCode != 99)
                        parser.sendCommandToUI(LibCommon.APP_STAT_PR_INSERT_STRIP, response);
                    else if (iCode != 99) {
                        if (iTemperature < 100)
                            parser.sendCommandToUI(LibCommon.APP_STAT_PR_TEMP_ERR_MSG_LOW, response);
                        else if (iTemperature > 400)
                            parser.sendCommandToUI(LibCommon.APP_STAT_PR_TEMP_ERR_MSG_HIGH, response);
                    }
                    sendCommand("(00|");
                } else {
                    // A mismatch is answered with '(15|' in place of the acknowledgement.
                    sendCommand("(15|");
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_WRONG_STRIP, response);
                }
                break;
            case 50:
                // Needs 8 chars for the four-char field at positions 4–7.
                if (response.length() < 8)
                    break;
                resultCode = response.substring(4, 8);
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_COM_CNT, response);
                break;
            case 4:
                sendCommand("(00|");
                // Acknowledges first, then picks one report: 'U' at char 4 means a used strip, a
                // code above 8 from the last type 3 reply is a code error, and otherwise the meter
                // is ready for blood.
                if (response.substring(4, 5).equals("U")) {
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_USED_STRIP, response);
                } else if (LogUtils.parseIntSafe(codeNo) > 8) {
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_CODE_ERR, response);
                } else
                    parser.sendCommandToUI(LibCommon.APP_STAT_PR_READY_BLOOD, codeNo);
                break;
            case 5:
                // Data information
                sendCommand("(00|");
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_DETECTING_BLOOD, codeNo);
                break;
            case 6:
                // result
                String[] value_vector = response.split("\\|");
                // Needs six fields. Fields 1 and 3 are passed through to the UI, 2 is the
                // temperature, 5 the raw reading, and optional field 6 the result type (its first
                // char only); without field 6 the type is 1.
                if (value_vector.length < 6)
                    break;
                int value1 = LogUtils.parseIntSafe(value_vector[1]);
                int temperature = LogUtils.parseIntSafe(value_vector[2]);
                int value3 = LogUtils.parseIntSafe(value_vector[3]);
                // Without a type field the reading is the last field, so its '^' trailer is cut.
                int rawReading = LogUtils.parseIntSafe(value_vector[5].split("\\^")[0]);
                int resultType = value_vector.length > 6 ? LogUtils.parseIntSafe(value_vector[6].substring(0,1)) : 1;
                // Readings above 9999 are treated as 0.
                if(rawReading > 9999)
                    rawReading = 0;

                // Scales the raw reading and truncates; e.g. raw 1000 gives 1213.
                glucoseAD = (int)(rawReading * 1.2136170212765958);
                // Calculate glucose value based on the provided formulas
                if (resultType == 2) {
                    // The temperature is divided by 10 with integer division before calcGlucose;
                    // e.g. 253 becomes 25.
                    glucoseValue = MeterProtocol.calcGlucose(temperature / 10, 15, glucoseAD);
                }
                else if (resultType == 3){
                    float tempVal;
                    // integer division before the float correction
                    tempVal = ((glucoseAD - 240 + 10) * 1000) / adcRange;
                    // Adjusts by 0.12% of the value per unit of temperature below 230, negative
                    // above. E.g. AD 1213 gives 983000 / 6140 = 160, and at temperature 250 this
                    // adds -3.84, so glucoseValue is 156.
                    tempVal += ((230 - (float)temperature) * tempVal * sensitivity) / 10000;
                    glucoseValue = (int)tempVal;
                }
                else {
                    float tempVal;
                    // Both branches compute (AD - 40) * 1000 / 6100, truncate it and floor it at
                    // 0, then apply a 0.15% per-unit correction around 230 and floor again; the
                    // upper branch stores the temperature first. E.g. AD 1213 at 230: 1173000 /
                    // 6100 = 192.29, truncated to 192, with no correction.
                    if (glucoseAD <= 1750) {
                        tempVal = (int)(((float)(glucoseAD - 50 + 10) * 1000) / 6100);
                        if (tempVal <= 0) {
                            tempVal = 0;
                        }

                        tempVal += ((230 - (float)temperature) * tempVal * 15) / 10000;
                        if (tempVal <= 0) {
                            tempVal = 0;
                        }
                    }
                    else{
                        lastTemperature = temperature;
                        tempVal = (int)(((float)(glucoseAD - 50 + 10) * 1000) / 6100);
                        if (tempVal <= 0) {
                            tempVal = 0;
                        }

                        tempVal += ((230 - (float)lastTemperature) * tempVal * 15) / 10000;
                        if (tempVal <= 0) {
                            tempVal = 0;
                        }
                    }
                    glucoseValue = (int)tempVal;
                }

                LibComOnParser.glucoseResultAD = glucoseAD;
                LibComOnParser.glucoseResult = glucoseValue;

                // Send response to Meter
                String command = "(07|13|04|22|18|27|44|01|" + String.format("%03d", resultType == 3 ? glucoseValue : glucoseAD);
                sendCommand(command);
                lastTemperature = temperature;
                // Reports field 1, the temperature, field 3 and the computed glucose value, joined
                // with '|'.
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_RESULT_GLC, value1 + "|" + temperature + "|" + value3 + "|" + glucoseValue);
                break;
            case 8:
                // Acknowledges a type 8 reply and reports that the strip was pulled out.
                sendCommand("(00|");
                parser.sendCommandToUI(LibCommon.APP_STAT_PR_PULL_OUT_STRIP, response);
                break;
        }
    }

}
