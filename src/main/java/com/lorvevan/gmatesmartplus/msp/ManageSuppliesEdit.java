/*
 * Edits one supply count, test strips or lancets, chosen by the "type" extra of the launching
 * intent. onCreate fills the title, prompt, hint and input with the current PHCommon total for
 * that type. Save parses the input and rejects values outside 0 to 999 with a dialog. Otherwise it
 * stores the new total in PHCommon, calls PHCommon.setManageSuppliesInfo() and goes back. onResume
 * focuses the input and shows the soft keyboard.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.settings.Setting_ManageSupplies;

public class ManageSuppliesEdit extends BaseActivity {

    // variable
    private Bundle p_bundle = null;

    private TextView textView_ActManageSupplies_Text;
    private EditText editText_ActManageSupplies_Input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent Object
        p_bundle = getIntent().getExtras();

        setContentView(R.layout.activity_managesupplies_edit);

        // Back-button click event handler
        ((Button) findViewById(R.id.button_Toolbar_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // get component
        textView_ActManageSupplies_Text = (TextView) findViewById(R.id.textView_ActManageSupplies_Text);
        editText_ActManageSupplies_Input = (EditText) findViewById(R.id.editText_ActManageSupplies_Input);

        // etxt select all
        editText_ActManageSupplies_Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Selecting all on focus lets the first keystroke replace the prefilled count.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).selectAll();
                }
            }
        });

        TextView titleView = (TextView) findViewById(R.id.textView_Toolbar_Title);
        // Any other type leaves the layout's own text in place. Save then changes no count but
        // still calls setManageSuppliesInfo.
        if (PHLib.getNullCheck(p_bundle.getString("type")).equals("strip")) {
            titleView.setText(getResources().getString(R.string.setting__blood_glucose_test_strips));
            textView_ActManageSupplies_Text.setText(getResources().getString(R.string.setting__strips_edit_text));
            editText_ActManageSupplies_Input.setHint(getResources().getString(R.string.setting__stripss_edit_limit));
            editText_ActManageSupplies_Input.setText(String.format("%d", PHCommon.nTotalStripCnt));
        } else if (PHLib.getNullCheck(p_bundle.getString("type")).equals("lancet")) {
            titleView.setText(getResources().getString(R.string.setting__sterile_lancets));
            textView_ActManageSupplies_Text.setText(getResources().getString(R.string.setting__lancets_edit_text));
            editText_ActManageSupplies_Input.setHint(getResources().getString(R.string.setting__lancets_edit_limit));
            editText_ActManageSupplies_Input.setText(String.format("%d", PHCommon.nTotalLancetCnt));
        }

        // save click event handler
        ((LinearLayout) findViewById(R.id.linearLayout_ActManageSupplies_Save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // read input
                int nCount = PHLib.convertToInt(editText_ActManageSupplies_Input.getText().toString());

                // check process
                if (PHLib.getNullCheck(p_bundle.getString("type")).equals("strip")) {

                    // Bounds are inclusive: 0 and 999 are saved, while -1 or 1000 shows the limit
                    // dialog and returns without saving or leaving.
                    if (nCount < 0 || nCount > 999) {
                        PHLib.showMessageDialog(getResources().getString(R.string.setting__stripss_edit_limit),
                                ManageSuppliesEdit.this);
                        return;
                    }

                    // append data
                    PHCommon.nTotalStripCnt = nCount;
                } else if (PHLib.getNullCheck(p_bundle.getString("type")).equals("lancet")) {

                    if (nCount < 0 || nCount > 999) {
                        PHLib.showMessageDialog(getResources().getString(R.string.setting__lancets_edit_limit),
                                ManageSuppliesEdit.this);
                        return;
                    }

                    // append data
                    PHCommon.nTotalLancetCnt = nCount;
                }

                // save data
                PHCommon.setManageSuppliesInfo();

                // Leaves through onBackPressed with the updated total already in PHCommon.
                ManageSuppliesEdit.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // etxt focus & softkey up
        if (editText_ActManageSupplies_Input.requestFocus()) {
            // The keyboard is forced only when focus was granted; ALWAYS_VISIBLE opens it whenever
            // the window gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home goes to Setting_ManageSupplies with CLEAR_TOP and SINGLE_TOP, reusing an
                // existing instance and finishing screens above it. Other items return false
                // without calling the superclass.
                Intent intent = new Intent(ManageSuppliesEdit.this, Setting_ManageSupplies.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);

                return true;
        }
        return false;
    }

}
