package com.lorvevan.gmatesmartplus.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.LibCommon;
import com.lorvevan.libsmartcom.LibComSmart;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * State shared by all screens (which screen shows, which meter is attached, the glucose limits,
 * the supply counts) and the helpers that read the record database and the preferences.
 */
public class PHCommon {
    private static final String TAG = "PHCommon";
    private static final String PREF = "GMATESMART";
    private static final String DB_QUERY = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
    /** How long after a pause a screen of the app must resume for the app to count as in front. */
    public static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /** Screen on show: 0 home, 1 DeviceIn, 2/3 BloodIn, 4 Result, 0x0A Settings, 0x0B Chart, 0x0C Detail, 0x0D User_Information, 0x0E guide. */
    public static int activity_status = 0x00;
    /** 104 audio-jack meter, 110 USB meter. */
    public static int nMeterKind = 0;
    public static boolean igInsertStatus = false;
    /** Set before the app hands the screen to another app (mail, SMS, settings, browser). */
    public static boolean bBlockBackgroudMode = false;
    public static boolean wasInBackground = false;

    // The meter's HIGH limit: 600 mg/dL, 33.3 mmol/L. The LOW limits are set by the screens.
    public static float fMaxGlcMeasure = 33.3f;
    public static int nMaxGlcMeasure = 600;
    public static float fMinGlcMeasure = 0.6f;
    public static int nMinGlcMeasure = 10;

    public static LibComOnParser libComOnParser;
    public static LibComSmart libComSmart;

    public static int nTotalStripCnt = 0;
    public static int nTotalLancetCnt = 0;
    public static String sSerialNumber = "";
    public static String sFwverResult = "";

    // Countries whose glucose unit is mmol/L.
    private static final String[] MMOL_COUNTRIES = {"GB", "IE", "CA", "AU", "NZ", "SG", "MY", "HK",
            "CN", "RU", "KZ", "UA", "ZA", "NL", "SE", "NO", "DK", "FI", "IS", "CZ", "SK", "SI", "HR"};

