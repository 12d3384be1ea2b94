/*
 * Shows one of two layouts, chosen by PHCommon.nMeterKind, and keeps the display on while visible.
 * When the meter kind is 110 it also creates a TextToSpeech engine. The engine's onInit callback
 * speaks the tts_insert_strip prompt when the tts_onoff preference allows it. onPause stops
 * speech, and onDestroy shuts the engine down after detaching drawables from the view tree. The
 * Back key and the Home menu item both return to HomeActivity.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;

public class DeviceInActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    private static final String TAG = "DeviceInActivity";

    private TextToSpeech m_tts = null; // TTS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PHCommon.nMeterKind == 110) {
            setContentView(R.layout.activity_device_in_on);
        } else {
            setContentView(R.layout.activity_device_in);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

        PHLib.LOGe(TAG, "DeviceInActivity onCreate!!!!!!");

        // Back-button click event handler
        ((Button) findViewById(R.id.button_Toolbar_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The engine is only created for meter kind 110, so each later use checks m_tts for null.
        if (PHCommon.nMeterKind == 110 && m_tts == null) {
            m_tts = new TextToSpeech(this, this);
        }
    }

    @Override
    public void onInit(int status) { // TTS Initialized

        if (status == TextToSpeech.SUCCESS) {
            // Speech is skipped if setTTSConfigDef reports failure; QUEUE_FLUSH drops anything
            // already queued.
            if (PHCommon.setTTSConfigDef(m_tts)) {
                SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
                boolean bTTS = pref.getBoolean("tts_onoff", true);		// TTS 사용여부확인
                if (bTTS) {
                    String inTTSStr = getResources().getString(R.string.tts_insert_strip);
                    m_tts.speak(inTTSStr, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } else {
            PHLib.LOGe(TAG, "TTS not supported!!!!: " + status);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(DeviceInActivity.this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward and finishes
                // activities above it instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.zoom_enter);

                // After navigating, break leads to the superclass result; every other item returns
                // false.
                break;

            default:
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // TTS
        if (m_tts != null) {
            m_tts.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PHLib.LOGe(TAG, "DeviceInActivity onResume!!!!!!");

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("My Tag", "DeviceInActivity onStop");

    }

    @Override
    public void onDestroy()
    {
        // Drops backgrounds and image drawables across the whole window so this view tree no
        // longer references them after destruction.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        // TTS
        if (m_tts != null) {
            m_tts.stop();
            m_tts.shutdown();
        }

        super.onDestroy();
    }

    public static class RecycleUtils
    {
        private RecycleUtils()
        {

        }

        public static void recursiveRecycle(View root)
        {
            if (root == null)
            {
                return;
            }

            root.setBackgroundDrawable(null);
            if (root instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup)root;
                int count = group.getChildCount();
                // Children are recycled before removeAllViews, since after removal getChildAt
                // would no longer reach them.
                for (int i = 0; i < count; i++)
                {
                    recursiveRecycle(group.getChildAt(i));
                }

                // AdapterView is excluded because it throws UnsupportedOperationException from
                // removeAllViews.
                if (!(root instanceof AdapterView))
                {
                    group.removeAllViews();
                }
            }

            if (root instanceof ImageView)
            {
                ((ImageView)root).setImageDrawable(null);
            }
        }
    }


    private void backToMainActivity() {
        Intent intent = new Intent(DeviceInActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.zoom_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes to HomeActivity and returns false, reporting the key as not handled.
                backToMainActivity();
                return false;

            // The volume keys return true below, marking them handled so they go no further.
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
                break;

            default:
                return false;
        }

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_in, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

}
