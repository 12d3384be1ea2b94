/*
 * Turns meter events from a parser Handler into screen changes, sounds, speech prompts and error
 * popups. handlerRecvDataOnParser receives a Message whose arg1 is an event code and whose obj is
 * a string payload. It checks the stored initUserSetting flag, then dispatches to per-event
 * methods, and codes it does not handle fall through to handdleEFM. All state is static.
 * initGmateOnManager must set actMain before any other call, and initTTS must run before
 * sound_strip, because the SoundPool fields stay null until then. PHCommon.activity_status records
 * the screen last launched (0 home, 1 device-in, 2 waiting for blood, 3 detecting blood, 4
 * result), and device_error_flag makes most strip and measuring events return early while it is
 * set.
 */
package com.lorvevan.gmatesmartplus.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.msp.BloodInActivity;
import com.lorvevan.gmatesmartplus.msp.DeviceInActivity;
import com.lorvevan.gmatesmartplus.msp.ResultNewActivity;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;

import java.util.HashMap;

/**
 * Never instantiated in practice: every member is static, so one meter session state is shared by
 * the whole app.
 */
public class GmateOnManager {
    
    private final static String TAG = "GmateOnManager";
    

    /**
     * Indices passed to ErrorDisplayDialog, whose switch maps each to a title, a message and an
     * optional spoken string. UI_ERRMSG_NOT_ENOUGH_BLOOD has no case there, so it reaches default,
     * leaves both strings empty, and neither speech nor a dialog results.
     */
    private static final int UI_ERRMSG_USED_STRIP           = 0;
    private static final int UI_ERRMSG_LOW_TEMPERATURE      = 1;
    private static final int UI_ERRMSG_HIGH_TEMPERATURE     = 2;
    private static final int UI_ERRMSG_HARDWARE             = 3;
    private static final int UI_ERRMSG_STRIP_OUT            = 4;
    private static final int UI_ERRMSG_NO_FINAL_QC          = 5;
    private static final int UI_ERRMSG_NO_AUTO_CODING       = 6;
    private static final int UI_ERRMSG_COM_CNT              = 7;
    private static final int UI_ERRMSG_NOT_ENOUGH_BLOOD     = 8;

    /**
     * Each pool is created with a limit of one stream, so each sound can play one copy at a time.
     * The sample ids below are returned by load and are valid only in the pool that loaded them.
     */
    private static SoundPool sound1;
    private static SoundPool sound2;
    private static SoundPool cheers;
    private static SoundPool sound3;
    private static SoundPool soundAh;

    private static int sound_beep1;
    private static int sound_beep2;
    private static int sound_beep3; 
    private static int sound_ah;
    //Cheers
    private static int sound_cheers;


    /**
     * Gets its single entry, the utterance-id key, only inside the TTS onInit success branch.
     */
    private static HashMap<String, String> mTTSMap = new HashMap<String, String>();

    private static TextToSpeech m_tts;

    /**
     * Measurement watchdog, replaced on every measuring event. comCheckTimeInterval (10000 ms)
     * sets both its length and the USB-connect timeout.
     */
    private static CountDownTimer timer;
    private static final long comCheckTimeInterval = 10000;
    /**
     * Set false when a measuring event starts the watchdog and true on the measure result, so the
     * watchdog can tell whether the result arrived in time.
     */
    private static boolean measureEnd = false;
    /**
     * Set by qc_err, by info on a device mismatch, and by a failed QC status in handdleEFM.
     * Cleared when info's checks pass or when OK is pressed on the final-QC dialog.
     */
    private static boolean device_error_flag = false;
    private static int ERRORCheckClassvalue = 0; //에러를 체크하는 값 + 1 10초 마다 리셋

    /**
     * The one error dialog currently tracked. Each show path dismisses the previous one first, and
     * closePopupDialog dismisses it and sets it to null.
     */
    private static DialogInterface popupDialog;
    private static ProgressDialog progressDialog;
    /**
     * Holds the connect-timeout runnable posted by showUsbConnectDialog. It is created there and
     * nulled in closeUsbConnectDialog.
     */
    private static Handler handlerCheckConnect;
    /**
     * Public, but handleMessage overwrites it from SharedPreferences "GMATESMART" on every
     * incoming event.
     */
    public static boolean initUserSetting = false;
    /**
     * Source of every Intent, resource string, dialog and preference access in this class. It is
     * null until initGmateOnManager runs.
     */
    private static Activity actMain;

    /**
     * Must be called before any event reaches handlerRecvDataOnParser, since handleMessage reads
     * preferences through actMain straight away.
     */
    public static void initGmateOnManager(Activity act){
        GmateOnManager.actMain = act;
    }

