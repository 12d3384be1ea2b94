/*
 * Drives the splash screen through its permission prompts under Robolectric. Each test builds the
 * splash and answers the system prompt it raised through AppStart.answerPermissionPrompt, then
 * checks whether the splash is finishing and which screen it started. The granting test keeps
 * answering until no prompt is pending and records the names in the order they were asked. It then
 * advances the main looper by one second so that the delayed start of Home runs. nextScreen skips
 * started intents that have no component, so only the app's own screens are counted.
 */
package com.lorvevan.gmatesmartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The splash asks for each permission in turn through the system's prompt, stays open while it
 * asks, and opens Home once all are granted; a denial closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void asksEachPermissionInOrderThenOpensHome() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        List<String> asked = new ArrayList<>();
        // answerPermissionPrompt returns the names of the pending prompt, or null once none is
        // pending. The loop therefore ends after the last grant, and each grant lets the splash
        // raise the next prompt.
        for (String[] names; (names = AppStart.answerPermissionPrompt(splash, true)) != null; ) {
            asked.addAll(Arrays.asList(names));
            assertFalse("the splash stays open while it asks", splash.isFinishing());
        }
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE), asked);
        assertFalse(splash.isFinishing());
        // No screen has been started before the looper advances, so Home is started from a delayed
        // post rather than directly on the last grant.
        assertNull("Home waits for the splash's second", nextScreen(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void denialClosesWithoutHome() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, AppStart.answerPermissionPrompt(splash, false)[0]);
        assertTrue(splash.isFinishing());
        // Two seconds is more than the one-second delay Home needs in the granting test, so a Home
        // start still queued after a denial would appear here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("no further prompt", AppStart.answerPermissionPrompt(splash, true));
        assertNull("no Home", nextScreen(splash));
    }

    /** The next screen of the app's own that the splash started, passing over the system's prompts. */
    private static Intent nextScreen(LoadingActivity splash) {
        Intent next;
        // Each call takes one started intent off the queue. Prompt intents have no component and
        // are dropped, and null ends the loop once the queue is empty.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }
}
