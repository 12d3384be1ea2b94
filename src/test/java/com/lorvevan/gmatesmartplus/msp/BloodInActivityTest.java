/*
 * Opens BloodInActivity with the intent the meter code sends, and checks what it shows and speaks.
 * It covers the blood and control pages in a ViewPager and the strip code that varies with the
 * meter-type statics. It also checks the speech output, and the measuring dialog whose donut
 * counts to 100 once a sample is detected. Meter statics are reset in setUp because they live
 * across tests. shows() walks the window's views to find text that is really on screen.
 */
package com.lorvevan.gmatesmartplus.msp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libsmartcom.LibComSmart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/** Apply sample: the code and blood/control pages, then the measuring donut, opened with the meters' intents. */
@RunWith(RobolectricTestRunner.class)
public class BloodInActivityTest {
    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PHCommon.setCommonContext(app);
        // Mode 0 is MODE_PRIVATE.
        pref = app.getSharedPreferences("GMATESMART", 0);
        // Marks the default locale as available, so the screen's speech can use it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Both parsers' meter types are static, so each test starts from 200, and a test that
        // changes one does not affect later ones.
        LibComSmart.nMeterType = 200;
        LibComOnParser.nMeterType = 200;
    }

    /** The intent of HomeActivity.goBloodinActivity and GmateOnManager (301, detecting_blood): "blood" 0 = strip ready, 1 = sample detected. */
    private BloodInActivity open(int meterKind, int blood, int code) {
        // The meter kind is a static read by the screen, so it must be set before the activity is
        // built.
        PHCommon.nMeterKind = meterKind;
        Intent intent = new Intent(app, BloodInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("blood", blood);
        intent.putExtra("code", code);
        BloodInActivity activity = Robolectric.buildActivity(BloodInActivity.class, intent).setup().get();
        // Runs the screen's posted start-up work.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Whether a shown text view of the screen reads text. */
    static boolean shows(Activity activity, String text) {
        // Searches from the decor view, so text inside any fragment of the window counts.
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        // Depth-first search. Only a shown TextView whose whole text equals the given string
        // matches, so hidden pages and partial matches do not count.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void stripReadyShowsCodeOnBloodPageAndControlPageIsRemembered() {
        // Stored beforehand, so the check below proves the key is present after the page change.
        pref.edit().putBoolean("bloodControlStats", false).commit();
        // blood 0 opens the pages, not the measuring dialog, with code 11.
        BloodInActivity activity = open(104, 0, 11);

        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager starts on the blood page.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shows(activity, "11"));
        assertTrue(shows(activity, app.getString(R.string.tts_apply_blood)));

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The default true passed here means the stored value is false.
        assertFalse(pref.getBoolean("bloodControlStats", true));
        assertTrue(shows(activity, app.getString(R.string.tts_apply_control)));
    }

    @Test
    public void stripCodeFollowsTheMeterType() {
        LibComSmart.nMeterType = 100;
        // With meter type 100 the shown code is not the one passed: 22 shows as 15.
        assertTrue(shows(open(104, 0, 22), "15"));
        LibComOnParser.nMeterType = 100;
        // With both types at 100, meter kind 110 with code 3 shows 11.
        assertTrue(shows(open(110, 0, 3), "11"));
    }

    @Test
    public void usbMeterSpeaksCodeThenSampleAndThePageChosen() {
        BloodInActivity activity = open(110, 0, 12);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not run the speech engine's start-up on its own, so success is reported
        // by hand, and the looper then runs what the screen queued.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        // First the code is spoken with 12 appended, then the blood instruction.
        assertEquals(Arrays.asList(app.getString(R.string.tts_code) + "12", app.getString(R.string.tts_apply_blood)),
                shadowOf(tts).getSpokenTextList());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Moving to the control page speaks the control instruction.
        assertEquals(app.getString(R.string.tts_apply_control), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void sampleDetectedDonutCountsTo100() throws InterruptedException {
        // blood 1 opens the measuring dialog at once.
        open(110, 1, 12);
        Dialog measuring = ShadowDialog.getLatestDialog();
        assertTrue(measuring.isShowing());
        DonutProgress donut = measuring.findViewById(R.id.donut_progress);

        // One step each 50 ms after 100 ms, on a real-time timer: 100 is reached after 5.1 s (later on a busy machine).
        long end = System.currentTimeMillis() + 30000;
        // The timer runs in real time, so the loop sleeps and then runs the looper. It stops at
        // 100 or after 30 seconds, whichever comes first.
        while (!"100".equals(donut.getDonut_progress()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last value if 100 was not reached in time.
        assertEquals("100", donut.getDonut_progress());
    }
}
