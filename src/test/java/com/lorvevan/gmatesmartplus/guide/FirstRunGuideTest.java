package com.lorvevan.gmatesmartplus.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.settings.TroubleShootOnActivity;
import com.lorvevan.gmatesmartplus.settings.TroubleShootSMARTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first-run guide, from InitOneActivity (as Home opens it on the first start) back to Home. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FirstRunGuideTest {

    private Activity next(Application app, Class<? extends Activity> expected, boolean fullScreen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if (fullScreen) assertEquals("Y", intent.getStringExtra("fullScreen"));
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void job9_guideLeadsThroughTroubleshootingAndTheNameBackToHome() {
        Application app = RuntimeEnvironment.getApplication();
        PHCommon.setCommonContext(app);
        SharedPreferences pref = app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

        Activity initOne = Robolectric.buildActivity(InitOneActivity.class,
                new Intent(app, InitOneActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        initOne.findViewById(R.id.button_InitOne_Start).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(initOne).getResultCode());

        Activity sound = next(app, TroubleShootSMARTActivity.class, true);
        assertEquals(View.VISIBLE, sound.findViewById(R.id.button_ActTroubleShoot_Next).getVisibility());
        sound.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        shadowOf(Looper.getMainLooper()).idle();    // ends ButterKnife's click debounce

        Activity usb = next(app, TroubleShootOnActivity.class, true);
        assertEquals(View.INVISIBLE, usb.findViewById(R.id.toolbar).getVisibility());
        usb.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        assertTrue(pref.getBoolean("initviewCheck", false));

        Activity name = next(app, User_Information.class, false);
        assertTrue(pref.getBoolean("initUserSetting", false));
        ((EditText) name.findViewById(R.id.User_Name_Textview)).setText("Ana Lee");
        name.findViewById(R.id.linearLayout_ActUserInfo_Save).performClick();
        assertEquals("Ana Lee", pref.getString("UserName", null));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertTrue(name.isFinishing());
    }
}
