/*
 * Shows one stored glucose reading from glcTable, picked by the "position" argument from rows
 * sorted newest first. readDB loads that row into fields, binds it to the views and returns the
 * table's row count. initData runs on every resume and on a matching MSG_HOME_TOP_REFRESH
 * broadcast; it calls readDB, then uses the count to hide the Prev or Next button at either end.
 * The buttons leave paging to the hosting DetailActivity. readDB also writes the minimum
 * measurable limits into shared PHCommon fields before its own display logic reads them back.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.CustomDetailBar;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;

public class DetailFragment extends Fragment {

    public static final String TAG = "DetailFragment";

    // Variable
    private View vFragment = null;

    // Layout
    private ImageView imgViewResult;
    private TextView txtViewResult;
    private TextView txtViewUnit;
    private TextView txtViewEvent;
    private TextView txtViewMemo;
    private ImageView imgViewEvent;
    private LinearLayout linearEvent;
    private LinearLayout linearMemo;
    private TextView txtViewTime;
    private TextView txtViewDate;

    private FrameLayout frameResult;

    private ImageButton btnPrev;
    private ImageButton btnNext;

    // Custom Bar
    private CustomDetailBar customBar;

    // DB Access Class
    private SmartDBHelper glcHelper;

    /**
     * Zero-based row index in the newest-first list, so 0 is the latest reading. Set once from the
     * "position" argument and matched against the position in each broadcast.
     */
    private int nPageIdx = 0;
    /**
     * Row count from the last readDB call, used only to decide button visibility.
     */
    private int nTotCnt = 0;

    /**
     * Raw glc value. readDB divides it by 18 for mmol/L display, so it is held in mg/dL. It keeps
     * its previous value when the requested row is missing.
     */
    private int sampleGlcData;
    private long lCurrentDateTime;
    /**
     * Compared with "control" to pick the test variants of the result backgrounds.
     */
    private String bloodControlUnit = "";
    private String commantString = "";
    /**
     * Event code from the commantimage column, mapped to an icon and label in readDB.
     */
    private String commantImage = "";
    private String commantImageTemp = "";
    private String commantTemp = "";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        vFragment = inflater.inflate(R.layout.fragment_detail, container, false);

        txtViewTime     = (TextView) vFragment.findViewById(R.id.textView_DetailFragment_Time);
        txtViewDate     = (TextView) vFragment.findViewById(R.id.textView_DetailFragment_Date);

        txtViewResult   = (TextView) vFragment.findViewById(R.id.textView_Detail_Result);
        imgViewResult   = (ImageView) vFragment.findViewById(R.id.imageView_Detail_Result);
        txtViewUnit     = (TextView) vFragment.findViewById(R.id.textView_Detail_Unit);

        linearEvent     = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Detail_Event);
        imgViewEvent    = (ImageView) vFragment.findViewById(R.id.imageView_Detail_Event);
        txtViewEvent    = (TextView) vFragment.findViewById(R.id.textView_Detail_Event);

        txtViewMemo     = (TextView) vFragment.findViewById(R.id.textView_Detail_Memo);
        linearMemo      = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Detail_Memo);

        frameResult     = (FrameLayout) vFragment.findViewById(R.id.frameLayout_DetailFragment_Result);
        customBar       = (CustomDetailBar) vFragment.findViewById(R.id.linearBar);

        btnPrev         = (ImageButton) vFragment.findViewById(R.id.imageButton_DetailFragment_Prev);
        btnNext         = (ImageButton) vFragment.findViewById(R.id.imageButton_DetailFragment_Next);

        // Both buttons share one listener that tells them apart by view id.
        btnPrev.setOnClickListener(onClickListener);
        btnNext.setOnClickListener(onClickListener);

        // getArguments() must hold "position"; a fragment created without arguments fails here.
        nPageIdx = getArguments().getInt("position");

        // Registered with the activity so broadcasts reach this page. onDestroy unregisters them,
        // and each receiver ignores positions other than nPageIdx.
        getActivity().registerReceiver(detailSelectedReceiver, new IntentFilter("MSG_HOME_TOP_SELECTED"));
        getActivity().registerReceiver(detailRefreshReceiver, new IntentFilter("MSG_HOME_TOP_REFRESH"));

        vFragment.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
            }
        });

        return vFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up rows added or changed while the page was paused.
        initData();
    }

    @Override
    public void onDestroy() {

        // Broadcast
        try {
            // Any exception from unregistering, such as the IllegalArgumentException for a
            // receiver that is not registered, is swallowed so super.onDestroy() still runs.
            if(detailSelectedReceiver != null) getActivity().unregisterReceiver(detailSelectedReceiver);
            if(detailRefreshReceiver != null) getActivity().unregisterReceiver(detailRefreshReceiver);
        } catch(Exception e) {}

        super.onDestroy();
    }

    // Initial Method.
    public void initData(){
        // The DB is read before the buttons are adjusted, because the bounds depend on the row
        // count. For example, with 5 rows, page 0 hides Prev and page 4 hides Next. Both are shown
        // first, so a reload after the count changed brings back a button hidden before.
        nTotCnt = readDB(nPageIdx);

        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        if (nTotCnt > 1){
            if (nPageIdx == 0) {
                btnPrev.setVisibility(View.INVISIBLE);
            }
            else if (nPageIdx >= nTotCnt - 1) {
                btnNext.setVisibility(View.INVISIBLE);
            }
        }
        else{
            // Zero or one row leaves nothing to page to, so both buttons are hidden.
            btnPrev.setVisibility(View.INVISIBLE);
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    private final BroadcastReceiver detailSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int idx =  intent.getExtras().getInt("position");
            if (idx == nPageIdx){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    private final BroadcastReceiver detailRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int idx =  intent.getExtras().getInt("position");
            // Only the page whose index matches the broadcast "position" reloads.
            if (idx == nPageIdx) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initData rewrites views, so it is run through the activity's UI thread.
                        initData();
                    }
                });
            }
        }
    };

    // ClickListener
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires this fragment to be hosted by DetailActivity, which owns page
            // switching.
            DetailActivity dActivity = (DetailActivity) getActivity();

            if (v.getId() == R.id.imageButton_DetailFragment_Prev) {
                dActivity.goPrevPage();
            }
            else if (v.getId() == R.id.imageButton_DetailFragment_Next) {
                dActivity.goNextPage();
            }
        }
    };

    // DB Access Method
    public int readDB(int pos) {

        // A new helper is opened on each call and closed below after the cursor, so nothing stays
        // open between reloads.
        glcHelper = new SmartDBHelper(getActivity());
        SQLiteDatabase db = glcHelper.getReadableDatabase();

        // Newest first, so position 0 is the most recent datetime. The column indexes used below
        // follow this select list, so reordering it shifts every c.getXxx index.
        String TableSql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
        Cursor c = db.rawQuery(TableSql, null);

        int size = c.getCount();

        // The cursor starts before the first row, so move(pos + 1) lands on row pos; for example,
        // pos 2 lands on the third newest. If pos is past the end, move returns false and the
        // fields keep their earlier values.
        if (c.move(pos + 1)) {


            String result      = c.getString(2); // Blood Sugar Data.
            String event       = c.getString(3); // Event
            String memo        = c.getString(4); // Memo
            long dateTime      = c.getLong(5); // Date Time
            String control     = c.getString(6); // Unit

            // Integer.parseInt throws NumberFormatException if the glc text is not a whole number.
            sampleGlcData = Integer.parseInt(result);
            lCurrentDateTime = dateTime;
            commantImage = event;
            commantImageTemp = event;
            commantString = memo;
            commantTemp = memo;
            bloodControlUnit =control;

        }

        c.close();
        glcHelper.close();


        // Binding
        SharedPreferences pref = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        // The display unit comes from preferences and defaults to mg/dL. Only the exact string
        // "mmol/L" switches on the conversion branches below.
        String UserSettingUnit = pref.getString("userUnit", "mg/dL");
        txtViewUnit.setText(UserSettingUnit);

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country sets the low display limit in the shared PHCommon fields, which any
        // other code reading PHCommon also sees. "US" in any letter case gives 20 or 1.2; every
        // other value gives 10 or 0.6.
        String countryCode = tm.getSimCountryIso();
        if (countryCode.equalsIgnoreCase("US")) { // US
            PHCommon.fMinGlcMeasure = 1.2F;
            PHCommon.nMinGlcMeasure = 20;
        } else {
            PHCommon.fMinGlcMeasure = 0.6F;
            PHCommon.nMinGlcMeasure = 10;
        }

        // Range limits are in mg/dL, defaulting to 50 and 250; the mmol/L branch divides them by
        // 18 as well.
        int nLowGlcRange = pref.getInt("LowGlcRange", 50);
        int nHighGlcRange = pref.getInt("HighGlcRange", 250);

        txtViewResult.setTextColor(getResources().getColor(R.color.white));
        txtViewUnit.setTextColor(getResources().getColor(R.color.white));

        // The bar gets the same unit as the text, so in mmol/L mode the reading is divided by 18
        // first; for example, 180 becomes 10.0.
        if (customBar != null) {
            customBar.setLowRange(nLowGlcRange);
            customBar.setMidRange(nHighGlcRange);
            customBar.setUniStr(UserSettingUnit);
            if (UserSettingUnit.equals("mmol/L")){
                float mmolglc = (float)sampleGlcData/18.0f;
                customBar.setGlucoseResult(mmolglc);
            }
            else {
                customBar.setGlucoseResult(sampleGlcData);
            }
        }

        // Two passes pick the display. First the user's low/high range picks the background. Then
        // the measurable limits can replace the number with HIGH or LOW and override that
        // background.
        int nGlc = sampleGlcData;
        if (UserSettingUnit.equals("mmol/L")) {
            float glcFloat = (float)nGlc / 18.0f;
            // Dividing the limits by 18 keeps the same boundaries as the mg/dL branch. With the
            // defaults, 120 mg/dL becomes 6.67 against 2.78 and 13.89, so it is normal.
            if (glcFloat < nLowGlcRange / 18.0f) {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_low);
                }
            } else if (glcFloat < nHighGlcRange / 18.0f) {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_normal);
                }
            } else {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_high);
                }
            }

            // Outside the measurable limits the text becomes HIGH or LOW instead of a number.
            // fMaxGlcMeasure comes from PHCommon and is not set in this class.
            if (glcFloat > PHCommon.fMaxGlcMeasure) {

                txtViewResult.setText("HIGH");

                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_high);
                }
            } else {
                if (glcFloat < PHCommon.fMinGlcMeasure) {

                    txtViewResult.setText("LOW");

                    if (bloodControlUnit.equals("control")) {
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    } else {
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                } else {

                    // One decimal place, formatted with the default locale; for example, 99 mg/dL
                    // shows as 5.5.
                    txtViewResult.setText(String.format("%.1f", glcFloat));
                }
            }
        } else {

            // The same bands in mg/dL. With the defaults, 49 is low, 50 to 249 is normal, and 250
            // and up is high.
            if (nGlc < nLowGlcRange) {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_low);
                }
            } else if (nGlc < nHighGlcRange) {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_normal);
                }
            } else {
                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_high);
                }
            }

            if (nGlc > PHCommon.nMaxGlcMeasure) {

                txtViewResult.setText("HIGH");

                if (bloodControlUnit.equals("control")) {
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                } else {
                    imgViewResult.setImageResource(R.drawable.main_bg_high);
                }
            } else {
                // Below nMinGlcMeasure, set above from the SIM country, the value shows as LOW.
                // For example, 15 shows LOW in the US (limit 20) but shows 15 elsewhere (limit
                // 10), with the low background either way.
                if (nGlc < PHCommon.nMinGlcMeasure) {

                    txtViewResult.setText("LOW");

                    if (bloodControlUnit.equals("control")) {
                        imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                    } else {
                        imgViewResult.setImageResource(R.drawable.main_bg_low);
                    }
                } else {

                    txtViewResult.setText(String.format("%d", nGlc));
                }
            }
        }

        // The stored datetime is passed as epoch milliseconds, which DateUtils.formatDateTime
        // expects.
        String strTime = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        txtViewTime.setText(strTime);

        String strDate = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        txtViewDate.setText(strDate);


        // Visibility and the default text color are reset on every bind, because a previous bind
        // may have applied the grey No Event style.
        imgViewEvent.setVisibility(View.VISIBLE);
        linearEvent.setVisibility(View.VISIBLE);
        txtViewEvent.setTextColor(getResources().getColor(R.color.detail_text));

        // Event codes match exactly and case-sensitively; any value not listed falls to No Event.
        if(commantImage.equals("PREMEAL")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_premeal_big);
            txtViewEvent.setText(getString(R.string.PremealText));

        }else if(commantImage.equals("POSTMEAL")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_postmeal_big);
            txtViewEvent.setText(getString(R.string.PostmealText));

        }else if(commantImage.equals("EXERCISE")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_exercise_big);
            txtViewEvent.setText(getString(R.string.ExerciseText));

        }else if(commantImage.equals("MEDICINE")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_medication_big);
            txtViewEvent.setText(getString(R.string.MedicineText));

        }else if(commantImage.equals("STRESS")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_stress_big);
            txtViewEvent.setText(getString(R.string.StressText));

        } else if(commantImage.equals("CONTROL")) {

            imgViewEvent.setImageResource(R.drawable.main_ic_evt_test_big);
            txtViewEvent.setText(getString(R.string.CONTROLTEST));
        } else {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_ex_big);
            txtViewEvent.setText("No Event");
            txtViewEvent.setTextColor(Color.parseColor("#bbc0c6"));
        }

        // A non-empty memo is shown in normal style; otherwise a grey "Memo" placeholder with a
        // dotted border is shown.
        if(commantString.length() > 0) {
            txtViewMemo.setText(commantString);
            txtViewMemo.setTextColor(getResources().getColor(R.color.detail_memo_text));
            linearMemo.setBackgroundResource(R.drawable.rect_corner_gray);
        }else{
            txtViewMemo.setText("Memo");
            txtViewMemo.setTextColor(Color.parseColor("#bbc0c6"));
            linearMemo.setBackgroundResource(R.drawable.rect_corner_dot_gray);
        }



        // Returns the table's total row count, not whether row pos was found; initData uses it for
        // the paging bounds.
        return  size;
    }
}
