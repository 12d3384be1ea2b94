package com.lorvevan.gmatesmartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.msp.BloodInActivity;
import com.lorvevan.gmatesmartplus.msp.DeviceInActivity;
import com.lorvevan.gmatesmartplus.msp.ResultNewActivity;
import com.lorvevan.gmatesmartplus.settings.Setting;
import com.lorvevan.gmatesmartplus.settings.Setting_ProductInfo;
import com.lorvevan.libmicrocom.UsbService;
import com.lorvevan.libsmartcom.LibComSmart;
import com.lorvevan.stubs.audiometer.AudioJackMeter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio-jack meter's jobs from the app's start, with the stand-in meter in the headset jack. */
@RunWith(RobolectricTestRunner.class)
public class AudioMeterJobsTest {
    private Application app;
    private AudioJackMeter meter;
    /**
     * Set on the audio thread at each microphone read and read on the test thread inside until,
     * hence volatile; the unplug test uses it to see that reads have stopped.
     */
    private volatile long lastRead;
    /**
     * The QC argument of the next meter that jack(true) builds; a test that changes it must do so
     * before calling connected().
     */
    private String qc = "3";

    /**
     * Marks the user as returning, with the first-run guide and user setting done, since Home
     * serves the meter only then; it also sets a user name and marks the share notice as seen.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This flag is static, so it is set back to 0 at the start of each test.
        PHCommon.activity_status = 0x00;
        app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE).edit().putBoolean("initviewCheck", true)
                .putBoolean("initUserSetting", true).putBoolean("shareNoticeCheck", true).putString("UserName", "Kim").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so that no permission prompt holds up a screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // the system binds the app's USB service (Home starts the USB meter's library too)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
    }

    @After
    public void tearDown() {
        // Stops the smart-com library after each test so its audio path does not run on into the
        // next; clearSource drops the provider that jack installed.
        LibComSmart.stopSmartCom();
        ShadowAudioRecord.clearSource();
    }

    /** The meter's samples are the microphone input; without a meter the input is silence. */
    private void jack(boolean withMeter) {
        meter = withMeter ? new AudioJackMeter("A12345", "0", qc, "101", "1040012345", "105") : null;
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                lastRead = System.currentTimeMillis();
                if (meter != null) return meter.read(b, off, size);
                // Without a meter the source fills the buffer with zeros and reports the full size
                // as read, so the app keeps hearing silence.
                java.util.Arrays.fill(b, off, off + size, (short) 0);
                return size;
            }
        });
        if (meter != null) meter.attach();
    }

    private HomeActivity startHome() {
        // Idling the looper for a second lets LoadingActivity start Home; Home is then built from
        // that exact intent.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    /** Runs the app in real time (its timers and audio threads) until the condition holds. */
    private static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
        // Real time is needed because the app's audio threads run outside the looper. Each pass
        // idles the main looper so posted work runs, then sleeps 30 ms. The assert fails the test
        // once the deadline passes without the condition holding.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** The next screen the app opens, skipping its returns to Home. */
    private Intent opened(Class<?> screen, long ms) throws InterruptedException {
        // A one-element array carries the match out of the lambda. Each pass drains the started
        // activities and drops any that do not match, so a later call will not see them.
        Intent[] found = new Intent[1];
        until(screen.getSimpleName(), ms, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean showing(Dialog d) {
        return d != null && d.isShowing();
    }

    /** Home with the meter plugged in, once the search has found it. */
    private HomeActivity connected() throws InterruptedException {
        jack(true);
        HomeActivity home = startHome();
        plug(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after plug(1), the latest dialog is the search dialog; it must be showing now and
        // must close once the meter is identified.
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(showing(searching));
        // The serial here is the one given to AudioJackMeter in jack.
        until("meter identified", 30000, () -> "1040012345".equals(PHCommon.sSerialNumber) && !searching.isShowing());
        return home;
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no alert is showing, so callers can compare it with equals.
        return showing(d) ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    @Test
    public void plugFindsAndIdentifiesTheMeterAndProductInfoShowsIt() throws Exception {
        HomeActivity home = connected();
        // "105" is the last argument given to the meter in jack.
        assertEquals("105", PHCommon.sFwverResult);
        assertEquals(104, PHCommon.nMeterKind);

        home.findViewById(R.id.imageView_Toolbar_Settings).performClick();
        Setting setting = Robolectric.buildActivity(Setting.class, opened(Setting.class, 2000)).setup().get();
        setting.findViewById(R.id.linearLayout_Setting_ProductInfo).performClick();
        Setting_ProductInfo info = Robolectric.buildActivity(Setting_ProductInfo.class, opened(Setting_ProductInfo.class, 2000)).setup().get();
        assertEquals("1040012345", ((TextView) info.findViewById(R.id.textView7)).getText().toString());
        assertEquals("105.101.0", ((TextView) info.findViewById(R.id.textView9)).getText().toString());
        assertEquals(app.getString(R.string.DevNameGmateSmart), ((TextView) info.findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void withoutAMeterTheSearchEndsInTheCommunicationError() throws Exception {
        jack(false);
        startHome();
        plug(1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog searching = ShadowDialog.getLatestDialog();
        // The silent input never answers, so the test waits up to a minute for the
        // communication-error alert; the search dialog closes and the serial stays empty.
        until("search given up", 60000, () -> alertMessage().equals(app.getString(R.string.COM_ERROR_MESSAGE)));
        assertFalse(searching.isShowing());
        assertEquals("", LibComSmart.sSerialNo);
    }

    private String[] lastRecord() {
        // Opens the app's database read-only and takes the row with the highest _id, giving glc,
        // commantimage, serialnum and fwver in that order. The cursor closes with the try and the
        // database in finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GMATESMARTDB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT glc, commantimage, serialnum, fwver FROM glcTable ORDER BY _id DESC LIMIT 1", null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        } finally {
            db.close();
        }
    }

    /** Strip in, sample on (control solution: the user swipes to the control page), result shown and saved. */
    private void measure(int code, int adValue, boolean control) throws InterruptedException {
        // The app's screens follow one another: the strip brings DeviceIn, then BloodIn with the
        // strip code, then BloodIn again with blood 1 once the sample is on, then the result. Each
        // screen is built here because Robolectric only records the intents.
        meter.insertStrip(code);
        Robolectric.buildActivity(DeviceInActivity.class, opened(DeviceInActivity.class, 15000)).setup();
        Intent apply = opened(BloodInActivity.class, 15000);
        assertEquals(code, apply.getIntExtra("code", 0));
        BloodInActivity page = Robolectric.buildActivity(BloodInActivity.class, apply).setup().get();
        // The pager must be on the control page before the sample goes on, so that the record is
        // saved as CONTROL.
        if (control) ((android.support.v4.view.ViewPager) page.findViewById(R.id.pager)).setCurrentItem(1);
        meter.applySample(adValue, 25.5);
        Intent measuring = opened(BloodInActivity.class, 15000);
        assertEquals(1, measuring.getIntExtra("blood", 0));
        Robolectric.buildActivity(BloodInActivity.class, measuring).setup();
        Robolectric.buildActivity(ResultNewActivity.class, opened(ResultNewActivity.class, 15000)).setup();
    }

    @Test
    public void bloodAndControlMeasurementsAreSavedWithThisMetersSerialAndFirmware() throws Exception {
        connected();
        meter.applySample(670, 25.5);   // the meter sent no strip code: BloodIn gets code 0
        Intent noCode = opened(BloodInActivity.class, 15000);
        assertEquals(1, noCode.getIntExtra("blood", -1));
        assertEquals(0, noCode.getIntExtra("code", -1));
        Robolectric.buildActivity(ResultNewActivity.class, opened(ResultNewActivity.class, 15000)).setup();
        meter.removeStrip();

        measure(8, 670, false);
        // code 8 at 25.5 degrees: (670 - 40) / 6.3
        assertEquals("100", lastRecord()[0]);
        // The formula above gives 630 / 6.3 = 100 exactly. The serial and firmware are those the
        // meter was built with.
        assertEquals("1040012345", lastRecord()[2]);
        assertEquals("105", lastRecord()[3]);

        meter.removeStrip();
        measure(9, 1000, true);
        // code 9: (1000 - 20) / 5.1
        String[] control = lastRecord();
        // 980 / 5.1 is about 192.2, which is saved as "192".
        assertEquals("192", control[0]);
        assertEquals("CONTROL", control[1]);
        assertEquals("1040012345", control[2]);
        assertEquals("105", control[3]);
    }

    @Test
    public void meterErrorsReachTheUserAsDialogs() throws Exception {
        // jack reads qc inside connected(), so it is set first; that is why the QC error is the
        // first entry expected.
        qc = "1";   // its final QC not done
        connected();
        meter.insertStrip(12);
        opened(BloodInActivity.class, 15000);
        // A high-temperature error while BloodIn is open sends the app back to Home.
        meter.error(AudioJackMeter.Error.HIGH_TEMPERATURE);
        assertNotNull(opened(HomeActivity.class, 15000));
        // The remaining errors go out back to back, without waiting for each dialog.
        for (AudioJackMeter.Error e : new AudioJackMeter.Error[]{AudioJackMeter.Error.USED_STRIP, AudioJackMeter.Error.LOW_TEMPERATURE,
                AudioJackMeter.Error.HARDWARE, AudioJackMeter.Error.NOT_ENOUGH_BLOOD, AudioJackMeter.Error.STRIP_OUT,
                AudioJackMeter.Error.LOW_BATTERY}) meter.error(e);

        // In the meter's order; not enough blood gives no dialog (ErrorDisplayDialog has no text for it).
        List<String> expected = Arrays.asList(
                app.getString(R.string.QC_ERROR_TITLE) + ": " + app.getString(R.string.QC_ERROR_MESSAGE),
                app.getString(R.string.HITEMPERROR) + ": " + app.getString(R.string.TemperatureErrorMessage),
                app.getString(R.string.USEDSTRIPERRORTITLE) + ": " + app.getString(R.string.USEDSTRIPERROR),
                app.getString(R.string.LOWTEMPERROR) + ": " + app.getString(R.string.TemperatureErrorMessage),
                app.getString(R.string.ERROR) + ": " + app.getString(R.string.HARDWAREERROR),
                app.getString(R.string.STRIPOUTTITLE) + ": " + app.getString(R.string.STRIPOUT),
                ": Low battery error!");
        // Rebuilt on each pass from every dialog shown so far. ProgressDialog is left out because
        // it is itself an AlertDialog. The wait ends once the list is at least as long as the
        // expected one.
        List<String> shown = new ArrayList<>();
        until("each error's dialog", 60000, () -> {
            shown.clear();
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
                    shown.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
            return shown.size() >= expected.size();
        });
        // List equality checks the order as well as the text, and fails if an extra alert was
        // shown.
        assertEquals(expected, shown);
    }

    @Test
    public void unplugStopsTheAudioPathAndReturnsHome() throws Exception {
        connected();
        meter.insertStrip(8);
        Robolectric.buildActivity(DeviceInActivity.class, opened(DeviceInActivity.class, 15000)).setup();
        // Unplugging while DeviceIn is open must bring Home back within two seconds.
        plug(0);
        assertNotNull(opened(HomeActivity.class, 2000));
        // a running read loop reads several times a second: wait for a quiet second and a half
        until("no more reads from the microphone", 30000, () -> System.currentTimeMillis() - lastRead > 1500);
    }
}
