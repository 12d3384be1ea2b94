/*
 * Shows the activity_troubleshoot_on layout in one of two modes, chosen by the "fullScreen" intent
 * extra. With "Y", it applies a fullscreen theme, shows the Next button and title, and hides the
 * toolbar. Otherwise those views are hidden and the toolbar is shown. Next commits "initviewCheck"
 * as true and opens User_Information. The home item returns to Setting.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.guide.User_Information;

public class TroubleShootOnActivity extends BaseActivity {

    private Bundle p_bundle = null;
    private boolean bFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are null when the activity is started without extras, which leaves
        // bFullscreen false.
        p_bundle = getIntent().getExtras();
        if( p_bundle != null ) {
            // Only the exact string "Y" turns on fullscreen mode.
            if( PHLib.getNullCheck(p_bundle.getString("fullScreen")).equals("Y") ) {
                bFullscreen = true;
                // The theme has to be set before setContentView, because the layout's views take
                // their styling from it when inflated.
                setTheme(android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
            }
        }

        setContentView(R.layout.activity_troubleshoot_on);

        Button btnNext = (Button)findViewById(R.id.button_ActTroubleShoot_Next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)  {
                SharedPreferences.Editor editor;
                SharedPreferences pref;
                pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
                editor = pref.edit();

                // The flag is committed before User_Information starts, so it is stored before
                // that screen reads any preferences.
                editor.putBoolean("initviewCheck", true);
                editor.commit();
                Intent intent = new Intent(TroubleShootOnActivity.this, User_Information.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        TextView textView = (TextView)findViewById(R.id.textView_ActTroubleShoot_Title);

        // The Next button and title are shown only in fullscreen mode.
        if( bFullscreen ) {
            btnNext.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        }

        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Checks the extra again, with the same result as bFullscreen. INVISIBLE hides the toolbar
        // but keeps its space in the layout.
        if( p_bundle != null && PHLib.getNullCheck(p_bundle.getString("fullScreen")).equals("Y") ) {
            toolbar.setVisibility(View.INVISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home clears back to an existing Setting instance. Any other item returns false.
        switch (item.getItemId())
        {

            case android.R.id.home:
                Intent intent = new Intent(this, Setting.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;

            default:
                return false;
        }

        return super.onOptionsItemSelected(item);
    }
}
