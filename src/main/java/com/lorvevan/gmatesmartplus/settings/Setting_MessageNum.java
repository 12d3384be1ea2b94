/*
 * Edits the phone number and the automatic SMS switch stored in the GMATESMART preferences.
 * onCreate loads both into the checkbox and the edit field and opens the keyboard on the field.
 * Only the Save row writes them back, through saveSMSAddress, and then returns to Setting. Leaving
 * by the hardware back key or by Up returns to Setting without saving, so unsaved edits are lost.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;

public class Setting_MessageNum extends BaseActivity {
    CheckBox checkBox_AutomaticSending;
    EditText SMSTextview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting__message_num);

		Button button_Toolbar_Back = (Button) findViewById(R.id.button_Toolbar_Back);
		button_Toolbar_Back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        ((LinearLayout) findViewById(R.id.linearLayout_ActMessage_Save)).setOnClickListener(mClickListener);

        // Mode 0 is MODE_PRIVATE, so this opens the same GMATESMART file the other settings
        // screens open by name.
        SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART", 0);

        boolean bSendSMSAuto = sharedPreferences.getBoolean("SENDSMS", false);
        checkBox_AutomaticSending = (CheckBox) findViewById(R.id.checkBox_AutomaticSending);
        checkBox_AutomaticSending.setChecked(bSendSMSAuto);
        // Ticking the box reloads the saved number into the field and discards any unsaved typing,
        // while unticking leaves the field as it is. SMSTextview is assigned further down, but
        // before any click can happen, so it is set when this runs.
        checkBox_AutomaticSending.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART", 0);

                if (checkBox_AutomaticSending.isChecked()) {
                    SMSTextview.setText(sharedPreferences.getString("PhoneNumber", ""));
                }
            }
        });

        SMSTextview = (EditText) findViewById(R.id.editText1);
        SMSTextview.setText(sharedPreferences.getString("PhoneNumber", ""));
        // This puts the cursor after the last character of the loaded number; for example, a
        // length of 11 gives position 11.
        SMSTextview.setSelection(sharedPreferences.getString("PhoneNumber", "").length());
        SMSTextview.requestFocus();
        // This asks for the soft keyboard to show with the window, so the user can type right
        // away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Search and info are taken with no action and passed to the superclass, while unknown
            // ids return false.
            case R.id.menu_search:
            case R.id.menu_info:
                break;
            case android.R.id.home:
                Intent intentSetting = new Intent(Setting_MessageNum.this, Setting.class);
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intentSetting);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
            default:
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saving happens before navigation, so the committed values are in place when Setting
            // comes back.
            if (v.getId() == R.id.linearLayout_ActMessage_Save) {
                saveSMSAddress();
                Intent intentSetting = new Intent(Setting_MessageNum.this, Setting.class);
                intentSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intentSetting);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }
    };

    public void saveSMSAddress() {
        SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The checkbox state is stored as it is, and the phone number is stored even when it is
        // empty or the box is unticked.
        if (checkBox_AutomaticSending.isChecked()) {
            editor.putBoolean("SENDSMS", true);
        } else {
            editor.putBoolean("SENDSMS", false);
        }

        editor.putString("PhoneNumber", SMSTextview.getText().toString());
        editor.commit();
    }

    /**
     * Returns false for null or empty input. Otherwise it returns true only if the whole text
     * matches the platform's phone-number pattern, not just a part of it.
     */
    public static final boolean isValidPhoneNumber(CharSequence target)  
    {  
        if (target == null || TextUtils.isEmpty(target)) {  
            return false;  
        }  
        else {  
            return Patterns.PHONE.matcher(target).matches();   
        }  
    } 

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Consuming the back key replaces the default finish with a return to Setting. If
            // Setting is already in the task, CLEAR_TOP also removes this screen from the stack.
            case KeyEvent.KEYCODE_BACK:
            {
                Intent intentMain = new Intent(Setting_MessageNum.this, Setting.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intentMain);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
            }

            // Volume keys are consumed and only logged, so they do not change the volume while
            // this screen has focus.
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.d("My Tag", "KEYCODE_VOLUME_UP Clicked!");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("My Tag", "KEYCODE_VOLUME_DOWN Clicked!");
                return true;

        }
        return false;
    }

}
