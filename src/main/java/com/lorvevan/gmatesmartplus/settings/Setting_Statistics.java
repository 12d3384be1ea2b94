package com.lorvevan.gmatesmartplus.settings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Setting_Statistics extends BaseActivity {
    SmartDBHelper glcHelper;

    public static final String GLC = "glc";

    public static final String TIME = "time";
    public static final String TEMPVALUE = "tempvalue";

    public static final String DATE = "date";
    public static final String ADVALUE = "advalue";
    public static final String SERIALNUM = "serialNum";
    public static final String FWVER = "fwver";
    public static final String COMMANT = "commant";
    public static final String COMMANTIMAGE = "commantImage";

    public static final String DATETIME = "dateTime";
    public static final String UNIT = "unit";



    TextView set_totalMeasureCount ;
    TextView set_BloodTest ;
    TextView set_ControlTest ;
    TextView set_last7DaysCount  ;
    TextView set_last7DaysGlc ;
    TextView set_last14DaysCount ;
    TextView set_last14DaysGlc ;
    TextView set_last30DaysCount ;
    TextView set_last30DaysGlc ;
    TextView set_last60DaysCount ;
    TextView set_last60DaysGlc  ;
    TextView set_lastYearCount ;
    TextView set_lastYearGlc ;

    Button initializationBtn;
    final long one_day = 86400000;   // 1일

    Typeface robo_condensed;
    Typeface robo_regular;
    Typeface robo_light;
    Typeface robo_italic;




    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__statistics);

        Button button_Toolbar_Back = (Button) findViewById(R.id.button_Toolbar_Back);
        button_Toolbar_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String userUnit = pref.getString("userUnit", "mg/dL");

        robo_regular =  Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
        robo_condensed = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Condensed.ttf");
        robo_light = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");

        robo_italic = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Italic.ttf");



        set_totalMeasureCount = (TextView)findViewById(R.id.textView2);
        set_totalMeasureCount.setTypeface(robo_regular);

        int totalCount = getDBTotalCount();
        if( totalCount > 1 )
        {
            set_totalMeasureCount.setText(String.format("%d ",totalCount)+getString(R.string.TIMES));
        }
        else
        {
            set_totalMeasureCount.setText(String.format("%d ",totalCount)+getString(R.string.COUNT_TIME) );
        }

        set_BloodTest = (TextView)findViewById(R.id.textView4);
        set_BloodTest.setTypeface(robo_regular);

        int bloodCount = getBloodCount();
        if( bloodCount > 1 )
        {
            set_BloodTest.setText(String.format("%d ",bloodCount)+getString(R.string.TIMES));
        }
        else
        {
            set_BloodTest.setText(String.format("%d ",bloodCount)+getString(R.string.COUNT_TIME) );
        }


        set_ControlTest = (TextView)findViewById(R.id.textView6);
        set_ControlTest.setTypeface(robo_regular);

        int controlCount = totalCount - bloodCount;
        if( controlCount > 1 )
        {
            set_ControlTest.setText(String.format("%d ",controlCount)+getString(R.string.TIMES));
        }
        else
        {
            set_ControlTest.setText(String.format("%d ",controlCount)+getString(R.string.COUNT_TIME) );
        }


        set_last7DaysCount = (TextView)findViewById(R.id.textView9);
        set_last7DaysCount.setTypeface(robo_regular);

        int mlast7CountRange = getBloodCountRange(0);
        if( mlast7CountRange > 1 )
        {
            set_last7DaysCount.setText(String.format("%d ",mlast7CountRange)+getString(R.string.TIMES));
        }
        else
        {
            set_last7DaysCount.setText(String.format("%d ",mlast7CountRange)+getString(R.string.COUNT_TIME) );
        }


        set_last7DaysGlc = (TextView)findViewById(R.id.textView10);
        set_last7DaysGlc.setTypeface(robo_regular);

        int mlast7averageData = getBloodGLCAverage(0);

        if(userUnit.equals("mmol/L"))
        {
            String averageText = String .format("%.1f",(mlast7averageData/18.0f));
            set_last7DaysGlc.setText(averageText+" mmol/L");
        }
        else
        {
            String averageText = String .format("%d",(mlast7averageData));
            set_last7DaysGlc.setText(averageText+" mg/dL");
        }

        set_last14DaysCount = (TextView)findViewById(R.id.textView12);
        set_last14DaysCount.setTypeface(robo_regular);

        int mlast14CountRange = getBloodCountRange(1);
        if( mlast14CountRange > 1 )
        {
            set_last14DaysCount.setText(String.format("%d ",mlast14CountRange)+getString(R.string.TIMES));
        }
        else
        {
            set_last14DaysCount.setText(String.format("%d ",mlast14CountRange)+getString(R.string.COUNT_TIME) );
        }

        set_last14DaysGlc = (TextView)findViewById(R.id.textView13);
        set_last14DaysGlc.setTypeface(robo_regular);

        int mlast14averageData = getBloodGLCAverage(1);

        if(userUnit.equals("mmol/L"))
        {
            String averageText = String .format("%.1f",(mlast14averageData/18.0f));
            set_last14DaysGlc.setText(averageText+" mmol/L");
        }
        else
        {
            String averageText = String .format("%d",(mlast14averageData));
            set_last14DaysGlc.setText(averageText+" mg/dL");
        }

        set_last30DaysCount = (TextView)findViewById(R.id.textView15);
        set_last30DaysCount.setTypeface(robo_regular);

        int mlast30CountRange = getBloodCountRange(2);
        if( mlast30CountRange > 1 )
        {
            set_last30DaysCount.setText(String.format("%d ",mlast30CountRange)+getString(R.string.TIMES));
        }
        else
        {
            set_last30DaysCount.setText(String.format("%d ",mlast30CountRange)+getString(R.string.COUNT_TIME) );
        }

        set_last30DaysGlc = (TextView)findViewById(R.id.textView16);
        set_last30DaysGlc.setTypeface(robo_regular);

        int mlast30averageData = getBloodGLCAverage(2);

        if(userUnit.equals("mmol/L"))
        {
            String averageText = String .format("%.1f",(mlast30averageData/18.0f));
            set_last30DaysGlc.setText(averageText+" mmol/L");
        }
        else
        {
            String averageText = String .format("%d",(mlast30averageData));
            set_last30DaysGlc.setText(averageText+" mg/dL");
        }


        set_last60DaysCount = (TextView)findViewById(R.id.textView18);
        set_last60DaysCount.setTypeface(robo_regular);

        int mlast60CountRange = getBloodCountRange(3);
        if( mlast60CountRange > 1 )
        {
            set_last60DaysCount.setText(String.format("%d ",mlast60CountRange)+getString(R.string.TIMES));
        }
        else
        {
            set_last60DaysCount.setText(String.format("%d ",mlast60CountRange)+getString(R.string.COUNT_TIME) );
        }

        set_last60DaysGlc = (TextView)findViewById(R.id.textView19);
        set_last60DaysGlc.setTypeface(robo_regular);

        int mlast60averageData = getBloodGLCAverage(3);

        if(userUnit.equals("mmol/L"))
        {
            String averageText = String .format("%.1f",(mlast60averageData/18.0f));
            set_last60DaysGlc.setText(averageText+" mmol/L");
        }
        else
        {
            String averageText = String .format("%d",(mlast60averageData));
            set_last60DaysGlc.setText(averageText+" mg/dL");
        }

        set_lastYearCount = (TextView)findViewById(R.id.textView21);
        set_lastYearCount.setTypeface(robo_regular);

        int mlast1yearCountRange = getBloodCountRange(4);
        if( mlast1yearCountRange > 1 )
        {
            set_lastYearCount.setText(String.format("%d ",mlast1yearCountRange)+getString(R.string.TIMES));
        }
        else
        {
            set_lastYearCount.setText(String.format("%d ",mlast1yearCountRange)+getString(R.string.COUNT_TIME) );
        }

        set_lastYearGlc = (TextView)findViewById(R.id.textView22);
        set_lastYearGlc.setTypeface(robo_regular);

        int mlast1yearAverageData = getBloodGLCAverage(4);

        if(userUnit.equals("mmol/L"))
        {
            String averageText = String .format("%.1f",(mlast1yearAverageData/18.0f));
            set_lastYearGlc.setText(averageText+" mmol/L");
        }
        else
        {
            String averageText = String .format("%d",(mlast1yearAverageData));
            set_lastYearGlc.setText(averageText+" mg/dL");
        }


        initializationBtn = (Button)findViewById(R.id.button1);
        initializationBtn.setTypeface(robo_regular);

        initializationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = getResources().getString(R.string.INITIALIZATION);
                String message = getResources().getString(R.string.InitializationAlert);
                String yesBtn = getResources().getString(R.string.YES);
                String noBtn = getResources().getString(R.string.NO);

                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(Setting_Statistics.this);
                alert_confirm.setTitle(title).setMessage(message).setPositiveButton(yesBtn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                deleteDBAll();
                                finish();
                                startActivity(getIntent());
                            }
                        }).setNegativeButton(noBtn,null).show();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Intent intent = new Intent(Setting_Statistics.this, Setting.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return true;
        }

        return false;
    }

    public int getDBTotalCount()
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);
        int resultCount = 0;

        resultCount=cursor.getCount();

        cursor.close();
        glcHelper.close();

        return resultCount;
    }
    public int getBloodCount()
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);
        String checkType ="";
        int resultCount = 0;


        while (cursor.moveToNext())
        {
            checkType=cursor.getString(6);
            if( checkType.equals("blood"))
            {
                resultCount++;
            }


        }
        cursor.close();
        glcHelper.close();

        return resultCount;
    }

    public int getBloodCountRange(int range)
    {
        int result = 0;

        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        String checkType ="";
        long selStart = 0;

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        long currentMillis = cal.getTimeInMillis(); // return Absolute Time (UTC)
        long offset        = cal.getTimeZone().getOffset(currentMillis);
        long timeRange;

        if( range ==0)
        {
            timeRange =one_day*7;
        }
        else if( range ==1 )
        {
            timeRange =one_day*14;
        }
        else if( range ==2 )
        {
            timeRange =one_day*30;
        }
        else if( range ==3 )
        {
            timeRange =one_day*60;
        }
        else if( range ==4 )
        {
            timeRange =one_day*365;
        }
        else
        {
            timeRange =0;
        }

        while (cursor.moveToNext())
        {
            // the newest record sets the end of its day as the range start
            if( cursor.isFirst())
            {
                long fDate= cursor.getLong(5);

                long fDateTmp=(one_day-(fDate%one_day));
                fDate=fDate+fDateTmp;
                fDate=fDate-offset;

                selStart=fDate;
            }
            checkType=cursor.getString(6); // unit
            if( checkType.equals("blood")) {

                if((selStart-timeRange) < cursor.getLong(5) ) {

                    result++;
                }

            }
        }

        cursor.close();
        glcHelper.close();

        return result;
    }

    public int getBloodGLCAverage(int range)
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        String checkType ="";
        long getValue = 0;

        long timeRange ;
        long selStart = 0;

        Calendar cal = Calendar.getInstance(Locale.getDefault());

        long currentMillis = cal.getTimeInMillis(); // return Absolute Time (UTC)
        long offset        = cal.getTimeZone().getOffset(currentMillis);
        int cnt=0;

        if( range ==0)
        {
            timeRange =one_day*7;
        }
        else if( range ==1 )
        {
            timeRange =one_day*14;
        }
        else if( range ==2 )
        {
            timeRange =one_day*30;
        }
        else if( range ==3 )
        {
            timeRange =one_day*60;
        }
        else if( range ==4 )
        {
            timeRange =one_day*365;
        }
        else
        {
            timeRange =0;
        }

        while (cursor.moveToNext())
        {
            // the newest record sets the end of its day as the range start
            if( cursor.isFirst())
            {
                long fDate= cursor.getLong(5);

                long fDateTmp=(one_day-(fDate%one_day));
                fDate=fDate+fDateTmp;
                fDate=fDate-offset;

                selStart=fDate;
            }
            checkType=cursor.getString(6); // unit
            if( checkType.equals("blood")) {

                if((selStart-timeRange) < cursor.getLong(5) ) {

                    getValue += Integer.parseInt(cursor.getString(2));
                    cnt++;
                }

            }
        }

        if( cnt !=0 )
        {
            getValue=getValue/cnt;
        }
        else
        {
            getValue=0;
        }

        cursor.close();
        glcHelper.close();

        return (int)getValue;
    }


    public long getDBdateTime(int index)
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;
        long dateTime = 0;

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        if (cursor.move(index+1) == true)
        {
            dateTime = cursor.getLong(5);
        }

        cursor.close();
        glcHelper.close();

        return dateTime;
    }

    public String getDBString(int index, int column)
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = null;
        Cursor cursor;
        String value = "";

        db = glcHelper.getReadableDatabase();
        cursor = db.rawQuery(
                "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);

        if (cursor.move(index+1) == true)
        {
            value = cursor.getString(column);
        }

        cursor.close();
        glcHelper.close();

        return value;
    }

    public void deleteDBAll(){
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = glcHelper.getWritableDatabase();
        db.delete("glcTable", null, null);
        glcHelper.close();

    }
    public void makeDB()
    {
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db = glcHelper.getWritableDatabase();

        Date nowDate = new Date();
        long getDate=  nowDate.getTime();
        for (int i =0; i < 100; i++) {

            getDate=getDate - one_day;

            String dateStr = android.text.format.DateUtils.formatDateTime(this,getDate, android.text.format.DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
            String timeStr = android.text.format.DateUtils.formatDateTime(this,getDate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);

            String glcStr = String.valueOf( (int)(Math.random() * 249) + 1 );



            String commandStr="";
            int imageSel  = (int) (Math.random() * ((5) + 1 )); //0~5
            int newDivide = imageSel % 6;
            switch (newDivide) {
                case 0:
                    commandStr="";

                    break;
                case 1:
                    commandStr="PREMEAL";
                    break;
                case 2:
                    commandStr="POSTMEAL";
                    break;
                case 3:
                    commandStr="EXERCISE";
                    break;
                case 4:
                    commandStr="MEDICINE";
                    break;
                case 5:
                    commandStr="STRESS";
                    break;

            }

            int checkSel  = (int) (Math.random() * ((1) + 1 )); //0~1
            int checkIndex = checkSel % 2;
            String checkStr="";

            switch (checkIndex) {
                case 0:
                    checkStr="blood";
                    break;
                case 1:
                    checkStr="control";
                    commandStr="CONTROL";
                    break;
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("date", dateStr);
            contentValues.put("time", timeStr);
            contentValues.put("glc",glcStr);
            contentValues.put("commantImage", commandStr);
            contentValues.put("commant", "");
            contentValues.put("dateTime", getDate);
            contentValues.put("unit", checkStr);
            contentValues.put("advalue", "123");
            contentValues.put("tempvalue", "232");
            contentValues.put("fwver", "21");
            contentValues.put("serialNum", "2100000002");
            db.insert("glcTable", null, contentValues);
        }
        glcHelper.close();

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

            case KeyEvent.KEYCODE_BACK:

                Intent intent = new Intent(Setting_Statistics.this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;

            default:
                return false;
        }

    }



    class SmartDBHelper extends SQLiteOpenHelper {

        public static final String DB_NAME = "GMATESMARTDB.db";
        public static final int DB_VERSION = 1;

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
