/*
 * Shows one stored glucose reading on an editable detail page and writes edits back to the same
 * database row. onCreateView binds the views and event buttons, reads the page index from the
 * arguments and registers two broadcast receivers on the host activity. Each onResume runs readDB,
 * which loads the row at that index (newest first) into fields and then renders the result, range
 * colours, date, time, event and memo. The event buttons change the event tag in memory only. A
 * matching broadcast calls updateDB, which persists the tag, the memo and the shown date and time,
 * so readDB must have loaded a row first.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.CustomDetailBar;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;

public class DetailEditFragment extends Fragment {

    public static final String TAG = "DetailEditFragment";
    private View vFragment = null;
    private TextView txtViewTime, txtViewDate, txtViewResult, txtViewUnit;
    private ImageView imgViewResult, imgViewEvent;
    private EditText txtViewMemo;
    private FrameLayout frameResult;
    /**
     * nPageIdx is the zero-based offset of this page's row in the list sorted by datetime
     * descending. nTotCnt receives the total row count that readDB returns.
     */
    private int nPageIdx = 0, nTotCnt = 0, position = 0;
    private CustomDetailBar customBar;
    /**
     * The row's datetime value; updateDB uses it as the key in its WHERE clause.
     */
    private long lCurrentDateTime;
    /**
     * Glucose value parsed from the glc column and kept in mg/dL; every mmol/L display divides it
     * by 18.
     */
    private int sampleGlcData;
    private LinearLayout linearMemo, linearPremeal, linearPostmeal, linearExercise, linearMedication, linearStress, linearEditEvent;
    private RelativeLayout relativeEvent;
    private ImageButton btnEventDel;
    private SmartDBHelper glcHelper;
    private TextView txtViewEvent;
    final public static String DATETIME = "dateTime";
    final public static String TIME = "time";
    final public static String DATE = "date";
    final public static String GLC = "glc";
    final public static String COMMANTIMAGE = "commantImage";
    final public static String COMMANT = "commant";
    final public static String UNIT = "unit";
    final public static String FWVER = "fwver";
    final public static String SERIALNUM = "serialNum";
    final public static String ADVALUE = "advalue";
    final public static String TEMPVALUE = "tempvalue";
    final public static String TABLE_NAME = "GLCTABLE";
    /**
     * The row's unit column. The value "control" selects the *_test backgrounds and hides the
     * event delete button and the event edit panel.
     */
    private String bloodControlUnit = "";
    /**
     * commantImage holds the event tag (PREMEAL, POSTMEAL, EXERCISE, MEDICINE, STRESS or CONTROL)
     * that updateDB saves. commantString is the memo as loaded; updateDB saves the EditText's
     * text, not this field.
     */
    private String commantString = "", commantImage = "", commantImageTemp = "", commantTemp = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        vFragment = inflater.inflate(R.layout.fragment_detail_edit, container, false);

        txtViewTime = (TextView) vFragment.findViewById(R.id.textView_FrgDetailEdit_Time);
        txtViewDate = (TextView) vFragment.findViewById(R.id.textView_FrgDetailEdit_Date);
        txtViewResult = (TextView) vFragment.findViewById(R.id.textView_FrgDetailEdit_Result);
        imgViewResult = (ImageView) vFragment.findViewById(R.id.imageView_FrgDetailEdit_Result);
        txtViewUnit = (TextView) vFragment.findViewById(R.id.textView_FrgDetailEdit_Unit);
        relativeEvent = (RelativeLayout) vFragment.findViewById(R.id.relativeLayout_FrgDetailEdit_Event);
        imgViewEvent = (ImageView) vFragment.findViewById(R.id.imageView_FrgDetailEdit_Event);
        txtViewEvent = (TextView) vFragment.findViewById(R.id.textView_FrgDetailEdit_Event);
        txtViewMemo = (EditText) vFragment.findViewById(R.id.textView_FrgDetailEdit_Memo);
        linearMemo = (LinearLayout) vFragment.findViewById(R.id.linearLayout_FrgDetailEdit_Memo);
        frameResult = (FrameLayout) vFragment.findViewById(R.id.frameLayout_FrgDetailEdit_Result);
        linearEditEvent = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Edit_Event);
        linearPremeal = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Premeal);
        linearPostmeal = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Postmeal);
        linearExercise = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Exercise);
        linearMedication = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Medication);
        linearStress = (LinearLayout) vFragment.findViewById(R.id.linearLayout_Stress);
        customBar = (CustomDetailBar) vFragment.findViewById(R.id.linearBar);
        btnEventDel = (ImageButton) vFragment.findViewById(R.id.imageBtn_Event_Delete);

        btnEventDel.setOnClickListener(onClickEventDelete);
        linearPremeal.setOnClickListener(onClickEventListener);
        linearPostmeal.setOnClickListener(onClickEventListener);
        linearExercise.setOnClickListener(onClickEventListener);
        linearMedication.setOnClickListener(onClickEventListener);
        linearStress.setOnClickListener(onClickEventListener);

        // The fragment must be created with a "position" argument; getArguments() returns null
        // otherwise and this call throws.
        nPageIdx = getArguments().getInt("position");

        Log.e("MyTAg", "get positoin fragmemt n" + nPageIdx);

        // Both receivers are registered on the activity here and unregistered in onDestroy; each
        // one acts only when the broadcast's "position" equals this page's index.
        getActivity().registerReceiver(detailSelectedReceiver, new IntentFilter("MSG_HOME_TOP_SELECTED"));
        getActivity().registerReceiver(detailUpdateReceiver, new IntentFilter("updateDoneFragment"));

        return vFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume restores commantImage from the database, so an event picked
        // but not yet saved is dropped on resume.
        initData();
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering throws if a receiver is not registered; the catch below absorbs that
            // so super.onDestroy() still runs.
            if (detailSelectedReceiver != null) getActivity().unregisterReceiver(detailSelectedReceiver);
            if (detailUpdateReceiver != null) getActivity().unregisterReceiver(detailUpdateReceiver);
        } catch (Exception e) {
            // receivers may already be unregistered
        }
        super.onDestroy();


    }

    public void initData() {
        nTotCnt = readDB(nPageIdx);
    }

    /**
     * Opens a new helper, reads every row sorted newest first, keeps only the row at the given
     * offset in fields, and then draws the whole screen from them. Returns the total row count
     * even when the offset is past the end.
     */
    public int readDB(int position) {

        Log.e("MyTAg", "what position :::" + position);

        glcHelper = new SmartDBHelper(getActivity());

        SQLiteDatabase db = glcHelper.getReadableDatabase();
        String sql;

        sql = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum"
                + " FROM glcTable order by datetime desc";

        Cursor cur = db.rawQuery(sql, null);

        int n = cur.getCount();

        // A fresh cursor sits at index -1 and move() is relative, so move(position + 1) lands on
        // row index position: offset 0 moves by 1 to the newest row. If the offset is out of
        // range, move returns false and the fields keep their previous values.
        if (cur.move(position + 1)) {

            String strGlcData = cur.getString(2);
            String strCommantImage = cur.getString(3);
            String strCommant = cur.getString(4);
            long dtDateTime = cur.getLong(5);
            String unit = cur.getString(6);

            // The glc column is stored as text; a non-numeric value throws NumberFormatException
            // here.
            sampleGlcData = Integer.parseInt(strGlcData);
            lCurrentDateTime = dtDateTime;
            commantImage = strCommantImage;
            commantImageTemp = strCommantImage;
            commantString = strCommant;
            commantTemp = strCommant;
            bloodControlUnit = unit;
        }

        cur.close();
        glcHelper.close();

        /**
         * 해당 DB의 glcData를 읽어온 후 상세화면에 설정
         */
        SharedPreferences pref = getActivity().getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        // The display unit comes from the "userUnit" preference (default mg/dL), not from the
        // row's own unit column.
        String sUnit = pref.getString("userUnit", "mg/dL");

        txtViewUnit.setText(sUnit);

        int nLowGlcRange;

        /* SIM 국가 코드에 따라 min 값을 변경한다. */
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country of US raises the lowest displayable value to 20 mg/dL (1.2 mmol/L); any
        // other country uses 10 (0.6). These are static PHCommon fields, so the new values remain
        // after this method returns.
        String simCode = telephonyManager.getSimCountryIso();

        if (simCode.equalsIgnoreCase("US")) {
            PHCommon.fMinGlcMeasure = 1.2f;
            PHCommon.nMinGlcMeasure = 20;
        } else {
            PHCommon.fMinGlcMeasure = 0.6f;
            PHCommon.nMinGlcMeasure = 10;
        }

        // The range limits are stored in mg/dL, defaulting to 50 and 250; the mmol/L branch below
        // divides them by 18 as well, so both sides of each comparison use the same unit.
        nLowGlcRange = pref.getInt("LowGlcRange", 50);
        int nHighGlcRange = pref.getInt("HighGlcRange", 250);
        if (customBar != null) {
            customBar.setLowRange(nLowGlcRange);
            customBar.setMidRange(nHighGlcRange);

            customBar.setUniStr(sUnit);

            // The bar receives the result in the display unit, for example 126 mg/dL becomes 126 /
            // 18 = 7.0 mmol/L.
            if (sUnit.equals("mmol/L")) {// mmol/L
                float mmolValue = (float) sampleGlcData / 18;
                customBar.setGlucoseResult(mmolValue);
            } else {// mg/dL
                customBar.setGlucoseResult((float) sampleGlcData);
            }
        }

        txtViewResult.setTextColor(getResources().getColor(R.color.white));
        txtViewUnit.setTextColor(getResources().getColor(R.color.white));

        int nCurrentGlcData = sampleGlcData;

        // Two passes follow. The first picks the background by range: below low, below high,
        // otherwise high. The second replaces the text with HIGH or LOW and resets the background
        // when the value is outside the displayable limits. Example in mg/dL: a value of 15 shows
        // "15" on the low background outside the US, but "LOW" in the US because 15 < 20.
        if (sUnit.equals("mmol/L")) {// mmol/L
            float mmolValue = (float) nCurrentGlcData / 18;

            if (mmolValue < (float) nLowGlcRange / 18) {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_low);
            } else if (mmolValue < (float) nHighGlcRange / 18) {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_normal);
            } else {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_high);
            }

            if (mmolValue > PHCommon.fMaxGlcMeasure) {
                txtViewResult.setText("HIGH");
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_high);
            } else if (mmolValue < PHCommon.fMinGlcMeasure) {
                txtViewResult.setText("LOW");
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_low);
            } else {
                // One decimal place in the default locale: 100 / 18 = 5.555… is shown as "5.6".
                txtViewResult.setText(String.format("%.1f", mmolValue));
            }

        } else {// mg/dl

            if (nCurrentGlcData < nLowGlcRange) {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_low);
            } else if (nCurrentGlcData < nHighGlcRange) {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_normal_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_normal);
            } else {
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_high);
            }

            if (nCurrentGlcData > PHCommon.nMaxGlcMeasure) {
                txtViewResult.setText("HIGH");
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_high_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_high);
            } else if (nCurrentGlcData < PHCommon.nMinGlcMeasure) {
                txtViewResult.setText("LOW");
                if (bloodControlUnit.equals("control"))
                    imgViewResult.setImageResource(R.drawable.main_bg_low_test);
                else imgViewResult.setImageResource(R.drawable.main_bg_low);
            } else {
                txtViewResult.setText(String.format("%d", nCurrentGlcData));
            }
        }

        // These locale-formatted strings are also what updateDB writes into the date and time
        // columns, so the stored text follows the device's format at save time.
        String s = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
        txtViewTime.setText(s);
        s = DateUtils.formatDateTime(getActivity(), lCurrentDateTime, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        txtViewDate.setText(s);

        imgViewEvent.setVisibility(View.VISIBLE);
        relativeEvent.setVisibility(View.VISIBLE);

        // A control row cannot have its event removed or changed: the delete button is hidden here
        // and the edit panel further down.
        if (bloodControlUnit.equals("control")) {
            btnEventDel.setVisibility(View.INVISIBLE);
        } else {
            btnEventDel.setVisibility(View.VISIBLE);
        }

        // Maps the stored tag to an icon and label; any other tag hides the event row. CONTROL is
        // displayed here but cannot be chosen from the edit buttons.
        if (commantImage.equals("PREMEAL")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_premeal);
            txtViewEvent.setText(getString(R.string.PremealText));
        } else if (commantImage.equals("POSTMEAL")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_postmeal);
            txtViewEvent.setText(getString(R.string.PostmealText));
        } else if (commantImage.equals("EXERCISE")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_exercise);
            txtViewEvent.setText(getString(R.string.ExerciseText));
        } else if (commantImage.equals("MEDICINE")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_medication);
            txtViewEvent.setText(getString(R.string.MedicineText));
        } else if (commantImage.equals("STRESS")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_stress);
            txtViewEvent.setText(getString(R.string.StressText));
        } else if (commantImage.equals("CONTROL")) {
            imgViewEvent.setImageResource(R.drawable.main_ic_evt_test);
            txtViewEvent.setText(getString(R.string.CONTROLTEST));
        } else {
            relativeEvent.setVisibility(View.INVISIBLE);
        }

        // An empty memo leaves the EditText's current text in place rather than clearing it.
        if (commantString.length() > 0) txtViewMemo.setText(commantString);

        if (bloodControlUnit.equals("control")) linearEditEvent.setVisibility(View.INVISIBLE);
        else linearEditEvent.setVisibility(View.VISIBLE);
        return n;
    }

    /**
     * On a matching position, saves the current edits to the database and stays on the page.
     */
    private final BroadcastReceiver detailSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();

            if (args.getInt("position") == nPageIdx) {
                updateDB();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    };

    /**
     * On a matching position, saves the edits and then returns to DetailActivity.
     */
    private final BroadcastReceiver detailUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();

            if (args.getInt("position") == nPageIdx) {
                saveResult();
            }
        }
    };

    /**
     * The save must run before the activity switch so that DetailActivity reads the updated row.
     * SINGLE_TOP with CLEAR_TOP brings an existing DetailActivity instance forward, removes the
     * activities above it and passes this page's position.
     */
    private void saveResult() {
        updateDB();

        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("position", nPageIdx);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    /**
     * Writes the date and time text, the unchanged glc value, the event tag, the EditText memo,
     * the datetime and the unit into the row keyed by lCurrentDateTime. The advalue, tempvalue,
     * fwver and serialnum columns are not in the values, so they keep their stored contents.
     */
    public void updateDB() {

        ContentValues values;

        glcHelper = new SmartDBHelper(getActivity());
        SQLiteDatabase db = glcHelper.getWritableDatabase();

        values = new ContentValues();

        values.put(DATE, txtViewDate.getText().toString());
        values.put(TIME, txtViewTime.getText().toString());
        // The glc value is written back as text, matching how readDB parses it.
        values.put(GLC, String.format("%d", sampleGlcData));
        values.put(COMMANTIMAGE, commantImage);
        values.put(COMMANT, txtViewMemo.getText().toString());
        values.put(DATETIME, lCurrentDateTime);
        values.put(UNIT, bloodControlUnit);

        // The key is a plain long joined into the clause, so no selection args are needed. Every
        // row that shares this datetime is updated.
        db.update("glcTable", values, DATETIME + "=" + Long.toString(lCurrentDateTime), null);

        glcHelper.close();

    }

    /**
     * Clears the event only in memory; an empty tag is stored when updateDB next runs, and readDB
     * then hides the event row.
     */
    private View.OnClickListener onClickEventDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            relativeEvent.setVisibility(View.INVISIBLE);
            commantImage = "";
            txtViewEvent.setText("");
        }
    };

    /**
     * Selects one of five event tags and shows its icon and label; nothing is saved until updateDB
     * runs.
     */
    private View.OnClickListener onClickEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            relativeEvent.setVisibility(View.VISIBLE);
            switch (v.getId()) {
                case R.id.linearLayout_Premeal:
                    commantImage = "PREMEAL";
                    imgViewEvent.setImageResource(R.drawable.main_ic_evt_premeal);
                    txtViewEvent.setText(getString(R.string.PremealText));
                    break;
                case R.id.linearLayout_Postmeal:
                    commantImage = "POSTMEAL";
                    imgViewEvent.setImageResource(R.drawable.main_ic_evt_postmeal);
                    txtViewEvent.setText(getString(R.string.PostmealText));
                    break;
                case R.id.linearLayout_Exercise:
                    commantImage = "EXERCISE";
                    imgViewEvent.setImageResource(R.drawable.main_ic_evt_exercise);
                    txtViewEvent.setText(getString(R.string.ExerciseText));
                    break;
                case R.id.linearLayout_Medication:
                    commantImage = "MEDICINE";
                    imgViewEvent.setImageResource(R.drawable.main_ic_evt_medication);
                    txtViewEvent.setText(getString(R.string.MedicineText));
                    break;
                case R.id.linearLayout_Stress:
                    commantImage = "STRESS";
                    imgViewEvent.setImageResource(R.drawable.main_ic_evt_stress);
                    txtViewEvent.setText(getString(R.string.StressText));
                    break;
            }
        }
    };
}