    private static Context mContext;
    private static Handler mTransitionHandler;
    private static final Runnable mTransitionTask = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
            PHLib.LOGe(TAG, "app went to the background, bBlockBackgroudMode:" + bBlockBackgroudMode);
            if (!bBlockBackgroudMode && mContext != null) {
                Intent intent = new Intent("MSG_APP_BACKGROUND");
                intent.putExtra("background", true);
                mContext.sendBroadcast(intent);
            }
        }
    };

    /** Keeps the (application) context that the helpers without a context argument use. */
    public static void setCommonContext(Context context) {
        mContext = context.getApplicationContext();
    }

    private static SharedPreferences getPref() {
        return mContext.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }

    /** Column col of row idx of the records, newest first; "" when there is no such row. */
    public static String getDBString(int idx, int col, Context context) {
        SmartDBHelper helper = new SmartDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(DB_QUERY, null);
        String value = "";
        if (cursor.move(idx + 1)) {
            value = cursor.getString(col);
        }
        cursor.close();
        helper.close();
        return value;
    }

    /** The date and time (ms) of row idx of the records, newest first; 0 when there is no such row. */
    public static long getDBdateTime(int idx, Context context) {
        SmartDBHelper helper = new SmartDBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(DB_QUERY, null);
        long value = 0;
        if (cursor.move(idx + 1)) {
            value = cursor.getLong(5);
        }
        cursor.close();
        helper.close();
        return value;
    }

    /** The date of the oldest record, or now when there is none. */
    public static Date readFirstDBDate() {
        return readDBDate("SELECT datetime FROM glcTable order by datetime asc");
    }

    /** The date of the newest record, or now when there is none. */
    public static Date readLastDBDate() {
        return readDBDate("SELECT datetime FROM glcTable order by datetime desc");
    }

    private static Date readDBDate(String sql) {
        SmartDBHelper helper = new SmartDBHelper(mContext);
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
        Date date = cursor.moveToFirst() ? new Date(cursor.getLong(0)) : new Date();
        cursor.close();
        helper.close();
        return date;
    }

    /** The label of an event code (PREMEAL, POSTMEAL, EXERCISE, STRESS, MEDICINE, CONTROL); other codes unchanged. */
    public static String getEventString(String code) {
        if (code == null) {
            return "";
        }
        int resId;
        switch (code) {
            case "PREMEAL": resId = R.string.PREMEAL; break;
            case "POSTMEAL": resId = R.string.POSTMEAL; break;
            case "EXERCISE": resId = R.string.EXERCISE; break;
            case "STRESS": resId = R.string.STRESS; break;
            case "MEDICINE": resId = R.string.MEDICINE; break;
            case "CONTROL": resId = R.string.CONTROLTEST; break;
            default: return code;
        }
        return mContext == null ? code : mContext.getString(resId);
    }

    /** The display unit the user chose. */
    public static String getUniSetInfo() {
        return getPref().getString("userUnit", "mg/dL");
    }

    /**
     * Works out the unit: a meter that reports a fixed unit (now, or the last one saved) sets it
     * and makes the automatic setting available ("isAuto"); otherwise the country's unit is used.
     */
    public static void unitSet() {
        SharedPreferences pref = getPref();
        String unitInfo = LibCommon.fixedUnitInfo;
        if (unitInfo == null || unitInfo.equals("0") || unitInfo.length() == 0) {
            unitInfo = pref.getString("fixedUnitInfo", "0");
        }
        String unit;
        boolean isAuto = true;
        if (unitInfo.equals(String.valueOf(LibCommon.UNIT_TYPE_MG))) {
            unit = "mg/dL";
        } else if (unitInfo.equals(String.valueOf(LibCommon.UNIT_TYPE_MMol))) {
            unit = "mmol/L";
        } else {
            isAuto = false;
            unit = "mg/dL";
            String country = checkCountryCode();
            for (String c : MMOL_COUNTRIES) {
                if (c.equalsIgnoreCase(country)) {
                    unit = "mmol/L";
                }
            }
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("UnitSet", unit);
        editor.putBoolean("isAuto", isAuto);
        editor.commit();
    }

    /** The SIM's country code; "" when there is none. */
    public static String checkCountryCode() {
        String code = "";
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = PHLib.getNullCheck(tm.getSimCountryIso());
            }
        }
        return code.toUpperCase(Locale.US);
    }

    /** The e-mail attachment choices, in the order the callers' handlers read them. */
    public static String[] getAttatchOptions() {
        return new String[]{"CSV", "PDF", "EXCEL"};
    }

    /** Sends record idx (newest first) by SMS to the saved phone number. */
    public static void sendSMS(int idx, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF, 0);

        String userPhoneNumber = pref.getString("PhoneNumber", "00000000");
        String strName = pref.getString("UserName", "");
        String user = context.getString(R.string.NAMESTR) + " : " + strName + "\n";
        long dateTime = getDBdateTime(idx, context);
        String date = DateUtils.formatDateTime(context, dateTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);
        user += context.getString(R.string.DATE) + " : " + date + "\n";

        String unitString = pref.getString("userUnit", "mg/dL");
        String glc;
        if (unitString.equals("mmol/L")) {
            glc = String.format("%.1f", Integer.parseInt(getDBString(idx, 2, context)) / 18.0f);
        } else {
            glc = getDBString(idx, 2, context);
        }
        user += context.getString(R.string.RESULT) + " : " + glc + " " + unitString + "\n";
        user += context.getString(R.string.EVENT) + " : " + getEventString(getDBString(idx, 3, context)) + "\n";
        user += context.getString(R.string.COMMANT) + " : " + getDBString(idx, 4, context) + "\n\n";

        if ("00000000".equals(userPhoneNumber) || userPhoneNumber.length() == 0) {
            Toast.makeText(context, context.getString(R.string.SMS_Trans_Fail), Toast.LENGTH_SHORT).show();
        } else {
            bBlockBackgroudMode = true;
            PHLib.sendLMS(userPhoneNumber, user);
            Toast.makeText(context, context.getString(R.string.SMS_Trans_Success), Toast.LENGTH_SHORT).show();
        }
    }

    /** Whether the attached audio-jack meter (PHCommon.sSerialNumber) runs on battery. */
    public static boolean checkBatterySmart() {
        return LibComSmart.checkBatterySmart(sSerialNumber);
    }

    /** Saves the meter facts: 1 serial, 2 firmware, 3 connection, 4 serial, firmware "0" and connection, 5 the meter's fixed unit. */
    public static void saveSharedPreferences(int type) {
        SharedPreferences.Editor ed = getPref().edit();
        if (type == 1 || type == 4) {
            ed.putString("serialNumber", sSerialNumber);
        }
        if (type == 2) {
            ed.putString("fwversion", sFwverResult);
        }
        if (type == 4) {
            ed.putString("fwversion", "0");  // as GmateOnManager's type 4
        }
        if (type == 3 || type == 4) {
            ed.putBoolean("igConnection", igInsertStatus);
        }
        if (type == 5) {
            ed.putString("fixedUnitInfo", LibCommon.fixedUnitInfo);
        }
        ed.commit();
    }

    /** Loads the strip and lancet counts. */
    public static void getManageSuppliesInfo() {
        SharedPreferences pref = getPref();
        nTotalStripCnt = pref.getInt("nTotalStripCnt", 0);
        nTotalLancetCnt = pref.getInt("nTotalLancetCnt", 0);
    }

    /** Saves the strip and lancet counts. */
    public static void setManageSuppliesInfo() {
        SharedPreferences.Editor ed = getPref().edit();
        ed.putInt("nTotalStripCnt", nTotalStripCnt);
        ed.putInt("nTotalLancetCnt", nTotalLancetCnt);
        ed.commit();
    }

    /** One test used: one strip and one lancet fewer, neither below 0, and saved. */
    public static void useManageSuppliesInfo() {
        if (nTotalStripCnt > 0) {
            nTotalStripCnt--;
        }
        if (nTotalLancetCnt > 0) {
            nTotalLancetCnt--;
        }
        setManageSuppliesInfo();
    }

    /** The supplies reorder page: none is known, so "" (Setting_ManageSupplies then opens the in-app page). */
    public static String getReorderUrl() {
        return "";
    }

    /** Speaks the text shortly after, when speech is on ("tts_onoff") and the engine exists. */
    public static void speakTTSUseDelay(final TextToSpeech tts, final String text) {
        if (tts == null || mContext == null || !getPref().getBoolean("tts_onoff", true)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
        }, 500);
    }

    /** Sets the engine to the device's language; true when that language can be spoken. */
    public static boolean setTTSConfigDef(TextToSpeech tts) {
        return setTTSConfigDef(tts, false);
    }

    /**
     * Sets the engine to the device's language at normal rate and pitch; with bFallbackEnglish,
     * English is taken when the device's language cannot be spoken. True when a language is set.
     */
    public static boolean setTTSConfigDef(TextToSpeech tts, boolean bFallbackEnglish) {
        if (tts == null) {
            return false;
        }
        tts.setSpeechRate(1.0f);
        tts.setPitch(1.0f);
        int result = tts.setLanguage(Locale.getDefault());
        if (result < TextToSpeech.LANG_AVAILABLE && bFallbackEnglish) {
            result = tts.setLanguage(Locale.ENGLISH);
        }
        return result >= TextToSpeech.LANG_AVAILABLE;
    }

    /** Called when a screen pauses: unless a screen resumes in time, the app is in the background. */
    public static void startActivityTransitionTimer() {
        if (mTransitionHandler == null || mTransitionHandler.getLooper() != Looper.getMainLooper()) {
            mTransitionHandler = new Handler(Looper.getMainLooper());
        }
        mTransitionHandler.removeCallbacks(mTransitionTask);
        mTransitionHandler.postDelayed(mTransitionTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /** Called when a screen resumes: the app is in front again. */
    public static void stopActivityTransitionTimer() {
        if (mTransitionHandler != null) {
            mTransitionHandler.removeCallbacks(mTransitionTask);
        }
        wasInBackground = false;
        bBlockBackgroudMode = false;
    }

    /** Called when a screen resumes, before the timer stops: tells the app it came back from the background. */
    public static void checkBackgroud() {
        if (wasInBackground && !bBlockBackgroudMode && mContext != null) {
            Intent intent = new Intent("MSG_APP_BACKGROUND");
            intent.putExtra("background", false);
            mContext.sendBroadcast(intent);
        }
    }
}
