/*
 * Shows a troubleshooting screen that reveals up to two rows, chosen by the phone's model, each of
 * which opens a system audio settings screen. onCreate reads the fullScreen extra, applies the
 * theme, binds views, and then sets the visibility of the toolbar, the device rows, and the Next
 * button and title. The model lists come from the troubleShoot node of the Firebase database when
 * a network is up, and otherwise from a cached file or a bundled asset. The model lookup, the row
 * click handlers and clickNext all share bCheckSoundSettings: a model match clears it, and opening
 * a settings screen sets it again.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.util.DeviceSettingCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TroubleShootSMARTActivity extends BaseActivity {

    @BindView(R.id.linearLayout_ActTroubleShoot_Text06) LinearLayout linearLayout_ActTroubleShoot_Text06;
    @BindView(R.id.linearLayout_ActTroubleShoot_Text05) LinearLayout linearLayout_ActTroubleShoot_Text05;

    /**
     * Intent extras, kept so initToolbar can read the fullScreen value again after onCreate; null
     * when the activity was started without extras.
     */
    private Bundle p_bundle = null ;
    private boolean bFullscreen = false ;
    /**
     * True means clickNext may move on to the next screen. It is cleared when the phone model
     * matches a list entry and set again when the user taps one of the settings rows.
     */
    private boolean bCheckSoundSettings = true ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        p_bundle = this.getIntent().getExtras() ;

        if(p_bundle != null) {
            // Only the exact value "Y" enables fullscreen mode. A missing extra is treated like
            // any other value. setTheme must come before setContentView, or the theme does not apply.
            if(PHLib.getNullCheck(p_bundle.getString("fullScreen")).equals("Y")) {
                bFullscreen = true ;
                setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            }
        }

        setContentView(R.layout.activity_troubleshoot);

        // Binding must follow setContentView so the row fields and click handlers find their
        // views, and initThirdView uses those fields right after this.
        ButterKnife.bind(this);

        initToolbar() ;

        initThirdView() ;

        // Runs after bFullscreen has been decided above, because it reads that flag.
        initNextTitle() ;
    }

    private void initThirdView() {
        // Both rows start hidden and the flag starts true, so a model missing from both lists
        // leaves Next free to proceed.
        linearLayout_ActTroubleShoot_Text05.setVisibility(View.GONE);
        linearLayout_ActTroubleShoot_Text06.setVisibility(View.GONE);

        bCheckSoundSettings = true ;

        String phoneModel = Build.MODEL;

        // The online lookup finishes later in a Firebase callback, while the offline lookup runs
        // synchronously here.
        if (DeviceSettingCommon.isNetworkAvailable(getApplicationContext())) {
            initFromOnLine(phoneModel);
        } else {
            initFromOffLine(phoneModel);
        }
    }

    private void initFromOnLine(final String phoneModel) {
        FirebaseDatabase.getInstance().getReference().child("troubleShoot").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                // Both lists are checked, so a model found in both shows both rows.
                checkLGDevice(phoneModel, map);
                checkSamSungDevice(phoneModel, map);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void initFromOffLine(String phoneModel) {
        String firebaseFile = getResources().getString(R.string.device_setting_firebase);

        try {
            String jsonLoad;

            // A copy saved in internal storage from an earlier Firebase read takes priority over
            // the JSON bundled in the app's assets.
            if ( DeviceSettingCommon.isFilePresent(getApplicationContext(), firebaseFile)) {
                jsonLoad =  DeviceSettingCommon.loadJSONFromAsset(openFileInput(firebaseFile));
            } else {
                jsonLoad =  DeviceSettingCommon.loadJSONFromAsset(getAssets().open("device-setting.json"));
            }

            JSONObject jsonObject = new JSONObject(jsonLoad);
            String troubleShootstString = jsonObject.getString("troubleShoot");

            // The troubleShoot value is parsed into a Map so that the online and offline paths
            // share the same list checks.
            Map<String, Object> map = new Gson().fromJson(troubleShootstString, new TypeToken<Map<String, Object>>() {
            }.getType());

            checkLGDevice(phoneModel, map);
            checkSamSungDevice(phoneModel, map);

        } catch (Exception e) {
            // Any failure here, such as a missing key or an unreadable file, is only logged; both
            // rows stay hidden and Next stays free to proceed.
            e.printStackTrace();
        }
    }

    /**
     * Compares Build.MODEL exactly, case included, with each entry of the TubeAmpPro list; on the
     * first match it shows row 05 and clears bCheckSoundSettings. Example: model "A1" against
     * ["A0", "A1"] stops at the second entry.
     */
    private void checkSamSungDevice(String phoneModel, Map<String, Object> map) {
        Iterator iterKey05 = ((ArrayList) map.get("TubeAmpPro")).iterator();

        while (iterKey05.hasNext()) {
            if(((String) iterKey05.next()).equals(phoneModel)) {
                linearLayout_ActTroubleShoot_Text05.setVisibility(View.VISIBLE);
                bCheckSoundSettings = false ;

                break;
            }
        }
    }

    /**
     * Same check against the QuadDacMode list, showing row 06 on a match; the list value is cast
     * to ArrayList and each entry to String.
     */
    private void checkLGDevice(String phoneModel, Map<String, Object> map) {
        Iterator iterKey06 = ((ArrayList) map.get("QuadDacMode")).iterator();

        while (iterKey06.hasNext()) {
            if(((String) iterKey06.next()).equals(phoneModel)) {
                linearLayout_ActTroubleShoot_Text06.setVisibility(View.VISIBLE);
                bCheckSoundSettings = false ;

                break;
            }
        }
    }

    /**
     * The Next button and the title appear only in fullscreen mode, where Next leads on to
     * TroubleShootOnActivity.
     */
    private void initNextTitle() {
        Button button_ActTroubleShoot_Next = (Button)findViewById(R.id.button_ActTroubleShoot_Next);
        TextView textView_ActTroubleShoot_Title = (TextView)findViewById(R.id.textView_ActTroubleShoot_Title);

        if(bFullscreen) {
            button_ActTroubleShoot_Next.setVisibility(View.VISIBLE);
            textView_ActTroubleShoot_Title.setVisibility(View.VISIBLE);
        } else {
            button_ActTroubleShoot_Next.setVisibility(View.GONE);
            textView_ActTroubleShoot_Title.setVisibility(View.GONE);
        }
    }

    /**
     * In fullscreen the toolbar is made INVISIBLE rather than GONE, so it still keeps its layout
     * space; with no extras it stays visible.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if(p_bundle != null) {
            if(PHLib.getNullCheck(p_bundle.getString("fullScreen")).equals("Y")) {
                toolbar.setVisibility(View.INVISIBLE);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.button_ActTroubleShoot_Next)
    void clickNext() {

        // Proceeds when no settings row still needs visiting or when the screen is not fullscreen.
        // Example: fullscreen with a matched model gives false || false, so the dialog shows until
        // the user taps a row, which sets the flag back to true.
        if(bCheckSoundSettings || !bFullscreen) {
            Intent intent = new Intent(TroubleShootSMARTActivity.this, TroubleShootOnActivity.class);

            Bundle bundle = new Bundle();
            // The next screen always opens in fullscreen mode, whatever mode this one uses.
            bundle.putString("fullScreen", "Y");
            intent.putExtras(bundle);

            startActivity(intent);

            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            PHLib.showMessageDialog(getAlertMsg(), TroubleShootSMARTActivity.this);
        }
    }

    /**
     * Row 05's message replaces row 06's when both are visible. This method is only reached after
     * a match has cleared the flag, so at least one row is visible.
     */
    private String getAlertMsg() {
        String alertMsg;

        if (linearLayout_ActTroubleShoot_Text06.getVisibility() == View.VISIBLE) {
            alertMsg = getString(R.string.TroubleShootViewText06_1);
        } else {
            alertMsg = null;
        }

        if (linearLayout_ActTroubleShoot_Text05.getVisibility() == View.VISIBLE) {
            alertMsg = getString(R.string.TroubleShootViewText05_2);
        }

        return alertMsg;
    }

    @OnClick(R.id.linearLayout_ActTroubleShoot_Text06)
    void clickSettingLG() {
        // Sets the shared PHCommon flag before leaving for the system screen, then marks sound
        // settings as visited so the next tap on Next proceeds.
        PHCommon.bBlockBackgroudMode = true ;

        bCheckSoundSettings = true ;

        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        startActivity(intent);
    }

    @OnClick(R.id.linearLayout_ActTroubleShoot_Text05)
    void clickSettingSamSung() {
        PHCommon.bBlockBackgroudMode = true ;

        bCheckSoundSettings = true ;

        // Opens the platform audio effect control panel through its action string.
        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        startActivity(intent);
    }

    @OnClick(R.id.button_Toolbar_Back)
    void clickBack() {
        onBackPressed() ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                Intent intent = new Intent(this, Setting.class);
                // If Setting is already in the task, the activities above it are closed and that
                // instance receives the intent instead of a new one being created.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );

                startActivity(intent);

                overridePendingTransition(R.anim.left_in, R.anim.right_out);

                return super.onOptionsItemSelected(item);
        }

        // Any other item is reported as not handled.
        return false;
    }

}