    private static void ready_blood(String code) {
        // The code payload is parsed as a decimal int. Integer.parseInt throws
        // NumberFormatException on non-numeric text, and nothing catches it inside handleMessage.
        // For example, "9" is above 8 and leads home with the autocoding error, while "8" opens
        // the blood screen with code 8.
        if (!device_error_flag && initUserSetting) {
            if (Integer.parseInt(code) > 8) {
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_NO_AUTO_CODING);
            }
            else {
                // Status 2 makes a later pullout_strip return home without the strip-out error.
                // That error is only shown from status 3.
                PHCommon.activity_status = 2;
                Intent BloodIn = new Intent(actMain, BloodInActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing BloodInActivity on the back stack has
                // the activities above it removed and receives the new extras through onNewIntent
                // instead of being recreated.
                BloodIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                BloodIn.putExtra("blood", 0);
                BloodIn.putExtra("code", Integer.parseInt(code));
                actMain.startActivity(BloodIn);
                actMain.overridePendingTransition(R.anim.right_in,R.anim.left_out);
            }
        }
        PHLib.LOG(TAG, "ready_blood device_error_flag:" + device_error_flag + " initUserSetting:" + initUserSetting);
    }

    private static void detecting_blood(String code) {
        // Unlike ready_blood, this does not check device_error_flag. Callers in handdleEFM test
        // that flag themselves before calling.
        if (initUserSetting) {
            // Status 3 is the only state in which pullout_strip shows the strip-out error and
            // counts a used supply.
            PHCommon.activity_status = 3;
            sound_strip(2);
            Intent BloodIn = new Intent(actMain, BloodInActivity.class);
            BloodIn.putExtra("blood", 1);
            BloodIn.putExtra("code", PHLib.convertToInt(code));
            actMain.startActivity(BloodIn);
        }
        
        PHLib.LOG(TAG, "detecting_blood");

    }

