/*
 * Drives the whole first-run path on fresh preferences. Home opens the intro screen, then two
 * full-screen check screens, then the user-information screen. Saving there sets the "GMATESMART"
 * flags and name and reopens Home. Each step takes the intent the previous screen started from the
 * shadow application's queue, checks it, and builds the next activity from it. The test ends by
 * starting Home again and checking that nothing is launched.
 */
package com.lorvevan.gmatesmartplus.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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

import com.lorvevan.libmicrocom.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first-run guide: Home's first start opens it, its last step returns to Home, a later start skips it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FirstRunGuideTest {

    /**
     * Pops the next started intent, checks its target class and, for full-screen steps, the
     * "fullScreen" extra "Y". It then builds that activity and returns it for the next click.
     */
    private Activity next(Application app, Class<? extends Activity> expected, boolean fullScreen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if (fullScreen) assertEquals("Y", intent.getStringExtra("fullScreen"));
        // The activity is built from the captured intent so that its extras reach it.
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs everything the new screen posted before the test clicks on it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void firstStartLeadsThroughTheGuideBackToHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives PHCommon the application context before any screen is built.
        PHCommon.setCommonContext(app);
        // These are the private preferences where the guide's flags and the user name are stored
        // and read back below.
        SharedPreferences pref = app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);

        // The preferences start empty, so neither guide flag is set and Home starts the intro
        // screen.
        home(app);
        Activity initOne = next(app, InitOneActivity.class, false);
        initOne.findViewById(R.id.button_InitOne_Start).performClick();
        // The start button finishes the intro with RESULT_OK before the next step opens.
        assertEquals(Activity.RESULT_OK, shadowOf(initOne).getResultCode());

        Activity sound = next(app, TroubleShootSMARTActivity.class, true);
        // In the guide the Next button must be visible, since it is the only way on.
        assertEquals(View.VISIBLE, sound.findViewById(R.id.button_ActTroubleShoot_Next).getVisibility());
        sound.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        shadowOf(Looper.getMainLooper()).idle();    // ends ButterKnife's click debounce

        Activity usb = next(app, TroubleShootOnActivity.class, true);
        // In full-screen mode the toolbar is hidden as INVISIBLE, so it keeps its space but is not
        // drawn.
        assertEquals(View.INVISIBLE, usb.findViewById(R.id.toolbar).getVisibility());
        usb.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        // initviewCheck is set by the Next click on the USB step, before the name screen opens.
        assertTrue(pref.getBoolean("initviewCheck", false));

        Activity name = next(app, User_Information.class, false);
        // initUserSetting is already true when the name screen shows, before anything is saved.
        assertTrue(pref.getBoolean("initUserSetting", false));
        ((EditText) name.findViewById(R.id.User_Name_Textview)).setText("Ana Lee");
        name.findViewById(R.id.linearLayout_ActUserInfo_Save).performClick();
        assertEquals("Ana Lee", pref.getString("UserName", null));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings the existing Home forward instead of stacking a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
        assertTrue(name.isFinishing());

        // A later start goes straight to Home.
        home(app);
        // With both flags now stored, Home starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Starts Home as the app does, with the permissions allowed, and lets it take the window focus. */
    private static void home(Application app) {
        // All the permissions Home asks for are granted up front, so no permission request
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // As the system does: Home binds the app's own USB service (no meter attached).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
        // The focus change is delivered by hand after setup, and the looper is then run so that
        // any start Home posts reaches the queue read by next().
        Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
