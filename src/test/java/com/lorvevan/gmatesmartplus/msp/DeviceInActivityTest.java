/*
 * Starts the insert-strip screen for a given meter kind with the flags the meters' code uses, then
 * checks the prompt it shows and what it speaks. The meter kind is a static on PHCommon and must
 * be set before the activity is built. Speech is checked by calling the last TextToSpeech
 * instance's init listener with SUCCESS by hand, which runs the activity's speaking code on
 * demand.
 */
package com.lorvevan.gmatesmartplus.msp;

import static com.lorvevan.gmatesmartplus.msp.BloodInActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** Strip inserted: the insert-strip screen as the meters open it (GmateOnManager.detect_device, HomeActivity.goDeviceInActivity). */
@RunWith(RobolectricTestRunner.class)
public class DeviceInActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // PHCommon is given the application as its shared context before any screen is built.
        PHCommon.setCommonContext(app);
        // Marks the default locale as available in the shadow engine, so a language check on it
        // does not fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    private DeviceInActivity stripInserted(int meterKind) {
        // Every test shares this static field, so each test sets it before building to keep a
        // value from an earlier test out.
        PHCommon.nMeterKind = meterKind;
        Intent intent = new Intent(app, DeviceInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(DeviceInActivity.class, intent).setup().get();
    }

    /** Speaks as the engine does once it is ready; the last text spoken, or null. */
    private static String engineReady() {
        // Takes the newest engine instance, the one made by the activity just built;
        // getLastSpokenText returns null when nothing was spoken after init.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void usbMeterStripInsertedShowsItsPromptAndSpeaksIt() {
        // Kind 110 shows the strip prompt and, once the engine is ready, speaks the insert-strip
        // text.
        DeviceInActivity activity = stripInserted(110);

        assertTrue(shows(activity, app.getString(R.string.msr_insert_strip_on)));
        assertEquals(app.getString(R.string.tts_insert_strip), engineReady());
    }

    @Test
    public void promptIsSilentWithVoiceGuidanceOffAndForTheAudioJackMeter() {
        // With tts_onoff false an engine is still created, because engineReady finds an instance,
        // but nothing is spoken after init.
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("tts_onoff", false).commit();
        stripInserted(110);
        assertNull(engineReady());

        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("tts_onoff", true).commit();
        // reset clears the recorded instances, so the null check below refers only to the kind 104
        // screen.
        ShadowTextToSpeech.reset();
        DeviceInActivity audio = stripInserted(104);
        assertTrue(shows(audio, app.getString(R.string.msr_insert_strip_smart)));
        // For kind 104 no engine is created, even with speech switched on.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