    //usb 연결 다이얼로그 박스 처리.
    private static void closeUsbConnectDialog() {
        // Safe to call repeatedly: each part is skipped when already null. Any exception is logged
        // rather than thrown, so the error paths that call this go on to show their dialog.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (handlerCheckConnect != null) {
                // Even if the timeout runnable still ran later, it would find progressDialog null
                // and do nothing.
                handlerCheckConnect.removeMessages(0);
                handlerCheckConnect = null;
            }
        } catch (Exception e) {
            PHLib.LOGe(TAG, "closeUsbConnectDialog error:" + e.getMessage());
        }
    }

    private static void showUsbConnectDialog() {
        // Clears any earlier progress dialog and its pending timeout, so a repeated USB attach
        // leaves only one of each.
        closeUsbConnectDialog();
        String title = actMain.getResources().getString(R.string.DialogTitle1);
        String message = actMain.getResources().getString(R.string.DialogMessage_On);

        // The final true makes the progress indeterminate. The dialog stays up until a connect
        // event or the timeout closes it.
        progressDialog = ProgressDialog.show(actMain, title, message, true);

        PHCommon.speakTTSUseDelay(m_tts, actMain.getString(R.string.tts_device_connecting));

        // If the dialog is still showing 10 s later, the connection is treated as failed and the
        // communication error is shown. detect_device and every popup path close it first, so the
        // timeout only fires when no such event arrived.
        handlerCheckConnect = new Handler();
        handlerCheckConnect.postDelayed(new Runnable() {
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();	progressDialog = null;
                    PHLib.LOGe(TAG, "######################### bUseDevAttatched : " + LibCommon.bUseDevAttatched);
                    comCheckErrorDialog();
                }
            }
        }, comCheckTimeInterval);
    }

    private static void comCheckErrorDialog() {

        // Shared by the connect timeout and the measurement watchdog. OK only cancels the dialog
        // and changes no state.
        AlertDialog.Builder builder = new AlertDialog.Builder(actMain);

        builder.setMessage(actMain.getResources().getString(R.string.COM_ERROR_MESSAGE))
                .setCancelable(false)
                .setNegativeButton(actMain.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setTitle(actMain.getResources().getString(R.string.COM_ERROR_TITLE));
        builder.create();
        // Removes the connecting progress dialog before the error appears, so the two are never on
        // screen together.
        closeUsbConnectDialog();

        // An older tracked popup is dismissed and replaced so only the latest error stays on
        // screen (pressing OK does not clear popupDialog).
        if(popupDialog == null) {
            popupDialog = builder.show();
        } else {
            popupDialog.dismiss();
            popupDialog = builder.show();
        }
    }
    
    
    /**
     * Each call builds five new SoundPools and reloads every sample, while the TextToSpeech engine
     * is created only once. SoundPool.load is asynchronous, so a sound played before its load
     * completes may not be heard.
     */
    public static void initTTS() {
        // Arguments are the stream limit (1), the audio stream type, and a source quality of 0.
        sound1 = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_beep1 = sound1.load(actMain, R.raw.beep_sound_misc_beep02, 1);
        sound2 = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_beep2 = sound2.load(actMain, R.raw.melody2_harmonious04_4_3sec, 1);    
        sound3 = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_beep3 = sound3.load(actMain.getBaseContext(), R.raw.doorbell2, 1);    
        soundAh = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_ah = soundAh.load(actMain, R.raw.ah, 1);  
        cheers = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        sound_cheers = cheers.load(actMain, R.raw.cheers, 1);

        if (m_tts == null) {
            m_tts = new TextToSpeech(actMain, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Configuration happens only on SUCCESS. On failure m_tts stays non-null, so
                    // later initTTS calls do not create another engine.
                    if(status == TextToSpeech.SUCCESS)
                    {
                        PHLib.LOGe(TAG, "TextToSpeech.SUCCESS!!!!!!");

                        mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");

                        PHCommon.setTTSConfigDef(m_tts, true);
                    }
                }
            });
        }
    }

    /**
     * Convenience overload that plays the fade and zoom transition.
     */
    private static void backToMainActivity() {
        backToMainActivity(true);
    }

    private static void backToMainActivity(boolean isAnimation) {
        // Returns early when already home, so several error events in a row do not relaunch
        // HomeActivity.
        if (PHCommon.activity_status == 0) {
            return;
        }
        Intent Main = new Intent(actMain, HomeActivity.class);
        // CLEAR_TOP removes the device, blood and result screens stacked above HomeActivity.
        // SINGLE_TOP reuses the existing home instance.
        Main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        actMain.startActivity(Main);
        // The result paths pass false so that only the transition of the result screen launched
        // right after this is seen.
        if (isAnimation) {
            actMain.overridePendingTransition(R.anim.fade_in,R.anim.zoom_exit);
        }
        // Reset only after the launch. Callers that open another screen next (result_glc, the
        // measure result) set their own status afterwards.
        PHCommon.activity_status = 0;
    }

    private static void ErrorDisplayDialog(int code) {
        // Builds up to three strings from the code, speaks msgTTS if it is non-empty, and shows a
        // dialog only if message is non-empty. Each code is handled independently, so a code can
        // produce speech, a dialog, both or neither.
        String message = "";
        String msgTTS = "";
        String title = "";
      
        switch(code) {
            // Placing default first does not change matching. It is taken only when no case below
            // equals code.
            default:
                message = "";
                break;
    
            case UI_ERRMSG_NO_AUTO_CODING:
                msgTTS = actMain.getResources().getString(R.string.tts_code_error);
                message = actMain.getResources().getString(R.string.AUTOCODINGERROR_MESSAGE);
                title = actMain.getResources().getString(R.string.AUTOCODINGERROR_TITLE);
                break;

            // No speech string is set here or for hardware, strip-out and com_cnt, so these show a
            // dialog silently.
            case UI_ERRMSG_NO_FINAL_QC:
                message = actMain.getResources().getString(R.string.QC_ERROR_MESSAGE);
                title = actMain.getResources().getString(R.string.QC_ERROR_TITLE);
                break;

            case UI_ERRMSG_LOW_TEMPERATURE:
                
                msgTTS = actMain.getResources().getString(R.string.tts_temp_low);
                message = actMain.getResources().getString(R.string.TemperatureErrorMessage);
                title = actMain.getResources().getString(R.string.LOWTEMPERROR);
                
                break;

            case UI_ERRMSG_HIGH_TEMPERATURE:

                msgTTS = actMain.getResources().getString(R.string.tts_temp_high);
                message = actMain.getResources().getString(R.string.TemperatureErrorMessage);
                title = actMain.getResources().getString(R.string.HITEMPERROR);

                break;

            case UI_ERRMSG_HARDWARE:
                message = actMain.getResources().getString(R.string.HARDWAREERROR);
                title = actMain.getResources().getString(R.string.ERROR);
                break;
            
            case UI_ERRMSG_STRIP_OUT:
                message = actMain.getResources().getString(R.string.STRIPOUT);
                title = actMain.getResources().getString(R.string.STRIPOUTTITLE);
                break;
            case UI_ERRMSG_USED_STRIP:

                msgTTS = actMain.getResources().getString(R.string.tts_used_strip);
                message = actMain.getResources().getString(R.string.USEDSTRIPERROR);
                title = actMain.getResources().getString(R.string.USEDSTRIPERRORTITLE);
                break;
            case UI_ERRMSG_COM_CNT:
                // The literal "com_cnt" becomes the dialog text, and the title stays empty.
                message = "com_cnt";
                break;
        }

        if (msgTTS.length() > 0 ) {
            PHCommon.speakTTSUseDelay(m_tts, msgTTS);
        }

        if (message.length() > 0) {

            // Final copy captured by the OK listener, which decides the follow-up action after the
            // dialog is dismissed.
            final int errorIndex = code;

            AlertDialog.Builder builder = new AlertDialog.Builder(actMain);

            builder.setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(actMain.getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                    // After a strip-out on an EFM-type meter, OK sends an
                                    // acknowledgement to the meter. OK on the final-QC dialog
                                    // clears device_error_flag, which lets guarded events through
                                    // again.
                                    if (errorIndex == UI_ERRMSG_STRIP_OUT && LibComOnParser.nMeterType == LibComOnParser.METER_TYPE_EFM) {
                                        PHCommon.libComOnParser.sendHEX(LibCommon.sCommandResponseAckNeo);
                                    }
                                    else if (errorIndex == UI_ERRMSG_NO_FINAL_QC) {
                                        device_error_flag = false;
                                    }
                                }
                            });

            builder.setTitle(title);
            builder.create();
            // Removes the connecting progress dialog and cancels its timeout before the error
            // dialog appears.
            closeUsbConnectDialog();

            // Dismisses an older tracked popup so only this one remains. popupDialog keeps this
            // dialog even after OK is pressed.
            if (popupDialog == null) {
                popupDialog = builder.show();
            } else {
                popupDialog.dismiss();
                popupDialog = builder.show();
            }
        }
    }

    private static void qc_err() {
        // Set before navigation so every guarded strip and measuring event is ignored until the QC
        // dialog's OK clears it.
        device_error_flag = true;
        PHLib.LOG(TAG, "qc_error_flag=true");
        backToMainActivity();
        ErrorDisplayDialog(UI_ERRMSG_NO_FINAL_QC);
    }

    /**
     * Same autocoding dialog that ready_blood shows for codes above 8, but with no code check.
     */
    private static void code_err() {
        backToMainActivity();
        ErrorDisplayDialog(UI_ERRMSG_NO_AUTO_CODING);
    }


    private static void temp_err_msg_high() {
        backToMainActivity();
        ErrorDisplayDialog(UI_ERRMSG_HIGH_TEMPERATURE);
    }

    private static void temp_err_msg_low() {
        backToMainActivity();
        ErrorDisplayDialog(UI_ERRMSG_LOW_TEMPERATURE);
    }
    /**
     * Shows the com_cnt dialog without leaving the current screen.
     */
    private static void comcnt() {
        ErrorDisplayDialog(UI_ERRMSG_COM_CNT);
    }

    private static void info(String serial,String fwVersion, String unitInfo) {
        // Logs the received fields and the strip insert status from LibCommon before checking the
        // device.
        PHLib.LOGe(TAG, "######### info: serial:" + serial + " sFWVersion:" + fwVersion + " sUnit:" + unitInfo + " igInsertStatus:"+ LibCommon.igInsertStatus);

        // Assigned on every call, before the device check and whatever its outcome.
        PHCommon.nMeterKind = 110;

        // The device passes only if LibComOnParser.nMeterUse is 110 and the serial does not start
        // with "1102". Any other nMeterUse fails at once.
        if(LibComOnParser.nMeterUse == 110)
        {
            device_error_flag = false;
            // The length guard keeps substring from throwing on a short serial. For example, "12"
            // skips the prefix test and passes, while "1102" itself, with length 4, fails.
            if(serial.length() >3) {
                if (serial.substring(0, 4).equals("1102")) {
                    device_error_flag = true;
                }
            }

        }
        else
        {
            device_error_flag = true;
        }
        if(device_error_flag == true)
        {
            DeviceCheckErrorDialog();
        }
        else {
            // fixedUnitInfo is stored before PHCommon.unitSet runs. The saved serial and firmware
            // version come from LibComOnParser fields, not from this method's arguments.
            LibCommon.fixedUnitInfo = unitInfo;
            PHCommon.unitSet();
            saveSharedPreferences(1);
            saveSharedPreferences(2);
            saveSharedPreferences(3);
            saveSharedPreferences(5);
        }
    }

    private static void detect_device() {
        // Runs before the flag check, so the connecting dialog and its timeout are cleared even
        // for a rejected device.
        closeUsbConnectDialog();

        // On the INFO path, info has just run, so this flag reflects the device that was checked.
        if (device_error_flag)  {
            return;
        }
        sound_strip(1);
        Intent DeviceIn = new Intent(actMain, DeviceInActivity.class);
        DeviceIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        actMain.startActivity(DeviceIn);
        actMain.overridePendingTransition(R.anim.right_in,R.anim.left_out);
        // Status is set after the screen starts. From 1, a strip pull-out just returns home.
        PHCommon.activity_status = 1;
    }

    private static void used_strip() {
        
        // While the flag is set, a used strip produces no dialog and no navigation.
        if (device_error_flag)  {
            return;
        }
        
        PHLib.LOGe(TAG, "display used strip");

        backToMainActivity();
        ErrorDisplayDialog(UI_ERRMSG_USED_STRIP);
    }

    /**
     * Requires initTTS to have run, since sound_strip plays from pools that are null until then.
     */
    private static void pullout_strip() {
        if (device_error_flag)  {
            return;
        }
        sound_strip(1);
        
            // Both dialogs are closed before the switch, so a pull-out always clears the screen of
            // popups.
            closeUsbConnectDialog();
            closePopupDialog();

            // Statuses 0, 1, 2 and 4 only return home, and 0 returns early inside
            // backToMainActivity. Status 3 also shows the strip-out error and counts a used
            // supply. Any other value leaves navigation unchanged.
            switch(PHCommon.activity_status) {
                case 0:
                case 1:
                case 2:
                    backToMainActivity();
                    break;
                case 3: backToMainActivity();
                    ErrorDisplayDialog(UI_ERRMSG_STRIP_OUT);
                    PHCommon.useManageSuppliesInfo();
                    break;
                case 4: backToMainActivity();
                    break;
            }
        
    }


    /**
     * The logged glc is the parsed argument, but the result screen receives
     * LibComOnParser.glucoseResult. The temp extra is the parsed argument.
     */
    private static void result_glc(int code1, int temperature, int code2, int glc) {
        
        PHLib.LOGe(TAG, "################### result_glc: temp:" + temperature + " glc:" + glc);
        backToMainActivity(false);
        // Must follow backToMainActivity, which resets the status to 0. Reversing the two lines
        // would leave status 0 while the result screen is open.
        PHCommon.activity_status = 4;
        Intent ResultStripp = new Intent(actMain, ResultNewActivity.class);
        ResultStripp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ResultStripp.putExtra("glc", LibComOnParser.glucoseResult);
        ResultStripp.putExtra("temp", temperature);
        actMain.startActivity(ResultStripp);
        actMain.overridePendingTransition(R.anim.left_in, R.anim.right_out);
        // Counts a used supply after the result screen is launched.
        PHCommon.useManageSuppliesInfo();


    }


    private static void closePopupDialog() {
        // Dismisses the tracked popup and sets it to null, so the next error shows without any
        // replace step.
        if(popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    private static void sound_strip(int s){
        PHLib.LOGe(TAG, "sound_strip: " + s);

        // Codes 1 to 5 select a pool and sample. Other values play nothing. Each play uses full
        // left and right volume, priority 0, no loop and normal rate. In this file only 1 and 2
        // are passed.
        switch(s) {
        
            case 1 :
                sound1.play(sound_beep1, 1, 1, 0, 0, 1);
                break;
            case 2 :    //Detecting blood
                sound2.play(sound_beep2, 1, 1, 0, 0, 1);
                break;
            case 3 :
                soundAh.play(sound_ah, 1, 1, 0, 0, 1);
                break;
            case 4 :
                cheers.play(sound_cheers, 1, 1, 0, 0, 1);
                break;
                
            case 5 :
                sound3.play(sound_beep3, 1, 1, 0, 0, 1);
                break;
        }
    }

    private static void insert_strip() {
        
        // Logs the flag and status before deciding whether to leave the result screen and beep.
        PHLib.LOGe(TAG, "#####insert_strip device_error_flag:" + device_error_flag + " activity_status:" + PHCommon.activity_status);
        
        // A strip inserted while the result screen is showing (status 4) returns home first, then
        // beeps.
        if (!device_error_flag)  {
            if (PHCommon.activity_status == 4) {
                backToMainActivity();
            }
            sound_strip(1);
        }
        PHLib.LOG(TAG, "insert_strip");


    }
    
    public static Handler handlerRecvDataOnParser = new Handler() {
        

        @Override
        public void handleMessage(Message msg) {

            int code = msg.arg1;
            // INFO and RESULT_GLC call split on this value, so those events need a non-null string
            // payload.
            String data = (String)msg.obj;
            String arrBufs[];

            PHLib.LOGe(TAG, "################## " + getAppStatName(code) + " Data:" + data);

            // Re-read on every event, so finishing the setup guide takes effect without a restart.
            // Until then every event, including USB attach, is dropped here.
            initUserSetting = actMain.getSharedPreferences("GMATESMART", 0).getBoolean("initUserSetting", false);
            if(initUserSetting == false)
            {
                PHLib.LOGe(TAG, "##################### App Guide is not completed!!!!! : initUserSetting : " + initUserSetting);
                return;
            }

            switch (code) {
            case LibCommon.APP_STAT_PR_PULL_OUT_STRIP:
                pullout_strip();
                break;
            case LibCommon.APP_STAT_PR_DETECTING_BLOOD:
                detecting_blood(data);
                break;
            case LibCommon.APP_STAT_PR_READY_BLOOD:
                ready_blood(data);
                break;
            case LibCommon.APP_STAT_PR_COM_CNT:
                comcnt();
                break;
            case LibCommon.APP_STAT_PR_INFO:

                // The pipe is escaped because split takes a regex, where a bare | means
                // alternation. Fields 0, 1 and 3 are serial, firmware and unit, and field 2 is not
                // passed on. Trailing empty fields are dropped by split, so "A|B|C|" yields three
                // parts and is ignored.
                arrBufs = data.split("\\|");
                if (arrBufs.length == 4) {
                    info(arrBufs[0], arrBufs[1], arrBufs[3]);
                    // detect_device runs after info, so it sees the device_error_flag that info
                    // has just computed.
                    detect_device();
                }

                break;
            case LibCommon.APP_STAT_PR_USED_STRIP:
                used_strip();
                break;
            case LibCommon.APP_STAT_PR_RESULT_GLC:

                // All four fields are converted with PHLib.convertToInt. A payload without exactly
                // four parts is ignored.
                arrBufs = data.split("\\|");
                if (arrBufs.length == 4) {
                    int code1 = PHLib.convertToInt(arrBufs[0]);
                    int temperature = PHLib.convertToInt(arrBufs[1]);
                    int code2 = PHLib.convertToInt(arrBufs[2]);
                    int glc = PHLib.convertToInt(arrBufs[3]);
                    result_glc(code1, temperature, code2, glc);
                }
                break;

            case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_LOW:
                temp_err_msg_low();
                break;
            case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_HIGH:
                temp_err_msg_high();
                break;
            case LibCommon.APP_STAT_PR_CODE_ERR:
                code_err();
                break;
            case LibCommon.APP_STAT_PR_QC_ERR:
                qc_err();
                break;

            case LibCommon.APP_STAT_PR_INSERT_STRIP:
                // The device screen is opened first, which sets status 1 when the flag is clear.
                // insert_strip then applies its own flag check and beep.
                detect_device();
                insert_strip();
                break;
            // A wrong strip produces no navigation, sound or dialog.
            case LibCommon.APP_STAT_PR_WRONG_STRIP:
                break;
            case LibCommon.APP_STAT_USB_ATTACHED:
                // Shows the connecting progress dialog and starts its 10-second timeout. A
                // disconnect clears both and returns home.
                showUsbConnectDialog();
                break;
            case LibCommon.APP_STAT_USB_DISCONNECTED:
                closeUsbConnectDialog();
                backToMainActivity();
                break;

            default:
                // Codes not listed above go to handdleEFM. getAppStatName returns an empty name
                // for them, so their log lines show only the data.
                handdleEFM(code, data);
                break;
            }
        }
        
    };

    /* 측정기 이벤트 코드 처리 */
    private static void handdleEFM(int code, String data) {
        // Each case below that checks device_error_flag returns early while it is set. Only
        // WAIT_BLOOD uses this vibrator.
        Vibrator vib = (Vibrator)actMain.getSystemService(Context.VIBRATOR_SERVICE);
        

        switch(code) {
            // Opens the waiting-for-blood screen with the code taken from LibComOnParser.sCodeNo,
            // not from data. Status is set to 2 after the launch.
            case LibCommon.APP_STAT_WAIT_BLOOD :
                if (device_error_flag)  {
                    return;
                }
                sound_strip(1);

                Intent BloodIn = new Intent(actMain, BloodInActivity.class);
                BloodIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BloodIn.putExtra("blood", 0);
                BloodIn.putExtra("code", PHLib.convertToInt(LibComOnParser.sCodeNo));
                actMain.startActivity(BloodIn);
                actMain.overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);
                PHCommon.activity_status = 2;

                // Vibrates for 200 ms.
                vib.vibrate(200);
                PHLib.LOG(TAG, "정상 스트립 삽입!");
                break;
            case LibCommon.APP_STAT_CONNECT_3:

                // Any QC status string other than "3" blocks the device and shows the final-QC
                // dialog, whose OK clears the flag again.
                if (!LibComOnParser.sQCStatus.equals("3")) {
                    device_error_flag = true;
                    ErrorDisplayDialog(UI_ERRMSG_NO_FINAL_QC);
                }
                break;
            // These connection stages cause no action.
            case LibCommon.APP_STAT_CONNECT_1:
            case LibCommon.APP_STAT_CONNECT_2:
            case LibCommon.APP_STAT_CONNECT_4:
            case LibCommon.APP_STAT_CONNECT_5:
            case LibCommon.APP_STAT_CONNECT_6:
            case LibCommon.APP_STAT_CONNECT_7:
                break;
            case LibCommon.APP_STAT_CONNECT_8:
                if (LibComOnParser.sQCStatus.equals("3") == false)
                {
                    device_error_flag = true;
                    ErrorDisplayDialog(UI_ERRMSG_NO_FINAL_QC);
                }
                else {
                    // info() recomputes device_error_flag from nMeterUse and the serial, for a
                    // meter whose final QC is done.
                    info(LibComOnParser.sSerialNo, LibComOnParser.sFWVersion, LibComOnParser.sUnit);
                }
                break;
            // Returns home, but UI_ERRMSG_NOT_ENOUGH_BLOOD has no case in ErrorDisplayDialog, so
            // no dialog or speech follows.
            case LibCommon.APP_STAT_WAIT_BLOOD_E1 : //혈액부족검출
                if (device_error_flag)  {
                    return;
                }
                // Each error case here returns home before showing its dialog, so the popup sits
                // over HomeActivity with status 0.
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_NOT_ENOUGH_BLOOD);
                PHLib.LOG(TAG, "측정중 혈액 부족!!");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E2 :
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_NO_AUTO_CODING);
                PHLib.LOG(TAG, "오토코딩 에러!!");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E3 :
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_HARDWARE);
                PHLib.LOG(TAG, "하드웨어 에러!!");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E4L: //낮은 온도
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_LOW_TEMPERATURE);
                PHLib.LOG(TAG, "로우 온도 에러!!");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E4H: //높은 온도
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_HIGH_TEMPERATURE);
                PHLib.LOG(TAG, "하이 온도 에러!!");
                break;
            case LibCommon.APP_STAT_MEASURING_1:
            case LibCommon.APP_STAT_MEASURING_2:
            case LibCommon.APP_STAT_MEASURING_3:
            case LibCommon.APP_STAT_MEASURING_4:
            case LibCommon.APP_STAT_MEASURING_5:
                // All five measuring stages share this path. Each one reopens the detecting-blood
                // screen, sets status 3 and restarts the watchdog.
                if (device_error_flag)  {
                    return;
                }
                measureEnd = false;

                detecting_blood(LibComOnParser.sCodeNo);
                // Resetting the tick counter before the new timer starts means ticks count from
                // this event, not from an older, cancelled watchdog.
                ERRORCheckClassvalue = 0;
                // This is a 10-second watchdog for the measurement. Each 1-second tick counts up.
                // On the tenth tick it cancels itself and shows the communication error unless
                // case 501 has set measureEnd. If fewer than ten ticks arrive, onFinish only logs.
                // A later measuring event cancels the earlier watchdog and starts its own.
                if (timer != null) {
                    timer.cancel();
                }
                // Total length 10000 ms, with a tick every 1000 ms.
                timer = new CountDownTimer(comCheckTimeInterval, 1000) {
                    public void onTick(long millisUntilFinished) {
                        ERRORCheckClassvalue++;
                        if (ERRORCheckClassvalue == 10) {
                            ERRORCheckClassvalue = 0;
                            timer.cancel();
                            if (measureEnd == false){
                                PHLib.LOG(TAG, "UART_MEASURE_START measureEnd false");
                                comCheckErrorDialog();
                            }
                        }
                    }
                    public void onFinish() {
                        PHLib.LOG(TAG, "UART_MEASURE_START TIMER ONFINISH");
                    }
                };
                timer.start();

                PHLib.LOG(TAG, "UART_MEASURE_START");
                break;
            case LibCommon.APP_STAT_MEASURE_RESULT: //측정 END
                // While the flag is set, the result is neither displayed nor counted.
                if (device_error_flag)  {
                    return;
                }
                // The running watchdog is not cancelled here. It keeps ticking, but with
                // measureEnd true it no longer shows the error.
                measureEnd = true;
                // Without animation, so only the zoom and fade of the result screen is seen.
                // Status 4 is set after the launch because this call resets it to 0.
                backToMainActivity(false);

                // Result 화면으로 전환
                Intent ResultStripp = new Intent(actMain, ResultNewActivity.class);
                ResultStripp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                {
                    ResultStripp.putExtra("glc", LibComOnParser.glucoseResult);
                    // Temperature comes from the parser's string field, converted with
                    // PHLib.convertToInt.
                    ResultStripp.putExtra("temp",PHLib.convertToInt(LibComOnParser.sTemperature));
                }
                actMain.startActivity(ResultStripp);
                actMain.overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);
                PHCommon.activity_status = 4;
                // Counts a used supply after a result arrives, as result_glc does.
                PHCommon.useManageSuppliesInfo();
                PHLib.LOG(TAG, "UART_MEASURE_END");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_1 :
                if (device_error_flag)  {
                    return;
                }
                sound_strip(1);
                // Closes both dialogs before opening the device screen, so no popup is left over
                // it.
                closeUsbConnectDialog();
                closePopupDialog();

                Intent StripWait = new Intent(actMain, DeviceInActivity.class);
                StripWait.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                actMain.startActivity(StripWait);
                actMain.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                // Status 1 means a later pull-out only returns home.
                PHCommon.activity_status = 1;

                PHLib.LOG(TAG, "스트립 대기 상태1");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_2 :
                if (device_error_flag)  {
                    return;
                }
                sound_strip(1);
                closeUsbConnectDialog();
                closePopupDialog();

                // Unlike WAIT_STRIP_1, this returns home instead of opening the device screen.
                backToMainActivity();

                PHLib.LOG(TAG, "스트립 대기 상태2");
                break;
            case LibCommon.APP_STAT_MEASURING_E1:
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                // The supply is counted before the strip-out dialog. On an EFM-type meter, that
                // dialog's OK sends the acknowledgement.
                PHCommon.useManageSuppliesInfo();
                ErrorDisplayDialog(UI_ERRMSG_STRIP_OUT);
                PHLib.LOG(TAG, "측정중 스트립 빠짐!!");
                break;
            case LibCommon.APP_STAT_WAIT_STRIP_E1:	//사용한 스트립 삽입
                if (device_error_flag)  {
                    return;
                }
                backToMainActivity();
                ErrorDisplayDialog(UI_ERRMSG_USED_STRIP);
                PHLib.LOG(TAG, "사용한 스트립 삽입.");
                break;
            default:
                break;
        }
    }
    
    public static String getAppStatName(int type){
        // Only the PR and USB event codes have names. Every other code, including those handled in
        // handdleEFM, gives an empty string.
        String sName = "";
        switch(type) {
        case LibCommon.APP_STAT_PR_QC_ERR:  
            sName = "APP_STAT_PR_QC_ERR";
            break;
        case LibCommon.APP_STAT_PR_CODE_ERR:   
            sName = "APP_STAT_PR_CODE_ERR";
            break;           
        case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_HIGH:  
            sName = "APP_STAT_PR_TEMP_ERR_MSG_HIGH";
            break;
        case LibCommon.APP_STAT_PR_TEMP_ERR_MSG_LOW:    
            sName = "APP_STAT_PR_TEMP_ERR_MSG_LOW";
            break;
            
        case LibCommon.APP_STAT_PR_COM_CNT:  
            sName = "APP_STAT_PR_COM_CNT";
            break;
        case LibCommon.APP_STAT_PR_INFO:   
            sName = "APP_STAT_PR_INFO";
            break;           
        case LibCommon.APP_STAT_PR_USED_STRIP:  
            sName = "APP_STAT_PR_USED_STRIP";
            break;
        case LibCommon.APP_STAT_PR_PULL_OUT_STRIP:    
            sName = "APP_STAT_PR_PULL_OUT_STRIP";
            break;
            
        case LibCommon.APP_STAT_PR_RESULT_GLC:  
            sName = "APP_STAT_PR_RESULT_GLC";
            break;
        case LibCommon.APP_STAT_PR_DETECTING_BLOOD:   
            sName = "APP_STAT_PR_DETECTING_BLOOD";
            break;           
        case LibCommon.APP_STAT_PR_READY_BLOOD:  
            sName = "APP_STAT_PR_READY_BLOOD";
            break;
        case LibCommon.APP_STAT_PR_INSERT_STRIP:    
            sName = "APP_STAT_PR_INSERT_STRIP";
            break;
        case LibCommon.APP_STAT_PR_WRONG_STRIP:    
            sName = "APP_STAT_PR_WRONG_STRIP";
            break;  
            
        case LibCommon.APP_STAT_USB_ATTACHED:    
            sName = "APP_STAT_USB_ATTACHED";
            break;
 
        case LibCommon.APP_STAT_USB_DISCONNECTED:    
            sName = "APP_STAT_USB_DISCONNECTED";
            break;
        default:
            break;
        }
        return sName;
    }
    
    private static void DeviceCheckErrorDialog() {
        
        // Returns home before the dialog appears. OK only dismisses it, so device_error_flag stays
        // true until info passes or a final-QC dialog's OK clears it.
        backToMainActivity();
 
        AlertDialog.Builder builder = new AlertDialog.Builder(actMain);
        builder.setMessage(actMain.getResources().getString(R.string.CorrectDeviceMessage))
                .setCancelable(false)
                .setNegativeButton(actMain.getResources().getString(R.string.OK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setTitle(actMain.getResources().getString(R.string.CorrectDeviceTitle));
        builder.create();
        // Removes the connecting progress dialog and cancels its timeout before the device dialog
        // replaces any tracked popup.
        closeUsbConnectDialog();

        if(popupDialog == null) {
            popupDialog = builder.show();
        } else {
            popupDialog.dismiss();
            popupDialog = builder.show();
        }
    }
    
    private static void saveSharedPreferences(int type)
    {
        // Each type opens "GMATESMART" in mode 0 (private) and writes synchronously with commit.
        // Type 1 saves the serial, 2 the firmware version, 3 the insert status, 4 the serial with
        // firmware "0" and the insert status, and 5 the unit. Other values write nothing.
        if(type == 1)
        {
            SharedPreferences.Editor ed = actMain.getSharedPreferences("GMATESMART",0).edit();
            ed.putString("serialNumber",LibComOnParser.sSerialNo);
            ed.commit();
        }
        else if(type == 2)
        {
            SharedPreferences.Editor ed = actMain.getSharedPreferences("GMATESMART",0).edit();
            ed.putString("fwversion",LibComOnParser.sFWVersion);
            ed.commit();
        }
        else if(type == 3)
        {
            SharedPreferences.Editor ed = actMain.getSharedPreferences("GMATESMART",0).edit();
            ed.putBoolean("igConnection",LibCommon.igInsertStatus);
            ed.commit();
        }
        else if(type == 4)
        {
            SharedPreferences.Editor ed = actMain.getSharedPreferences("GMATESMART",0).edit();
            ed.putString("serialNumber",LibComOnParser.sSerialNo);
            ed.putString("fwversion","0");
            ed.putBoolean("igConnection",LibCommon.igInsertStatus);
            ed.commit();
        }
        else if(type == 5)
        {
            SharedPreferences.Editor ed = actMain.getSharedPreferences("GMATESMART",0).edit();
            ed.putString("fixedUnitInfo",LibCommon.fixedUnitInfo);
            ed.commit();
        }
    }

}
