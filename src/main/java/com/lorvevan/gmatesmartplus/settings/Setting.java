/*
 * A hub screen that sends each row click to its settings screen and shows the user name, unit and
 * phone number that those screens store. On each onResume it rereads these values from the shared
 * preferences. It saves the e-mail field on editor action, on pause, before opening any row and
 * before going Home. The up button and the back key both lead through goHome, so this screen is
 * always left toward an existing HomeActivity.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;

/**
 * The settings hub, opened from Home's settings icon. Each row opens one settings screen, which
 * comes back here (CLEAR_TOP|SINGLE_TOP). The voice guidance ("tts_onoff", on by default) and the
 * e-mail recipient of the exports ("emailAddress") are set here, in the "GMATESMART" preferences.
 */
public class Setting extends BaseActivity {

    /**
     * Holds the same preferences that onResume reads the user name, unit and phone number from.
     */
    private SharedPreferences pref;
    private CheckBox checkBox_Setting_Voice;
    private EditText editText_Setting_Email;

    /**
     * One listener serves all nine rows; the clicked view's id picks the screen.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Class<?> screen;
            switch (v.getId()) {
                case R.id.linearLayout_Setting_UserInfo:            screen = Setting_UserInfomation.class; break;
                case R.id.linearLayout_Setting_Unit:                screen = Setting_Unit.class; break;
                case R.id.linearLayout_Setting_MeasureDisplay:      screen = Setting_MeasureDisplay.class; break;
                case R.id.linearLayout_Setting_MessageNum:          screen = Setting_MessageNum.class; break;
                case R.id.linearLayout_Setting_ManageSupplies:      screen = Setting_ManageSupplies.class; break;
                case R.id.linearLayout_Setting_Statistics:          screen = Setting_Statistics.class; break;
                case R.id.linearLayout_Setting_ProductInfo:         screen = Setting_ProductInfo.class; break;
                case R.id.linearLayout_Setting_TroubleShootSMART:   screen = TroubleShootSMARTActivity.class; break;
                case R.id.linearLayout_Setting_TroubleShootOn:      screen = TroubleShootOnActivity.class; break;
                // An unmatched id opens nothing and saves nothing.
                default: return;
            }
            // Saves the address typed so far before this screen is covered.
            saveEmailAddress();
            startActivity(new Intent(Setting.this, screen));
            // Forward screens slide in from the right, while goHome slides back from the left.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ((Button) findViewById(R.id.button_Toolbar_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // Each id here needs a matching case in mClickListener; a row listed only here would do
        // nothing when clicked.
        int[] rows = {R.id.linearLayout_Setting_UserInfo, R.id.linearLayout_Setting_Unit, R.id.linearLayout_Setting_MeasureDisplay,
                R.id.linearLayout_Setting_MessageNum, R.id.linearLayout_Setting_ManageSupplies, R.id.linearLayout_Setting_Statistics,
                R.id.linearLayout_Setting_ProductInfo, R.id.linearLayout_Setting_TroubleShootSMART, R.id.linearLayout_Setting_TroubleShootOn};
        for (int id : rows) {
            findViewById(id).setOnClickListener(mClickListener);
        }

        pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);

        checkBox_Setting_Voice = (CheckBox) findViewById(R.id.checkBox_Setting_Voice);
        // Voice guidance counts as on until it has been saved once.
        checkBox_Setting_Voice.setChecked(pref.getBoolean("tts_onoff", true));
        checkBox_Setting_Voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written on each click; commit writes synchronously.
                pref.edit().putBoolean("tts_onoff", checkBox_Setting_Voice.isChecked()).commit();
            }
        });

        editText_Setting_Email = (EditText) findViewById(R.id.editText_Setting_Email);
        // The field starts empty when no address is stored.
        editText_Setting_Email.setText(pref.getString("emailAddress", ""));
        editText_Setting_Email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                saveEmailAddress();
                // Returning false leaves the event unconsumed, so the editor's default action
                // still runs after saving.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        // When nothing is stored, the name and phone number show as empty and the unit as mg/dL.
        super.onResume();
        // The screens opened from here change these values; they return here through onResume.
        ((TextView) findViewById(R.id.textView_Setting_UserName)).setText(pref.getString("UserName", ""));
        ((TextView) findViewById(R.id.textView_Setting_Unit)).setText(pref.getString("userUnit", "mg/dL"));
        ((TextView) findViewById(R.id.textView_Setting_PhoneNumber)).setText(pref.getString("PhoneNumber", ""));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Covers every way this screen is left, including the ones that do not pass through
        // goHome.
        saveEmailAddress();
    }

    /** Stores the recipient as typed, trimmed of surrounding blanks. */
    private void saveEmailAddress() {
        // Only leading and trailing blanks are removed; the address is not checked, and an empty
        // field stores an empty string.
        pref.edit().putString("emailAddress", editText_Setting_Email.getText().toString().trim()).commit();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and closes this
     * screen and any above it, instead of starting a second Home.
     */
    private void goHome() {
        saveEmailAddress();
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);
        // Returning false keeps the menu from being shown even though it is inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button goes Home the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            goHome();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to goHome instead of the default finish, so the same flags and animation
        // apply.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
