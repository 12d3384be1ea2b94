package com.lorvevan.gmatesmartplus.msp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.CustomDetailBar;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.PHPDF;
import com.lorvevan.gmatesmartplus.com.SoftKeyboard;
import com.lorvevan.gmatesmartplus.msp.dataCollect.DataCollectContract;
import com.lorvevan.gmatesmartplus.msp.dataCollect.DataCollectGlucose;
import com.lorvevan.gmatesmartplus.msp.dataCollect.DataCollectPresenterImp;
import com.lorvevan.gmatesmartplus.msp.dataCollect.DataCollectResultParams;
import com.lorvevan.gmatesmartplus.msp.dataCollect.data.DataCollectRepositoryImp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;

public class ResultNewActivity extends BaseActivity implements DataCollectContract.ActivityView, TextToSpeech.OnInitListener {

    private static final String TAG = "ResultNewActivity";
    private static final int TEST_RESULT_STAT_LOW = 100;
    private static final int TEST_RESULT_STAT_HIGH = 200;
    private static final int TEST_RESULT_STAT_NORMAL = 300;

    private TextView glcResult, unitText, timeText, dateText;
    private EditText commentEditText;

    private static final String TABLE_NAME = "GLCTABLE";
    private static final String DATE = "date";
    private static final String TIME = "time";
    private static final String GLC = "glc";
    private static final String COMMANTIMAGE = "commantImage";
    private static final String COMMANT = "commant";
    private static final String DATETIME = "dateTime";
    private static final String UNIT = "unit";
    private static final String ADVALUE = "advalue";
    private static final String TEMPVALUE = "tempvalue";
    private static final String FWVER = "fwver";
    private static final String SERIALNUM = "serialNum";

    private static String sResult;
    private ImageView imgViewResult;
    private String commantImage = "";
    private SmartDBHelper glcHelper;
    private long lCurrentDateTime;
    private int sampleGlcData = 0, sampleTempData = 0;
    private String TempData = "", GlcADData = "", serialNumber = "", fwversion = "", bloodControlString = "";

    private RelativeLayout relativeBase;
    private RelativeLayout relativeEvent;
    private ImageView imgViewSave;
    private ImageView eventIcon;
    private TextView txtEvent;
    private ImageButton eventIconDel;

    private CustomDetailBar customBar;

    private LinearLayout   linearPremeal, linearPostmeal, linearExercise,
            linearMedication, linearEditEvent, linearStress;

    private ImageView ImageView_Detail_MainList;
    private SoftKeyboard softKeyboard;
    private int nTestResultStatus = 300;
    private int nTTSStep = 0;
    private soundHandler mSoundHandler = null;
    private TextToSpeech m_tts = null;

    private HashMap<String, String> mTTSMap = new HashMap<>();

