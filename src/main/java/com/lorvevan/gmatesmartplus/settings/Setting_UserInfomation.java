/*
 * Edits the user name stored under "UserName" in the "GMATESMART" preferences. onCreate fills the
 * text field with the saved name, places the cursor at the end and asks for the keyboard. It also
 * commits "initUserSetting" as true as soon as the screen opens. The save row commits the typed
 * name and returns to Setting. The toolbar back button calls onBackPressed without saving.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;

public class Setting_UserInfomation extends BaseActivity {

    /**
     * Only the save row is handled. The name is committed before Setting starts, so Setting can
     * read the new value.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.linearLayout_ActUserInfo_Save:    // Save Button----------------------
                    saveUserName();
                    Intent intent = new Intent(Setting_UserInfomation.this, Setting.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    break;

            }

        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__user_infomation);

        Button backButton = (Button)findViewById(R.id.button_Toolbar_Back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout layout_save = (LinearLayout)findViewById(R.id.linearLayout_ActUserInfo_Save);
        layout_save.setOnClickListener(mClickListener);

        EditText dispUserName = (EditText)findViewById(R.id.User_Name_Textview);
        // Together with SOFT_INPUT_STATE_VISIBLE below, this opens the keyboard on the name field.
        dispUserName.requestFocus();

        SharedPreferences prfs = getSharedPreferences("GMATESMART",Activity.MODE_PRIVATE);
        String userName = prfs.getString("UserName", "");

        // An empty or missing name leaves the field as the layout defines it.
        if (userName.length() != 0) {
            dispUserName.setText(userName);
            // Places the cursor after the last character. For a saved name "Ann", the selection is
            // set to 3.
            dispUserName.setSelection(userName.length());
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // This flag is set just by opening the screen, even if the user never saves.
        SharedPreferences.Editor editor = prfs.edit();
        editor.putBoolean("initUserSetting", true);
        editor.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The info and search items do nothing here and fall through to the superclass. Unknown
        // items return false.
        switch (item.getItemId())
        {

            case android.R.id.home:
                Intent intent = new Intent(this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;

            case R.id.menu_info:
                break;

            case R.id.menu_search:
                break;

            default:
                return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the text exactly as typed, including an empty string. commit writes it synchronously
     * before the caller navigates.
     */
    public void saveUserName()
    {
        EditText userNameChange = (EditText)findViewById(R.id.User_Name_Textview);
        SharedPreferences prfs = getSharedPreferences("GMATESMART",Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prfs.edit();
        editor.putString("UserName", userNameChange.getText().toString());

        editor.putBoolean("initUserSetting", true);

        editor.commit();
    }
}
