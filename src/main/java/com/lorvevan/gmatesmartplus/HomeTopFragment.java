/*
 * Shows one stored glucose reading per page, picked by the "position" argument, plus the share of
 * low, normal and high readings over 7, 14 or 30 days counting back from it. On each resume, or on
 * a refresh broadcast for this page, initData calls readDB to load the reading at nPageIdx from
 * glcTable (newest first) into fields such as lCurrentDateTime. It then calls getRecordDate to
 * load every reading into arrStat, and clicks the 7-day button so calcStat fills the rate labels.
 * calcStat reads lCurrentDateTime and arrStat, so it must run after both loads. The arrow buttons
 * and the result frame hand navigation to the hosting HomeActivity.
 */
package com.lorvevan.gmatesmartplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.com.DBdataClassFixed;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class HomeTopFragment extends Fragment {
    public static final String TAG = "HomeTopFragment";
    private View vFragment = null;
    private FrameLayout frameLayout_frgHome_Result;
    private TextView textView_FrgHomeTop_Time,
            textView_FrgHomeTop_Date,
            textView_FrgHomeTop_Result,
            textView_FrgHomeTop_Unit;
    private Button btnDays, btnWeeks, btnMonth;
    private TextView txtLowRate, txtNormalRate, txtHighRate;
    private ImageButton imageButton_FrgHomeTop_Prev,
            imageButton_FrgHomeTop_Next;
    private ImageView imageView_FrgHomeTop_Result;

    /**
     * Row count of glcTable as last counted by readDB; it decides which arrow buttons show.
     */
    private int nTotCnt = 0;
    /**
     * Zero-based row index into glcTable sorted newest first, taken from the "position" argument;
     * 0 is the newest reading.
     */
    private int nPageIdx = 0;
    private SmartDBHelper glcHelper;
    /**
     * Glucose value of the shown reading as stored; it is compared against mg/dL limits directly
     * and divided by 18 for mmol/L.
     */
    private int sampleGlcData;
    /**
     * Stored datetime of the shown reading in epoch milliseconds; the header time and date and the
     * calcStat windows all count from it.
     */
    private long lCurrentDateTime;
    /**
     * Unit column of the shown reading; the value "control" switches the result image to its test
     * variant.
     */
    private String bloodControlUnit = "";
    private String commantString = "";
    private String commantImage = "";
    private String commantImageTemp = "";
    private String commantTemp = "";
    /**
     * Glucose and datetime of every reading, newest first, refilled by getRecordDate; its order
     * matches readDB's row order, so nPageIdx points at the shown reading here too.
     */
    private ArrayList<DBdataClassFixed> arrStat;

    /**
     * Each period button recomputes the rates with its period code (0 = 7 days, 1 = 14, 2 = 30),
     * then marks itself selected and resets the other two to white text on their plain shapes.
     */
    View.OnClickListener pClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.Button_7Day:
                    calcStat(0);
                    btnDays.setTextColor(ContextCompat.getColor(getContext(), R.color.home_toolbar_bg));
                    btnDays.setBackgroundResource(R.drawable.button_shape_day_selected);
                    btnWeeks.setTextColor(Color.parseColor("#ffffff"));
                    btnWeeks.setBackgroundResource(R.drawable.button_shape_week);
                    btnMonth.setTextColor(Color.parseColor("#ffffff"));
                    btnMonth.setBackgroundResource(R.drawable.button_shape_month);
                    break;
                case R.id.Button_Weeks:
                    calcStat(1);
                    btnDays.setTextColor(Color.parseColor("#ffffff"));
                    btnDays.setBackgroundResource(R.drawable.button_shape_day);
                    btnWeeks.setTextColor(ContextCompat.getColor(getContext(), R.color.home_toolbar_bg));
                    btnWeeks.setBackgroundResource(R.drawable.button_shape_week_selected);
                    btnMonth.setTextColor(Color.parseColor("#ffffff"));
                    btnMonth.setBackgroundResource(R.drawable.button_shape_month);
                    break;

                case R.id.Button_Month:
                    calcStat(2);
                    btnDays.setTextColor(Color.parseColor("#ffffff"));
                    btnDays.setBackgroundResource(R.drawable.button_shape_day);
                    btnWeeks.setTextColor(Color.parseColor("#ffffff"));
                    btnWeeks.setBackgroundResource(R.drawable.button_shape_week);
                    btnMonth.setTextColor(ContextCompat.getColor(getContext(), R.color.home_toolbar_bg));
                    btnMonth.setBackgroundResource(R.drawable.button_shape_month_selected);
                    break;
            }
        }
    };

    private final BroadcastReceiver homeTopSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras().getInt("position") == nPageIdx) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * Only the page whose index matches the broadcast's "position" extra reloads; initData runs
     * through runOnUiThread, where its view updates belong.
     */
    private final BroadcastReceiver homeTopRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras().getInt("position") == nPageIdx) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        }
    };


    /**
     * The host must be a HomeActivity or the cast throws ClassCastException; the arrows call its
     * goPrevPage or goNextPage.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            HomeActivity mainActivity = (HomeActivity) getActivity();
            if (v.getId() == R.id.imageButton_FrgHomeTop_Prev) {
                mainActivity.goPrevPage();
            } else if (v.getId() == R.id.imageButton_FrgHomeTop_Next) {
                mainActivity.goNextPage();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment's container adds the returned view itself.
        vFragment = inflater.inflate(R.layout.fragment_home_top, container, false);
        textView_FrgHomeTop_Time = (TextView) vFragment.findViewById(R.id.textView_FrgHomeTop_Time);
        textView_FrgHomeTop_Date = (TextView) vFragment.findViewById(R.id.textView_FrgHomeTop_Date);
        textView_FrgHomeTop_Result = (TextView) vFragment.findViewById(R.id.textView_FrgHomeTop_Result);
        imageView_FrgHomeTop_Result = (ImageView) vFragment.findViewById(R.id.imageView_FrgHomeTop_Result);
        textView_FrgHomeTop_Unit = (TextView) vFragment.findViewById(R.id.textView_FrgHomeTop_Unit);
        frameLayout_frgHome_Result = (FrameLayout) vFragment.findViewById(R.id.frameLayout_frgHome_Result);

        // Tapping the result area passes this page's index to HomeActivity.goDisClosureActvity.
        frameLayout_frgHome_Result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity mainActivity = (HomeActivity) getActivity();
                mainActivity.goDisClosureActvity(nPageIdx);
            }
        });

        imageButton_FrgHomeTop_Prev = (ImageButton) vFragment.findViewById(R.id.imageButton_FrgHomeTop_Prev);
        imageButton_FrgHomeTop_Next = (ImageButton) vFragment.findViewById(R.id.imageButton_FrgHomeTop_Next);
        imageButton_FrgHomeTop_Prev.setOnClickListener(onClickListener);
        imageButton_FrgHomeTop_Next.setOnClickListener(onClickListener);

        btnDays = (Button) vFragment.findViewById(R.id.Button_7Day);
        btnWeeks = (Button) vFragment.findViewById(R.id.Button_Weeks);
        btnMonth = (Button) vFragment.findViewById(R.id.Button_Month);
        txtLowRate = (TextView) vFragment.findViewById(R.id.TextView_LowRate);
        txtNormalRate = (TextView) vFragment.findViewById(R.id.TextView_NormalRate);
        txtHighRate = (TextView) vFragment.findViewById(R.id.TextView_HighRate);


        // Read before the receivers are registered and before onResume's initData, both of which
        // use this index; if no arguments were set getArguments() returns null and this throws,
        // while a missing key yields 0.
        nPageIdx = this.getArguments().getInt("position");
        // Both receivers are registered on the activity here and unregistered in onDestroyView, so
        // they live only while this page's view exists.
        getActivity().registerReceiver(this.homeTopSelectedReceiver, new IntentFilter("MSG_HOME_TOP_SELECTED"));
        // MSG_HOME_TOP_REFRESH reloads the data of this page
        getActivity().registerReceiver(this.homeTopRefreshReceiver, new IntentFilter("MSG_HOME_TOP_REFRESH"));
        ViewTreeObserver vto = vFragment.getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            vto.addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {

                }

            });
        }


        btnDays.setOnClickListener(pClickListener);
        btnWeeks.setOnClickListener(pClickListener);
        btnMonth.setOnClickListener(pClickListener);
        // Starts with the 7-day button highlighted; initData's performClick repeats this once the
        // data is loaded.
        btnDays.setTextColor(ContextCompat.getColor(getContext(), R.color.home_toolbar_bg));
        btnDays.setBackgroundResource(R.drawable.button_shape_day_selected);
        return vFragment;
    }

    @Override
    public void onDestroyView() {
        // Must pair with the registrations in onCreateView, since unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(this.homeTopSelectedReceiver);
        getActivity().unregisterReceiver(this.homeTopRefreshReceiver);
        super.onDestroyView();
    }


    /**
     * Reloads on every resume, so a reading stored elsewhere appears when the user returns to this
     * page.
     */
    public void onResume() {
        super.onResume();
        PHLib.LOGe(TAG, "onResume nPageIdx !!!!!!:" + nPageIdx);
        initData();

    }

    /**
     * Order matters: readDB sets the shown reading and lCurrentDateTime, getRecordDate fills
     * arrStat, and only then does performClick run calcStat(0) over them.
     */
    public void initData() {
        nTotCnt = readDB(nPageIdx);
        imageButton_FrgHomeTop_Prev.setVisibility(View.VISIBLE);
        imageButton_FrgHomeTop_Next.setVisibility(View.VISIBLE);

        // With 3 readings, page 0 (newest) hides Prev, page 2 hides Next and page 1 keeps both;
        // with 0 or 1 reading both arrows hide.
        if (nTotCnt > 1) {
            if (nPageIdx == 0) {
                imageButton_FrgHomeTop_Prev.setVisibility(View.INVISIBLE);
            } else if (nPageIdx >= nTotCnt - 1) {
                imageButton_FrgHomeTop_Next.setVisibility(View.INVISIBLE);
            }
        } else {
            imageButton_FrgHomeTop_Prev.setVisibility(View.INVISIBLE);
            imageButton_FrgHomeTop_Next.setVisibility(View.INVISIBLE);
        }
        getRecordDate();
        // performClick runs pClickListener, so each reload recomputes the 7-day stats and resets
        // the buttons to the 7-day selection.
        btnDays.performClick();

    }

    /**
     * TimeStat picks the window: 0 counts readings within 7 days of the shown reading, 1 within 14
     * and 2 within 30, and any other value counts nothing. The limits come from the "LowGlcRange"
     * and "HighGlcRange" preferences, defaulting to 50 and 250.
     */
    public void calcStat(int TimeStat) {

        SharedPreferences mPref = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String userUnit = mPref.getString("userUnit", "mg/dL");

        int lowGlcRange = mPref.getInt("LowGlcRange", 50);
        int highGlcRange = mPref.getInt("HighGlcRange", 250);

        int nTotalDataCnt = 0;
        // The counts are floats so the percentage divisions below use floating point, not integer
        // division.
        float fLowDataCnt = 0;
        float fNormalDataCnt = 0;
        float fHighDataCnt = 0;


        // Formatting to whole seconds and parsing back drops the milliseconds, e.g. 12:00:00.750
        // becomes 12:00:00.000; each record gets the same treatment below.
        String currentDateString = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa").format(new Date(lCurrentDateTime));
        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");

        Date currentDate = null;
        try {
            currentDate = currentFormat.parse(currentDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Records are newest first; count those from the shown record back over the chosen period
        for (int i = nPageIdx; i < arrStat.size(); i++) {

            String recordDateString = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa").format(new Date(arrStat.get(i).getdatetime()));
            SimpleDateFormat recordFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa");

            Date recordDate = null;
            try {
                recordDate = recordFormat.parse(recordDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long currentTime = currentDate.getTime();
            long recordTime = recordDate.getTime();

            //milliseconds
            long different = currentTime - recordTime;
            // TimeUnit.convert truncates, so a gap of 7 days 23 hours gives 7 and still falls in
            // the 7-day window; each window thus reaches almost one day past its nominal length.
            int diffDays = (int) TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS);

            int nGlc = arrStat.get(i).getglc();

            if (diffDays <= 7 && TimeStat == 0) {

                // A value equal to the low bound counts as normal, one equal to the high bound as
                // high, as the result display shows it.
                if (nGlc < lowGlcRange) {
                    fLowDataCnt = fLowDataCnt + 1f;
                } else if (nGlc >= highGlcRange) {
                    fHighDataCnt = fHighDataCnt + 1f;
                }
                nTotalDataCnt = nTotalDataCnt + 1;

            } else if (diffDays <= 14 && TimeStat == 1) {

                if (nGlc < lowGlcRange) {
                    fLowDataCnt = fLowDataCnt + 1f;
                } else if (nGlc >= highGlcRange) {
                    fHighDataCnt = fHighDataCnt + 1f;
                }
                nTotalDataCnt = nTotalDataCnt + 1;

            } else if (diffDays <= 30 && TimeStat == 2) {

                if (nGlc < lowGlcRange) {
                    fLowDataCnt = fLowDataCnt + 1f;
                } else if (nGlc >= highGlcRange) {
                    fHighDataCnt = fHighDataCnt + 1f;
                }
                nTotalDataCnt = nTotalDataCnt + 1;
            }
        }

        // Normal is whatever is neither low nor high, so the three counts always add up to the
        // total.
        fNormalDataCnt = nTotalDataCnt - fLowDataCnt - fHighDataCnt;

        // With no reading in the window the total is 0, 0f/0 gives NaN, and the int cast below
        // turns NaN into 0, so all three labels show 0.
        float resultLow = (fLowDataCnt / nTotalDataCnt) * 100;
        float resultNormal = (fNormalDataCnt / nTotalDataCnt) * 100;
        float resultHigh = (fHighDataCnt / nTotalDataCnt) * 100;

        // Casting truncates, so the shown percentages can sum below 100: one each of low, normal
        // and high gives 33.33 each, shown as 33, 33 and 33.
        txtLowRate.setText(Integer.toString((int) resultLow));
        txtNormalRate.setText(Integer.toString((int) resultNormal));
        txtHighRate.setText(Integer.toString((int) resultHigh));

    }

    /**
     * Slides the result frame in from one parent width to the left over 3000 ms; setFillAfter
     * keeps it at its final place after the animation ends.
     */
    private void fillAnimation() {
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(3000);
        mAnimation.setFillAfter(true);
        frameLayout_frgHome_Result.startAnimation(mAnimation);
        frameLayout_frgHome_Result.setVisibility(View.VISIBLE);

    }

    /**
     * Builds a fresh list on each call, keeping only the glucose and datetime columns, in the same
     * newest-first order readDB uses; a new helper is opened and closed per call.
     */
    private void getRecordDate() {

        arrStat = new ArrayList<DBdataClassFixed>();

        glcHelper = new SmartDBHelper(getActivity());
        SQLiteDatabase glcDb = glcHelper.getReadableDatabase();
        Cursor cursor = glcDb.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ," +
                "advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);
        while (cursor.moveToNext()) {
            String glc = cursor.getString(2);
            long lcollectDateTime = cursor.getLong(5);
            // The glc column is read as text and parsed, so a non-numeric value throws
            // NumberFormatException here.
            arrStat.add(new DBdataClassFixed(Integer.parseInt(glc), lcollectDateTime));
        }
        cursor.close();
        glcHelper.close();

    }

    /**
     * Counts all readings, loads the one at row pos into the display fields, fills the header
     * views, and returns the count for initData's arrow logic. When pos is past the last row the
     * fields keep their earlier values.
     */
    public int readDB(int pos) {
        int totPage = 0;
        glcHelper = new SmartDBHelper(getActivity());
        SQLiteDatabase glcDb = glcHelper.getReadableDatabase();
        Cursor cursor = glcDb.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ," +
                "advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);
        totPage = cursor.getCount();

        // The cursor starts before the first row, at position -1, so moving pos + 1 rows lands on
        // row pos; for pos 0 that is the newest reading.
        if (cursor.move(pos + 1)) {
            String glc = cursor.getString(2);
            String event = cursor.getString(3);
            String commant = cursor.getString(4);
            long lcollectDateTime = cursor.getLong(5);
            String bloodctrstat = cursor.getString(6);
            sampleGlcData = Integer.parseInt(glc);
            lCurrentDateTime = lcollectDateTime;
            commantImage = event;
            commantImageTemp = event;
            commantString = commant;
            commantTemp = commant;
            bloodControlUnit = bloodctrstat;
        }

        cursor.close();
        glcHelper.close();

        SharedPreferences mPref = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        String userUnit = mPref.getString("userUnit", "mg/dL");
        textView_FrgHomeTop_Unit.setText(userUnit);
        // The lowest measurable value depends on the SIM country
        if (((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().equalsIgnoreCase("US")) {
            // These limits go into static fields of PHCommon, so every later reader of
            // nMinGlcMeasure and fMinGlcMeasure sees the value set by the latest readDB call.
            PHCommon.fMinGlcMeasure = 1.2f;
            PHCommon.nMinGlcMeasure = 20;
        } else {
            PHCommon.fMinGlcMeasure = 0.6f;
            PHCommon.nMinGlcMeasure = 10;
        }
        int lowGlcRange = mPref.getInt("LowGlcRange", 50);
        int highGlcRange = mPref.getInt("HighGlcRange", 250);

        String state = "";
        textView_FrgHomeTop_Result.setTextColor(getResources().getColor(R.color.white));
        textView_FrgHomeTop_Unit.setTextColor(getResources().getColor(R.color.white));

        int nGlc = sampleGlcData;
        // In mmol/L mode the stored value and both limits are divided by 18 before comparing, e.g.
        // 90 becomes 5.0 and the default limits 50 and 250 become about 2.78 and 13.89.
        if (userUnit.equals("mmol/L")) {

            float fGlc = (float) nGlc / 18;
            float fLow = (float) lowGlcRange / 18;
            float fHigh = (float) highGlcRange / 18;
            if (fGlc < fLow) {
                state = "low";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_low);
            } else if (fGlc < fHigh) {
                state = "normal";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_normal);
            } else {
                state = "high";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_high);
            }
            // Values beyond the measurable limits override the range result: above the maximum
            // shows HIGH, below the minimum shows LOW, each with the matching image; otherwise the
            // value prints with one decimal.
            if (fGlc > PHCommon.fMaxGlcMeasure) {
                state = "high";
                textView_FrgHomeTop_Result.setText("HIGH");
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_high);
            } else {
                if (fGlc < PHCommon.fMinGlcMeasure) {
                    state = "low";
                    textView_FrgHomeTop_Result.setText("LOW");
                    imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_low);
                } else {
                    textView_FrgHomeTop_Result.setText(String.format("%.1f", fGlc));
                }
            }
        } else {

            // mg/dL mode compares the stored integer directly; the low limit itself counts as
            // normal and the high limit as high, e.g. with 50 and 250 a reading of 250 is high.
            if (nGlc < lowGlcRange) {
                state = "low";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_low);
            } else if (nGlc < highGlcRange) {
                state = "normal";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_normal);
            } else {
                state = "high";
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_high);
            }
            if (nGlc > PHCommon.nMaxGlcMeasure) {
                state = "high";
                textView_FrgHomeTop_Result.setText("HIGH");
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_high);
            } else {
                if (nGlc < PHCommon.nMinGlcMeasure) {
                    state = "low";
                    textView_FrgHomeTop_Result.setText("LOW");
                    imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_low);
                } else {
                    textView_FrgHomeTop_Result.setText(String.format("%d", nGlc));
                }
            }
        }
        // Readings whose unit column is "control" keep the state found above but switch to the
        // test image for that state.
        if (bloodControlUnit.equals("control")) {
            if (state.equals("low")) {
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_low_test);
            } else if (state.equals("high")) {
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_high_test);
            } else {
                imageView_FrgHomeTop_Result.setImageResource(R.drawable.main_bg_normal_test);
            }
        }

        // The time uses a 12-hour clock and the date shows weekday, abbreviated month, day and
        // year, both taken from the shown reading's timestamp and formatted for the device's
        // locale.
        String currentTimeString = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        textView_FrgHomeTop_Time.setText(currentTimeString);

        String currentDateString = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        textView_FrgHomeTop_Date.setText(currentDateString);

        return (totPage);

    }

}
