/*
 * Lets the user choose between the mg/dL and mmol/L units and stores the choice under "userUnit"
 * in the "GMATESMART" preferences. onCreate binds the views, reads "isAuto" to decide whether the
 * automatic-set row is shown, and installs the radio listeners. It then restores the checkbox from
 * the saved "autoUnitSet" flag and calls refreshUnitSelec, which shows one or both unit rows
 * depending on the device country. The radio listeners and clickAutoSet write "userUnit" as soon
 * as the user acts, while onPause writes "autoUnitSet". Both the toolbar home item and the back
 * key return to Setting.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;

public class Setting_Unit extends BaseActivity {
    /**
     * Set only once in initAutoSetView from "isAuto". A checked box counts as automatic, in
     * clickAutoSet and in onPause, only while this is true.
     */
    private boolean bUseAutSet = false;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    @BindView(R.id.radioButton1) RadioButton mgdlRadioBtn;
    @BindView(R.id.radioButton2) RadioButton mmolRadioBtn;
    @BindView(R.id.textView1) TextView autoSetTitle;
    @BindView(R.id.checkBox_AutomaticSet) CheckBox checkBox_AutomaticSet;

    @BindView(R.id.linearLayout_ActSettingUnit_AutoSet) LinearLayout linearLayout_ActSettingUnit_AutoSet;
    @BindView(R.id.AutoUnitLayout) LinearLayout autoUnitLayout;
    @BindView(R.id.linearLayout_ActSettingUnit_mgdl) LinearLayout linearLayout_ActSettingUnit_mgdl;
    @BindView(R.id.linearLayout_ActSettingUnit_mmoll) LinearLayout linearLayout_ActSettingUnit_mmoll;

    @OnClick(R.id.checkBox_AutomaticSet) void clickAutoSet() {
        // Each click overwrites "userUnit" with the "UnitSet" value, or "mg/dL" if that key is
        // absent. Any value other than exactly "mg/dL" is handled as mmol/L below.
        String userUnit = pref.getString("UnitSet", "mg/dL");
        editor.putString("userUnit", userUnit);
        editor.commit();

        // A checked box with "isAuto" off still takes the manual branch. The radios stay visible
        // and are set to the copied unit.
        if (checkBox_AutomaticSet.isChecked() && bUseAutSet) {
            autoUnitLayout.setVisibility(View.GONE);

            if (userUnit.equals("mg/dL")) {
                autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
            } else {
                autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
            }

        } else {
            autoUnitLayout.setVisibility(View.VISIBLE);
            if (userUnit.equals("mg/dL")) {
                autoSetTitle.setText(getString(R.string.AutomaticSet));
                // These setChecked calls fire the listeners from initUnitRadioButton, which commit
                // the same unit again.
                mgdlRadioBtn.setChecked(true);
                mmolRadioBtn.setChecked(false);
            } else {
                autoSetTitle.setText(getString(R.string.AutomaticSet));
                mgdlRadioBtn.setChecked(false);
                mmolRadioBtn.setChecked(true);
            }
        }
        // Re-reads the "userUnit" committed above and applies the country rule to the unit rows.
        refreshUnitSelec();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__unit);
        // Must come before any bound field is used. Every method below relies on the views being
        // filled in.
        ButterKnife.bind(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        editor = pref.edit();
        initAutoSetView();
        setAutoSetTypeFace();
        // The listeners are installed before initAutoUnitLayout and refreshUnitSelec, so the radio
        // changes those calls make also pass through the listeners.
        initUnitRadioButton();
        initAutoUnitLayout();
        refreshUnitSelec();
    }

    /**
     * A stored true hides the manual choices and checks the box. If the key is absent, the choices
     * stay visible with the box cleared, as for a stored false.
     */
    private void initAutoUnitLayout(){
        String userUnit = pref.getString("userUnit", "mg/dL");
        if( pref.contains("autoUnitSet") ){
            // The default of true is never used, because the key was checked for just above.
            if(pref.getBoolean("autoUnitSet", true)){
                autoUnitLayout.setVisibility(View.GONE);
                initManualUnit(userUnit);
            }else{
                autoUnitLayout.setVisibility(View.VISIBLE);
                initAutoUnit(userUnit);
            }
        }else{
            autoUnitLayout.setVisibility(View.VISIBLE);
            initAutoUnit(userUnit);
        }
    }

    /**
     * Android does not link these buttons as a group here, so each listener clears the other
     * button and commits its own unit. Unchecking writes nothing. For example, checking mmol
     * clears mg (whose listener gets false and does nothing) and stores "mmol/L".
     */
    private void initUnitRadioButton() {
        mgdlRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mmolRadioBtn.setChecked(false);
                    editor.putString("userUnit", "mg/dL");
                    editor.commit();
                }
            }
        });

        mmolRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mgdlRadioBtn.setChecked(false);
                    editor.putString("userUnit", "mmol/L");
                    editor.commit();
                }
            }
        });
    }

    private void setAutoSetTypeFace() {
        // createFromAsset throws a RuntimeException if the font asset cannot be loaded, which
        // would stop onCreate.
        Typeface autoSetTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        autoSetTitle.setTypeface(autoSetTypeface);

    }

    private void initAutoSetView() {
        // Defaults to false, so the automatic-set row stays hidden unless "isAuto" is stored as
        // true.
        bUseAutSet = pref.getBoolean("isAuto", false);
        if (bUseAutSet == true) {
            linearLayout_ActSettingUnit_AutoSet.setVisibility(View.VISIBLE);
        } else {
            linearLayout_ActSettingUnit_AutoSet.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.button_Toolbar_Back) void clickBack() {  onBackPressed(); }

    /**
     * Shows the manual choices: a generic title, radios matching the unit, and the box cleared.
     */
    private void initAutoUnit(String unit){
        if (unit.equals("mg/dL")) {
            autoSetTitle.setText(getString(R.string.AutomaticSet));
            mgdlRadioBtn.setChecked(true);
            mmolRadioBtn.setChecked(false);
        } else {
            autoSetTitle.setText(getString(R.string.AutomaticSet));
            mgdlRadioBtn.setChecked(false);
            mmolRadioBtn.setChecked(true);
        }
        checkBox_AutomaticSet.setChecked(false);

    }

    /**
     * Shows the automatic state: a title naming the unit and the box checked. The radios are left
     * as they are.
     */
    private void initManualUnit(String unit){
        if (unit.equals("mg/dL")) {
            autoSetTitle.setText(getString(R.string.AutomaticSetMGDL));
        } else {
            autoSetTitle.setText(getString(R.string.AutomaticSetMMOL));
        }
        checkBox_AutomaticSet.setChecked(true);
    }

    /**
     * When both units are allowed, both rows are visible and the radios mirror "userUnit".
     * Otherwise only the row for the stored unit is visible. For example, a device in "DE" with
     * "mmol/L" hides the mg row and checks mmol.
     */
    private void refreshUnitSelec() {
        String userUnit;
        SharedPreferences prf = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        userUnit = prf.getString("userUnit", "mg/dL");

        if (isUsingBothUnit()) {
            linearLayout_ActSettingUnit_mgdl.setVisibility(View.VISIBLE);
            linearLayout_ActSettingUnit_mmoll.setVisibility(View.VISIBLE);
            if (userUnit.equals("mg/dL")) {
                mgdlRadioBtn.setChecked(true);
                mmolRadioBtn.setChecked(false);
            } else {
                mgdlRadioBtn.setChecked(false);
                mmolRadioBtn.setChecked(true);
            }
        } else {
            if (userUnit.equals("mg/dL")) {
                mgdlRadioBtn.setChecked(true);
                linearLayout_ActSettingUnit_mgdl.setVisibility(View.VISIBLE);
                linearLayout_ActSettingUnit_mmoll.setVisibility(View.GONE);
            } else{
                // The mmol listener clears the mg button. This branch therefore does not need to
                // uncheck it.
                mmolRadioBtn.setChecked(true);
                linearLayout_ActSettingUnit_mgdl.setVisibility(View.GONE);
                linearLayout_ActSettingUnit_mmoll.setVisibility(View.VISIBLE);
            }
        }
    }

    // Countries in this list show only their own unit
    private boolean isUsingBothUnit() {
        String[] blackList = new String[]{"GB", "SG", "AU", "MY", "DE"};

        String countryCode = PHCommon.checkCountryCode();
        // Compares the codes case-insensitively, so "gb" also matches. A null country code matches
        // nothing, so the method returns true.
        for(int i=0; i<blackList.length; i++) {
            if(blackList[i].equalsIgnoreCase(countryCode)){
                return false;
            }
        }
        return true;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing Setting instance in the task and removes
     * the activities above it, this one included. Any other item is left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE).edit();
        // "autoUnitSet" becomes true only when the box is checked and "isAuto" was on.
        // initAutoUnitLayout reads this flag the next time the screen opens.
        if (checkBox_AutomaticSet.isChecked() && bUseAutSet) {
            editor.putBoolean("autoUnitSet",true);
        }else{
            editor.putBoolean("autoUnitSet",false);
        }
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they only log and do not change the volume. Back does the
        // same as the toolbar home item, not onBackPressed as clickBack does.
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
                return true;
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return  true;
        }
        return false;
    }
}