    private DataCollectContract.Presenter presenter;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_result_new);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        relativeBase = (RelativeLayout)findViewById(R.id.RelativeLayout_Result_Base);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        imgViewSave = (ImageView)findViewById(R.id.ImageView_Result_Save);
        imgViewSave.setOnClickListener(onClickEventListener);

        imgViewResult = (ImageView)findViewById(R.id.imageView_Result);

		/* Main List버튼설정 */
        ImageView_Detail_MainList = (ImageView)findViewById(R.id.ImageView_Detail_MainList);
        relativeEvent = (RelativeLayout)findViewById(R.id.relativeLayout_Result_Event);
        eventIconDel = (ImageButton)findViewById(R.id.imageBtn_Event_Delete);
        linearEditEvent  = (LinearLayout) findViewById(R.id.linearLayout_ResultEdit_Event);
        linearPremeal = (LinearLayout)findViewById(R.id.linearLayout_Premeal);
        linearPostmeal = (LinearLayout)findViewById(R.id.linearLayout_Postmeal);
        linearExercise  = (LinearLayout) findViewById(R.id.linearLayout_Exercise);
        linearMedication = (LinearLayout)findViewById(R.id.linearLayout_Medication);
        linearStress = (LinearLayout)findViewById(R.id.linearLayout_Stress);
        customBar = (CustomDetailBar)findViewById(R.id.linearBar);

        linearPremeal.setOnClickListener(onClickEventListener);
        linearPostmeal.setOnClickListener(onClickEventListener);
        linearExercise.setOnClickListener(onClickEventListener);
        linearMedication.setOnClickListener(onClickEventListener);
        linearStress.setOnClickListener(onClickEventListener);
        ImageView_Detail_MainList.setOnClickListener(onClickEventListener);
        commentEditText = (EditText)findViewById(R.id.textView_Result_Memo);

        eventIcon = (ImageView)findViewById(R.id.imageView_Result_Event);
        txtEvent = (TextView)findViewById(R.id.textView_Result_Event);
        eventIconDel.setOnClickListener(onClickEventDel);


        Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        vibe.vibrate(200);

        sampleGlcData = getIntent().getIntExtra("glc", 1);
        sampleTempData = getIntent().getIntExtra("temp", 1);
        TempData = String.format("%d", sampleTempData);

        glcResult = (TextView)findViewById(R.id.textView_Result);
        unitText = (TextView)findViewById(R.id.textView_Result_Unit);

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String userUnit = pref.getString("userUnit", "mg/dL");
        unitText.setText(userUnit);

        // Blood / Control 측정 구분
        boolean isBlood = pref.getBoolean("bloodControlStats", true);
        if(isBlood == true){
            bloodControlString = "blood";
        }else{
            bloodControlString = "control";
            commantImage = "CONTROL";
            eventIcon.setBackgroundResource(R.drawable.main_ic_evt_test);
            txtEvent.setText(R.string.CONTROLTEST);
            relativeEvent.setVisibility(View.INVISIBLE);
        }

        TelephonyManager mTelephonyManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String sCountry = mTelephonyManager.getSimCountryIso();
        if(sCountry.equalsIgnoreCase("us")){
            PHCommon.fMinGlcMeasure = 1.2f;
            PHCommon.nMinGlcMeasure = 20;
        }
        else {
            PHCommon.fMinGlcMeasure = 0.6f;
            PHCommon.nMinGlcMeasure = 10;
        }

        int lowRange = pref.getInt("LowGlcRange", 50);
        int highRange = pref.getInt("HighGlcRange", 250);
        glcResult.setTextColor(getResources().getColor(R.color.white));
        unitText.setTextColor(getResources().getColor(R.color.white));

        int glcValue = sampleGlcData;
            if (userUnit.equals("mmol/L"))
            {
                float mmolValue = glcValue / 18.0f;
                if(mmolValue < lowRange / 18.0f){
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                }else if(mmolValue < highRange / 18.0f){
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_normal);
                    }
                }else{
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_high);
                    }
                }

                if(mmolValue > PHCommon.fMaxGlcMeasure)
                {
                    nTestResultStatus  = TEST_RESULT_STAT_HIGH;
                    glcResult.setText("HIGH");
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_high);
                    }
                }

                else if(mmolValue < PHCommon.fMinGlcMeasure)
                {
                    nTestResultStatus  = TEST_RESULT_STAT_LOW;
                    glcResult.setText("LOW");
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                }
                else {
                    nTestResultStatus  = TEST_RESULT_STAT_NORMAL;
                    glcResult.setText(String.format("%.1f", mmolValue));
                }

                if(isBlood == true)
                    sResult = getString(R.string.tts_result_blood_mmol, String.format("%.1f", mmolValue));
                else
                    sResult = getString(R.string.tts_result_control_mmol, String.format("%.1f", mmolValue));
            }
            else
            {
                if(glcValue < lowRange){
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                }else if(glcValue < highRange){
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_normal);
                    }
                }else{
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_high);
                    }
                }

                if(glcValue > PHCommon.nMaxGlcMeasure)
                {
                    nTestResultStatus  = TEST_RESULT_STAT_HIGH;
                    glcResult.setText("HIGH");
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_high);
                    }
                }
                else if(glcValue < PHCommon.nMinGlcMeasure)
                {
                    nTestResultStatus  = TEST_RESULT_STAT_LOW;
                    glcResult.setText("LOW");
                    if(bloodControlString.equals("control")){
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    }else{
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                }
                else {
                    nTestResultStatus  = TEST_RESULT_STAT_NORMAL;
                    glcResult.setText(String.format("%d", glcValue));
                }
                if(isBlood == true)
                    sResult = getString(R.string.tts_result_blood_mgdl, String.format("%d", glcValue));
                else
                    sResult = getString(R.string.tts_result_control_mgdl, String.format("%d", glcValue));
            }

        if(bloodControlString.equals("control")){
            relativeEvent.setVisibility(View.VISIBLE);
            linearEditEvent.setVisibility(View.GONE);
            eventIconDel.setVisibility(View.INVISIBLE);
            eventIconDel.setImageResource(R.drawable.main_ic_evt_test);
            txtEvent.setText(R.string.ControlText);
        }
        else
        {
            relativeEvent.setVisibility(View.GONE);
        }

        if(customBar != null )
        {
            customBar.setLowRange(lowRange);
            customBar.setMidRange(highRange);
            customBar.setUniStr(userUnit);
            if (userUnit.equals("mmol/L"))
            {
                float mmolValue = this.sampleGlcData / 18.0f;
                customBar.setGlucoseResult(mmolValue);
            }
            else
            {
                customBar.setGlucoseResult(this.sampleGlcData);
            }
        }

        Date currentDate = new Date();
        lCurrentDateTime = currentDate.getTime();

        String currentTime = DateUtils.formatDateTime(this,currentDate.getTime(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        timeText = (TextView)findViewById(R.id.textView_Result_Time);
        timeText.setText(currentTime);

        String currentDateString = DateUtils.formatDateTime(this,currentDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
        dateText = (TextView)findViewById(R.id.textView_Result_Date);
        dateText.setText(currentDateString);

        // The USB meter keeps its serial and firmware in the prefs, the audio-jack meter (104) in PHCommon.
        serialNumber  = PHCommon.nMeterKind == 104 ? PHCommon.sSerialNumber : pref.getString("serialNumber", "0");
        fwversion = PHCommon.nMeterKind == 104 ? PHCommon.sFwverResult : pref.getString("fwversion", "0");
        Log.d("My Tag", "serialNumber : "+serialNumber);
        Log.d("My Tag", "fwversion : "+fwversion);

        saveDB();
        autoSaveFileSystem();
        Boolean sendSMSfeatureEnabled = pref.getBoolean("SENDSMS", false);
        if (sendSMSfeatureEnabled) {
            sendSMS();
        }

        // TTS API
        if(PHCommon.nMeterKind == 110)
        {
            if(m_tts == null)
                m_tts = new TextToSpeech(this, this);
        }

        presenter = new DataCollectPresenterImp(new DataCollectRepositoryImp());
        presenter.setActivityView(this);
    }


    @Override
    protected void onStop() {
        DataCollectGlucose test = new DataCollectGlucose(1,
                "32215243",
                "00",
                1599723942,
                "90",
                "1",
                "임시측정");
        DataCollectResultParams params = new DataCollectResultParams("data_collection@service.example", test);
        presenter.saveResultData(params);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (m_tts != null) {
            m_tts.stop();
        }
    }

    /*
     * Builds the memo text (event and comment) for Samsung Health
     */
    private void saveToSamsungHealth()
    {
        String eventData = PHCommon.getEventString(commantImage);
        String memoStr  = commentEditText.getText().toString().trim();

        PHLib.LOGe(TAG, "event:"+eventData);
        PHLib.LOGe(TAG, "memo:"+commentEditText.getText().toString().trim());

        if(eventData.length() <= 0)
            eventData = "";

        if(memoStr.length() > 0)
        {
            if(eventData.length() > 0)
                memoStr = eventData + ", " + memoStr;
        }
    }

    // TTS 관련함수
    @Override
    protected void onDestroy() {
        if (m_tts != null) {
            m_tts.stop();
            m_tts.shutdown();
        }
        super.onDestroy();
    }

    public void saveDB()
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = glcHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(DATE, dateText.getText().toString());
        values.put(TIME, timeText.getText().toString());
        values.put(GLC, String.format("%d", sampleGlcData));
        values.put(COMMANTIMAGE, commantImage);
        values.put(COMMANT, commentEditText.getText().toString());
        values.put(DATETIME, lCurrentDateTime);
        values.put(UNIT, bloodControlString);
        values.put(ADVALUE, GlcADData.toString());
        values.put(TEMPVALUE, TempData.toString());
        values.put(FWVER, fwversion.toString());
        values.put(SERIALNUM, serialNumber.toString());

        db.insert("glcTable", null, values);
        glcHelper.close();
    }
    public void updateDB()
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = glcHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(DATE, dateText.getText().toString());
        values.put(TIME, timeText.getText().toString());
        values.put(GLC, String.format("%d", sampleGlcData));
        values.put(COMMANTIMAGE, commantImage);
        values.put(COMMANT, commentEditText.getText().toString());
        values.put(DATETIME, lCurrentDateTime);
        values.put(UNIT, bloodControlString);
        values.put(ADVALUE, GlcADData.toString());
        values.put(TEMPVALUE, TempData.toString());
        values.put(FWVER, fwversion.toString());
        values.put(SERIALNUM, serialNumber.toString());

        db.update("glcTable", values, DATETIME+"="+Long.toString(lCurrentDateTime), null);
        glcHelper.close();
    }

    public void autoSaveFileSystem()
    {
        PHCommon.bBlockBackgroudMode = true;
        Intent emailSendIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailSendIntent.setType("plain/text");

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String userName = pref.getString("UserName", "");
        long lDateTime = 0;
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = glcHelper.getReadableDatabase();
        String sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";

        Cursor result = db.rawQuery(sql, null);
        int iResultTableCnt = result.getCount();
        String fileFirstDate = "";
        String fileLastDate  = "";

        result.moveToFirst();
        lDateTime = result.getLong(5);// DATETIME
        fileFirstDate = DateFormat.format("yyyy_MM_dd", lDateTime).toString().toUpperCase();

        result.moveToLast();
        lDateTime = result.getLong(5);
        fileLastDate = DateFormat.format("yyyy_MM_dd", lDateTime).toString();

        String key = "Glucose Result";
        String csvSendFileName = userName + "_" + key + ".csv";
        String titleHeader = getString(R.string.TITLE) + ",";
        String title = getString(R.string.SMSTITLE) + " - " + userName + "\n";
        String nameSTR = getString(R.string.NAMESTR) + ",";
        String modelStr = getString(R.string.MODEL) + ",";
        String modelContent = Build.MODEL + "\n";
        String deviceNameStr = getString(R.string.DEVICENAME) + ",";
        String deviceNameContent = Build.DEVICE + "\n\n";

        String dateStr = getString(R.string.DATE);
        String timeStr = getString(R.string.TIME);
        String resultStr;
        resultStr = getString(R.string.RESULT);
        String unitContent = pref.getString("userUnit", "mg/dL");
        resultStr += "("+unitContent+")";
        String comment = getString(R.string.COMMANT);

        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = new File(sdcard, "GmateSMART");

        if (folder.isDirectory() != true) {
            folder.mkdirs();
        }

        //csv file 파일명 동일 존재시 삭제
        File csvSendFilePath = new File(folder, csvSendFileName);
        if (csvSendFilePath.exists() == true) {
            Log.d("My Tag", "csvSendFilePath : " + sdcard + "exist");
            csvSendFilePath.delete();
        }

        try {
            csvSendFilePath.createNewFile();
            FileOutputStream fos = new FileOutputStream(csvSendFilePath);
            OutputStreamWriter oswriter = new OutputStreamWriter(fos);
            oswriter.append(titleHeader + title + nameSTR + userName + "\n" + modelStr + modelContent + deviceNameStr + deviceNameContent);
            oswriter.append("," + dateStr + "," + timeStr + "," + resultStr + "," + getString(R.string.EVENT) + "," + comment + "\n");

            result.moveToFirst();
            int k = 0;
            for (int i = 0; i < iResultTableCnt; i++) {
                String date="", time="", glc="", commantImage="", commant="";

                k = k+1;

                lDateTime = result.getLong(5);//DATETIME
                date = DateFormat.format("yyyy/MM/dd", lDateTime).toString().toUpperCase();
                time = DateFormat.format("a kk:mm:ss", lDateTime).toString().toUpperCase();

                unitContent = pref.getString("userUnit", "mg/dL");
                if (unitContent.equals("mmol/L"))
                {
                    float mmol = ((Integer.parseInt(result.getString(2)))/18.0f);
                    glc = String.format("%.1f", mmol);
                }
                else
                {
                    glc = result.getString(2);
                }

                commantImage = result.getString(3);
                if (commantImage.equals("PREMEAL")) {
                    commantImage = getString(R.string.PREMEAL);
                } else if (commantImage.equals("POSTMEAL")) {
                    commantImage = getString(R.string.POSTMEAL);
                } else if (commantImage.equals("EXERCISE")) {
                    commantImage = getString(R.string.EXERCISE);
                } else if (commantImage.equals("STRESS")){
                    commantImage = getString(R.string.STRESS);
                } else if (commantImage.equals("MEDICINE")){
                    commantImage = getString(R.string.MEDICINE);
                }else if (commantImage.equals("CONTROL")) {
                    commantImage = getString(R.string.CONTROLTEST);
                }

                commant = String.valueOf(result.getString(4)).replace("\"", "\"\""); // a quote inside a quoted field is doubled
                oswriter.append("\"" + k + "\",\"" + date + "\",\"" + time + "\",\"" + glc + "\",\"" + commantImage + "\",\"" + commant + "\"\n");
                result.moveToNext();
            }
            oswriter.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        result.close();
        glcHelper.close();

        editor.commit();
    }

    private void onResultNextClick()
    {
        updateDB();
        autoSaveFileSystem();

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
                return true;
        }
        return false;
    }

    private View.OnClickListener onClickEventDel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            relativeEvent.setVisibility(View.INVISIBLE);
            commantImage = "";
            return;
        }
    };

    private View.OnClickListener onClickEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            relativeEvent.setVisibility(View.VISIBLE);
            switch(v.getId())
            {
                case R.id.linearLayout_Premeal:
                    commantImage = "PREMEAL";
                    eventIcon.setImageResource(R.drawable.main_ic_evt_premeal);
                    txtEvent.setText(getString(R.string.PremealText));
                    break;
                case R.id.linearLayout_Postmeal:
                    commantImage = "POSTMEAL";
                    eventIcon.setImageResource(R.drawable.main_ic_evt_postmeal);
                    txtEvent.setText(getString(R.string.PostmealText));
                    break;
                case R.id.linearLayout_Exercise:
                    commantImage = "EXERCISE";
                    eventIcon.setImageResource(R.drawable.main_ic_evt_exercise);
                    txtEvent.setText(getString(R.string.ExerciseText));
                    break;
                case R.id.linearLayout_Medication:
                    commantImage = "MEDICINE";
                    eventIcon.setImageResource(R.drawable.main_ic_evt_medication);
                    txtEvent.setText(getString(R.string.MedicineText));
                    break;
                case R.id.linearLayout_Stress:
                    commantImage = "STRESS";
                    eventIcon.setImageResource(R.drawable.main_ic_evt_stress);
                    txtEvent.setText(getString(R.string.StressText));
                    break;
                case R.id.ImageView_Detail_MainList:
                    onResultNextClick();
                    break;
                case R.id.ImageView_Result_Save:
                    onResultNextClick();
                    break;
                default:
                    break;
            }
        }
    };

    ////////////////////////////
    //sms 전송하는 소스 시작
    /////////////////////////////////
    public void sendSMS(){

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String smsdata = "";
        String sPhoneNumber = pref.getString("PhoneNumber", "00000000");
        String sName = pref.getString("UserName", "");
        smsdata = getString(R.string.NAMESTR) + " : " + sName + "\n";

        String sDate = "";
        sDate = DateUtils.formatDateTime(this, lCurrentDateTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        smsdata += getString(R.string.DATE) + " : " + sDate + "\n";

        String unitContent = pref.getString("userUnit", "mg/dL");
        String resultContent;
            if (unitContent.equals("mmol/L"))
            {
                float mmol = sampleGlcData / 18.0f;
                resultContent = String.format("%.1f", mmol);
            }
            else
            {
                resultContent = String.format("%d", sampleGlcData);
            }

        smsdata += getString(R.string.RESULT) + " : " + resultContent + " " + unitContent  + "\n";

        String commantImage = this.commantImage; // the label goes into the SMS only; the record keeps the event code
        if (commantImage.equals("PREMEAL")) {
            commantImage = getString(R.string.PREMEAL);
        } else if (commantImage.equals("POSTMEAL")) {
            commantImage = getString(R.string.POSTMEAL);
        } else if (commantImage.equals("EXERCISE")) {
            commantImage = getString(R.string.EXERCISE);
        } else if (commantImage.equals("STRESS")){
            commantImage = getString( R.string.STRESS);
        } else if (commantImage.equals("MEDICINE")){
            commantImage = getString( R.string.MEDICINE);
        }else if (commantImage.equals("CONTROL")) {
            commantImage = getString(R.string.CONTROLTEST);
        }

        smsdata += getString(R.string.EVENT) + " : " + commantImage + "\n";
        smsdata += getString(R.string.COMMANT) + " : " + commentEditText.getText().toString() + "\n\n";

        Log.e("My Tag", "message : " + smsdata);

        if (!"00000000".equals(sPhoneNumber)) {
            if (sPhoneNumber.length()!=0){
                if(smsdata.length()!=0){
                    PHCommon.bBlockBackgroudMode = true;
                    PHLib.sendLMS(sPhoneNumber, smsdata); // as many SMS parts as the text needs
                    Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Success), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "메세지를 기입해 주세요.", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Fail), Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Fail), Toast.LENGTH_SHORT).show();
        }
    }
    //sms 전송하는 소스 끝

    public void sendEmail(String type){ //type은 내부 파일 구분에 따라 사용
        PHCommon.bBlockBackgroudMode = true;
        Intent emailSendIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailSendIntent.setType("text/plain");

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String resultContents = "";
        String userName = pref.getString("UserName", "");

        String language = getResources().getConfiguration().locale.getLanguage();
        String dateStr = "";
        String mailstr = "";
        String mailHeadstr = "";
        String screenDate, screenTime;

        String title = getString(R.string.SMSTITLE) + " - " + userName;

        String htmlTitle_mail = "<div class='title'>" + getString(R.string.SMSTITLE) + " - " + userName + "</div><br/><br/>";
        String htmlFrame = "";

        String name = getString(R.string.NAMESTR) + " : " + userName + "\n";
        mailHeadstr += name;
        htmlFrame += htmlTitle_mail + "<div class='name'>" + getString(R.string.NAMESTR) + " : " + userName + "</div>";
        htmlFrame += "<div class='name'>" + getString(R.string.MODEL) + " : " + Build.MODEL + "</div>";
        htmlFrame += "<div class='name'>" + getString(R.string.DEVICENAME) + " : " + Build.DEVICE + "</div>";
        htmlFrame += "<br/>";

        String sDate = DateUtils.formatDateTime(this, lCurrentDateTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        dateStr = getString(R.string.DATE) + " : " + sDate + "\n";

        mailstr = mailHeadstr + dateStr;
        htmlFrame += "<div class='date'>" + getString(R.string.DATE) + " : " + sDate + "</div>";

        String unitContent = pref.getString("userUnit", "mg/dL");
        String resultContent;
        if (unitContent.equals("mmol/L")) {
            float mmol = sampleGlcData / 18.0f;
            resultContent = String.format("%.1f", mmol);
        } else {
            resultContent = String.format("%d", sampleGlcData);
        }

        resultContents += getString(R.string.RESULT) + " : " + resultContent + " " + unitContent  +"\n";
        mailstr += resultContents;
        htmlFrame += "<div class='glucose'>" + getString(R.string.RESULT) + " : " + resultContent + " " + unitContent + "</div>";

        // 이벤트스트링 얻기
        String commantImage = PHCommon.getEventString(this.commantImage); // the record keeps the event code
        mailstr += getString(R.string.EVENT) + " : " + commantImage + "\n";
        htmlFrame += "<div class='event'>" + getString(R.string.EVENT) + " : " + commantImage + "</div>";

        String commentContent = commentEditText.getText().toString();
        mailstr += getString(R.string.COMMANT) + " : " + commentContent + "\n\n";
        htmlFrame += "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + commentContent + "</p></div>";
        htmlFrame += "<br/>";

        String csvFileName;

        if (language.equals("es")) {
            dateStr = DateFormat.format("dd_MM_yyyy", lCurrentDateTime).toString().toUpperCase();
        } else {
            dateStr = DateFormat.format("yyyy_MM_dd", lCurrentDateTime).toString().toUpperCase();
        }

        if(type.equals("PDF")){
             csvFileName = getString(R.string.SMSTITLE) + " - " + userName + ".pdf";
        }else{
             csvFileName = getString(R.string.SMSTITLE) + " - " + userName + ".csv";
        }


        String titleHeader = getString(R.string.TITLE) + ",";
        String titleStr = getString(R.string.SMSTITLE) + " - " + userName + "\n";
        String nameSTR = getString(R.string.NAMESTR) + ",";
        String modelStr = getString(R.string.MODEL) + ",";
        String modelContent = Build.MODEL + "\n";
        String deviceNameStr = getString(R.string.DEVICENAME) + ",";
        String deviceNameContent = Build.DEVICE + "\n\n";

        String dateTitle = getString(R.string.DATE);
        String timeTitle = getString(R.string.TIME);
        String eventTitle = getString(R.string.EVENT);
        String resultTitle = getString(R.string.RESULT);
        resultTitle += "(" + unitContent + ")";
        String commentTitle = getString(R.string.COMMANT);

        // The attachment stays in the app's private cache; the mail app reads it through the FileProvider.
        String cacheDir = getCacheDir().getAbsolutePath();
        File folder = new File(cacheDir, "GmateSMART");

        File fileObj = null;
        if (folder.isDirectory() != true) {
            folder.mkdirs();
        }
        fileObj = new File(folder, csvFileName);
        screenTime = DateUtils.formatDateTime(this, lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        screenDate = sDate;
        try{
            fileObj.createNewFile();
            FileOutputStream fos = new FileOutputStream(fileObj);
            OutputStreamWriter oswriter = new OutputStreamWriter(fos);
            oswriter.append(titleHeader + titleStr + nameSTR + userName + "\n" + modelStr + modelContent + deviceNameStr + deviceNameContent);
            oswriter.append("," + dateTitle + "," + timeTitle + "," + resultTitle + "," + eventTitle + "," + commentTitle + "\n");
            oswriter.append("\"" + 1 + "\",\"" + screenDate + "\",\"" + screenTime + "\",\"" + resultContent + "\",\"" + commantImage + "\",\"" + commentContent.replace("\"", "\"\"") + "\"\n");

            oswriter.close();
            fos.close();
        }catch (IOException e){
            e.printStackTrace();
        }

        String[] recipients = {pref.getString("emailAddress", "")};

        //이메일 전송시작지점
        emailSendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailSendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailSendIntent.putExtra(Intent.EXTRA_TEXT, mailstr);

        if(type.equals("PDF")){
            PHPDF.generatePDF(fileObj, htmlFrame, this);
        }

        emailSendIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(ResultNewActivity.this, getPackageName() + ".provider", fileObj));

        startActivity(emailSendIntent);
    }
    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS)
        {
            mTTSMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "unique_id");
            if(PHCommon.setTTSConfigDef(m_tts))
            {
                mSoundHandler = new soundHandler();
                mSoundHandler.sendEmptyMessage(0);
            }

            m_tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String utteranceId) {

                }

                @Override
                public void onError(String utteranceId) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {

    }

    /// TTS 관련함수
    class soundHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean bTtsOnOff = true;
            SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
            bTtsOnOff = pref.getBoolean("tts_onoff", true);
            if(bTtsOnOff == false) return;
            if(msg.what == 0)
            {
                nTTSStep = 0;
                if(nTestResultStatus == TEST_RESULT_STAT_LOW)
                    m_tts.speak(getString(R.string.tts_low_glc_result), TextToSpeech.QUEUE_ADD, mTTSMap);
                else if(nTestResultStatus == TEST_RESULT_STAT_HIGH)
                    m_tts.speak(getString(R.string.tts_high_glc_result), TextToSpeech.QUEUE_ADD, mTTSMap);
                else
                    m_tts.speak(sResult, TextToSpeech.QUEUE_ADD, mTTSMap);
            }
        }
    };

    class SmartDBHelper extends SQLiteOpenHelper {
        public static final int DB_VERSION = 1;
        public static final String DB_NAME = "GMATESMARTDB.db";
        public SmartDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE glcTable ( _id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT, time TEXT,glc TEXT,commantimage TEXT,commant TEXT,datetime REAL,unit TEXT,advalue TEXT,tempvalue TEXT,fwver TEXT,serialnum TEXT);");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS glcTable");
            onCreate(db);
        }
    }


}
