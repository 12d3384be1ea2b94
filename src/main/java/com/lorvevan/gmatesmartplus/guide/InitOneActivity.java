package com.lorvevan.gmatesmartplus.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.settings.TroubleShootSMARTActivity;

/**
 * First page of the first-run guide, opened by Home while "initviewCheck" is unset. Start leads
 * to the sound-settings check (TroubleShootSMARTActivity in full screen), whose Next goes on to
 * TroubleShootOnActivity and then User_Information, which returns to Home.
 */
public class InitOneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_one);

        ((Button) findViewById(R.id.button_InitOne_Start)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home reads this result when the guide's last step clears the pages above it.
                setResult(RESULT_OK);

                Intent intent = new Intent(InitOneActivity.this, TroubleShootSMARTActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("fullScreen", "Y");
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
    }
}
