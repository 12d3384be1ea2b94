/*
 * Lets the user choose a low and a high glucose bound on a range slider, and shows fixed reference
 * ranges in the stored glucose unit. onCreate reads LowGlcRange and HighGlcRange from the
 * GMATESMART preferences into a RangeSeekBar spanning 0 to PHCommon.nMaxGlcMeasure. onPause writes
 * the slider's current bounds back under the same keys. The slider is created in code and appended
 * to the DPLayout container, not declared in the layout.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.msp.RangeSeekBar;

public class Setting_MeasureDisplay extends BaseActivity {
    Typeface robo_condensed,robo_light,robo_regular,robo_italic;
    /**
     * The slider is created in onCreate and read in onPause, so onPause depends on onCreate having
     * run first.
     */
    RangeSeekBar<Integer> seekBar;
    private TextView txtNonFasting, txtNonAfter, txtPreFasting, txtPreAfter, txtDiaFasting, txtDiaAfter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__measure_display);

        // The back button pops this activity, and the chosen range is still saved because leaving
        // triggers onPause.
        Button button_Toolbar_Back = (Button) findViewById(R.id.button_Toolbar_Back);
        button_Toolbar_Back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        display.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART",
                Activity.MODE_PRIVATE);
        // Example: on first run neither key exists, so the slider starts at 50 and 250.
        int lower = sharedPreferences.getInt("LowGlcRange", 50);
        int top = sharedPreferences.getInt("HighGlcRange", 250);

        seekBar = new RangeSeekBar<Integer>(0, PHCommon.nMaxGlcMeasure, getBaseContext());

        seekBar.setSelectedMinValue(lower);
        seekBar.setSelectedMaxValue(top);

        // The listener only logs. The chosen bounds are saved on pause, not here.
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                Log.i("My Tag", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
            }
        });

        ViewGroup layout = ((ViewGroup) findViewById(R.id.DPLayout));
        layout.addView(seekBar);

        // These six reference labels get fixed text below, and that text does not follow the
        // slider's bounds.
        txtNonFasting = (TextView) findViewById(R.id.TextView_Non_Fasting);
        txtNonAfter = (TextView) findViewById(R.id.TextView_Non_After);
        txtPreFasting = (TextView) findViewById(R.id.TextView_Pre_Fasting);
        txtPreAfter = (TextView) findViewById(R.id.TextView_Pre_After);
        txtDiaFasting = (TextView) findViewById(R.id.TextView_Dia_Fasting);
        txtDiaAfter = (TextView) findViewById(R.id.TextView_Dia_After);

        String glucoseUnit = sharedPreferences.getString("userUnit", "mg/dL");
        // Only the exact string mg/dL takes this branch. Any other stored unit, including a
        // different spelling, shows the mmol/L texts.
        if(glucoseUnit.equals("mg/dL") )
        {
            // mg/dL인 경우
            txtNonFasting.setText("70-100 mg/dL");
            txtNonAfter.setText("<140 mg/dL");
            txtPreFasting.setText("100-125 mg/dL");
            txtPreAfter.setText("140-199 mg/dL");
            txtDiaFasting.setText(">126 mg/dL");
            txtDiaAfter.setText(">200 mg/dL");
        }
        else
        {
            // mmol/L인 경우
            txtNonFasting.setText("3.9-5.6 mmol/L");
            txtNonAfter.setText("<7.8 mmol/L");
            txtPreFasting.setText("5.6-6.9 mmol/L");
            txtPreAfter.setText("7.8-11.0 mmol/L");
            txtDiaFasting.setText(">7.0 mmol/L");
            txtDiaAfter.setText(">11.1 mmol/L");
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up navigation returns to the existing Setting screen, and leaving still runs
                // onPause, which stores the range.
                Intent intentSetting = new Intent(Setting_MeasureDisplay.this, Setting.class);
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intentSetting);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);

                return true;
        }

        return false;
    }

    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART",
                Activity.MODE_PRIVATE);
        // The slider is read on every pause, so a change is kept whichever way the user leaves:
        // the back button, Up or switching apps.
        int lower = seekBar.getSelectedMinValue();
        int top = seekBar.getSelectedMaxValue();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("LowGlcRange", lower);
        editor.putInt("HighGlcRange", top);
        // commit writes synchronously before onPause returns, so the next screen that reads these
        // keys sees the new bounds.
        editor.commit();
    }
}
