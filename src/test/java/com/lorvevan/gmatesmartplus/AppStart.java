package com.lorvevan.gmatesmartplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorvevan.libsmartcom.LibComSmart;
import com.lorvevan.stubs.audiometer.AudioJackMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import com.lorvevan.stubs.usbmeter.ShadowMeterUsbDeviceConnection;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbManager;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbRequest;
import com.lorvevan.stubs.usbmeter.UsbMeter;
import com.lorvevan.stubs.usbmeter.UsbMeterHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start under Robolectric (README: the start command; not part of the test run).
 * Launches the activity that the manifest names MAIN/LAUNCHER, answers each of the system's permission
 * prompts as a user tapping Allow, follows every activity the app opens and writes a PNG of each screen
 * to target/screens/ (a dialog over a screen gets its own). With -Dmeter=usb the stand-in USB meter
 * is plugged in (the user allows it), with -Dmeter=audio the stand-in audio-jack meter; either
 * measures when the app asks for a strip and for blood.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMeterUsbManager.class, ShadowMeterUsbDeviceConnection.class, ShadowMeterUsbRequest.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, info.activityInfo.name);
        UsbMeter meter = "usb".equals(System.getProperty("meter")) ? new UsbMeter("1101234567", "3") : null;
        if (meter != null) {
            // a returning user, as with -Dmeter=audio: Home serves the meter only once the first-run guide was done
            app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true).commit();
            UsbMeterHost.attach(app, meter, true);
        } else {
            UsbMeterHost.hostUsbService(app);
        }
        if ("audio".equals(System.getProperty("meter"))) plugAudioMeter();
        Activity activity = open(launch);
        int shot = 0;
        for (int step = 0; activity != null && step < 10; step++) {
            allowPermissions(app, activity);
            screenshot(activity, ++shot);
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(app).getNextStartedActivity(); // the system's permission prompts, answered above
            }
            if (next == null && meter != null) {
                next = UsbMeterHost.userStep(app, activity, meter);
            }
            if (next == null && audioMeter != null) next = audioMeterStep(app, activity);
            activity = next == null ? null : open(next);
        }
    }

    /** Answers each permission prompt of the activity as a user tapping Allow, then lets its timers run. */
    private static void allowPermissions(Application app, Activity activity) {
        for (String[] names; (names = answerPermissionPrompt(activity, true)) != null; ) {
            System.out.println("AppStart: allow " + String.join(", ", names));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Answers the system's permission prompt that the activity started, as the system does for a user
     * tapping Allow (or Deny): the prompt activity returns its result. Returns the permissions it asked
     * for, or null when no prompt is waiting.
     */
    static String[] answerPermissionPrompt(Activity activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult prompt;
        do {
            prompt = shadow.getNextStartedActivityForResult();
        } while (prompt != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.intent.getAction()));
        if (prompt == null) return null;
        String[] names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private static AudioJackMeter audioMeter;
    private static boolean audioPlugged;

    /** -Dmeter=audio: the stand-in audio-jack meter (stubs/) becomes the microphone input and hears the app's frames. */
    private static void plugAudioMeter() {
        audioMeter = new AudioJackMeter("A12345", "0", "3", "101", "1040012345", "105");
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                return audioMeter.read(b, off, size);
            }
        });
        audioMeter.attach();
        Application app = RuntimeEnvironment.getApplication();
        // a returning user: the first-run guide was done before (Home initializes the meter only then)
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true).commit();
    }

    /** Plays the meter's user on the screen shown (at Home: plug in, then a strip; blood at the sample page), then waits for the screen the app opens. */
    private static Intent audioMeterStep(Application app, Activity activity) throws InterruptedException {
        String screen = activity.getClass().getSimpleName();
        allowPermissions(app, activity);
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null && opened.getComponent() != null) return opened;   // the app opened a screen by itself
        if (screen.equals("HomeActivity") && !audioPlugged) {
            audioPlugged = true;
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            for (long end = System.currentTimeMillis() + 30000; LibComSmart.sSerialNo.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(40))
                shadowOf(Looper.getMainLooper()).idle();
            audioMeter.insertStrip(8);
        } else if (screen.equals("BloodInActivity") && activity.getIntent().getIntExtra("blood", 0) == 0) {
            audioMeter.applySample(670, 25.5);
        } else if (!screen.equals("DeviceInActivity") && !screen.equals("BloodInActivity")) {
            return null;
        }
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;   // the app's own screens only
        }
        return null;
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("AppStart: opening " + cls.getSimpleName());
        // The window shows and takes focus, as it does on a phone.
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    private static void screenshot(Activity activity, int n) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String name = String.format("%02d-%s", n, activity.getClass().getSimpleName());
        write(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) write(dialog.getWindow().getDecorView(), name + "-dialog");
    }

    private static void write(View root, String name) throws Exception {
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: wrote " + file);
    }
}
