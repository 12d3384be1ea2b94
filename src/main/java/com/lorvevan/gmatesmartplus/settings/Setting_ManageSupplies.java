/*
 * Shows how many test strips and lancets are on record and sends taps to the supply editor, the
 * reorder page or back. Each time the screen resumes, initViewData asks PHCommon to refresh its
 * supply info and then reads the static counters nTotalStripCnt and nTotalLancetCnt, so edits made
 * in ManageSuppliesEdit appear on return. ButterKnife.bind in onCreate fills the annotated
 * TextViews and wires the click handlers. It must run after setContentView and before onResume
 * touches the views.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.WebCommonActivity;
import com.lorvevan.gmatesmartplus.msp.ManageSuppliesEdit;

/**
 * The two Item labels are hidden when their count is zero, and the two ItemCnt views show the
 * counts as text.
 */
public class Setting_ManageSupplies extends BaseActivity {
    @BindView(R.id.textView_ManageSupplies_Item01) TextView textView_ManageSupplies_Item01;
    @BindView(R.id.textView_ManageSupplies_Item02) TextView textView_ManageSupplies_Item02;
    @BindView(R.id.textView_ManageSupplies_ItemCnt01) TextView textView_ManageSupplies_ItemCnt01;
    @BindView(R.id.textView_ManageSupplies_ItemCnt02) TextView textView_ManageSupplies_ItemCnt02;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting__managesupplies);

        ButterKnife.bind(this);
    }

    @OnClick(R.id.linearLayout_ManageSupplies_Item03)
    void clickItem03() {
        // A non-empty reorder URL is opened outside the app through the system view action. An
        // empty one falls back to the in-app web screen with Title set to reorder.
        String strUrl = PHCommon.getReorderUrl();
        if(strUrl.length() > 0) {
            // The shared PHCommon flag is raised only on the external-URL path, not when the
            // in-app WebCommonActivity is used.
            PHCommon.bBlockBackgroudMode = true;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(strUrl));
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else {
            Intent intent = new Intent(Setting_ManageSupplies.this, WebCommonActivity.class);
            intent.putExtra("Title", "reorder");
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    @OnClick(R.id.linearLayout_ManageSupplies_Item02)
    void clickItem02() {
        Intent intent = new Intent(Setting_ManageSupplies.this, ManageSuppliesEdit.class);
        Bundle bundle = new Bundle();
        // The type extra is the only difference from clickItem01, which passes strip instead of
        // lancet.
        bundle.putString("type", "lancet");
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @OnClick(R.id.linearLayout_ManageSupplies_Item01)
    void clickItem01() {
        Intent intent = new Intent(Setting_ManageSupplies.this, ManageSuppliesEdit.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", "strip");
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @OnClick(R.id.button_Toolbar_Back)
    void clickBack() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only on creation, so counts changed in the edit screen
        // show up on return.
        initViewData();
    }

    private void initViewData() {
        // The refresh must come before the static totals are read below, or the counts shown would
        // be stale.
        PHCommon.getManageSuppliesInfo();

        textView_ManageSupplies_ItemCnt01.setText(String.format("%d", PHCommon.nTotalStripCnt));
        textView_ManageSupplies_ItemCnt02.setText(String.format("%d", PHCommon.nTotalLancetCnt));
        // Example: with 12 strips and 0 lancets, the count views read 12 and 0, the strip label is
        // visible, and the lancet label is GONE and takes no space.
        if(PHCommon.nTotalStripCnt > 0)
            textView_ManageSupplies_Item01.setVisibility(View.VISIBLE);
        else
            textView_ManageSupplies_Item01.setVisibility(View.GONE);
        if(PHCommon.nTotalLancetCnt > 0)
            textView_ManageSupplies_Item02.setVisibility(View.VISIBLE);
        else
            textView_ManageSupplies_Item02.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_setting, menu);

        // Returning false keeps the options menu from being shown, even though it was inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                Intent intentMain = new Intent(Setting_ManageSupplies.this, Setting.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing Setting instance and removes
                // the activities above it, instead of stacking a new copy.
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentMain);
                overridePendingTransition(R.anim.zoom_enter, R.anim.fade_out);

                return true;
        }

        return false;
    }
}
