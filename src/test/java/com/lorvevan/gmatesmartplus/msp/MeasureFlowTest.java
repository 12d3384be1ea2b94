package com.lorvevan.gmatesmartplus.msp;

import static com.lorvevan.gmatesmartplus.msp.BloodInActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.HomeTopFragment;
import com.lorvevan.gmatesmartplus.LoadingActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.GmateOnManager;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libmicrocom.UsbService;
import com.lorvevan.libsmartcom.LibComSmart;
import com.lorvevan.stubs.audiometer.AudioJackMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The measurement as the meters drive it from Home: the USB meter's library messages and the audio-jack stand-in meter. */
@RunWith(RobolectricTestRunner.class)
public class MeasureFlowTest {
    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PHCommon.activity_status = 0;
        PHCommon.nMeterKind = 0;
        pref = app.getSharedPreferences("GMATESMART", 0);
        pref.edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true).putBoolean("shareNoticeCheck", true)
                .putString("UserName", "Kim").putInt("nTotalStripCnt", 10).putInt("nTotalLancetCnt", 10).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
    }

    @After
    public void tearDown() {
        LibComSmart.stopSmartCom();
        ShadowAudioRecord.clearSource();
    }

    /** As the app starts: the splash (permissions allowed) opens Home. */
    private ActivityController<HomeActivity> startHome() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /** LibComOnParser's message to Home's USB handler (GmateOnManager): arg1 the status, obj its text. */
    private static void usbMeter(int status, String text) {
        GmateOnManager.handlerRecvDataOnParser.handleMessage(Message.obtain(null, 0, status, 0, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app opened (Home's own returns skipped), built from its intent. */
    private <T extends Activity> T opened(Class<T> screen) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(screen.getName())) {
                T activity = Robolectric.buildActivity(screen, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
        }
        throw new AssertionError("not opened: " + screen.getSimpleName());
    }

    @Test
    public void usbMeasurementOpensEachScreenSavesTheResultAndHomeShowsIt() {
        ActivityController<HomeActivity> home = startHome();
        pref.edit().putString("serialNumber", "1101234567").putString("fwversion", "2.01").commit();

        usbMeter(1012, "");
        opened(DeviceInActivity.class);
        LibComOnParser.sCodeNo = "12";
        usbMeter(301, "");
        assertTrue(shows(opened(BloodInActivity.class), "12"));
        usbMeter(401, "");
        assertEquals(1, opened(BloodInActivity.class).getIntent().getIntExtra("blood", 0));

        LibComOnParser.glucoseResult = 130;
        LibComOnParser.sTemperature = "24";
        home.pause().stop();
        usbMeter(501, "");
        ResultNewActivity result = opened(ResultNewActivity.class);
        assertEquals("130", ((TextView) result.findViewById(R.id.textView_Result)).getText().toString());
        assertEquals(9, pref.getInt("nTotalStripCnt", 0));

        result.findViewById(R.id.ImageView_Result_Save).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        home.restart().newIntent(back).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("130", ((TextView) banner(home.get()).findViewById(R.id.textView_FrgHomeTop_Result)).getText().toString());
    }

    /** The stand-in audio-jack meter as the microphone input, plugged into the headset jack while Home shows; waits until Home knows it. */
    private AudioJackMeter plugAudioMeter(String qc) throws InterruptedException {
        AudioJackMeter meter = new AudioJackMeter("A12345", "0", qc, "101", "1040012345", "105");
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                return meter.read(b, off, size);
            }
        });
        meter.attach();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        for (long end = System.currentTimeMillis() + 60000; PHCommon.nMeterKind != 104 && System.currentTimeMillis() < end; ) wait(40);
        assertEquals(104, PHCommon.nMeterKind);
        return meter;
    }

    /** Lets the app run (the meter's frames come in real time, slow on a busy machine) until it opens screen; its intent. */
    private Intent awaitOpened(Class<?> screen) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; wait(40)) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        throw new AssertionError("not opened: " + screen.getSimpleName());
    }

    private static void wait(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioJackMeterWithoutStripCodeMeasuresAndTheRecordCarriesItsSerial() throws Exception {
        startHome();
        pref.edit().putString("serialNumber", "1109999999").putString("fwversion", "2.01").commit();
        AudioJackMeter meter = plugAudioMeter("3");

        meter.applySample(670, 25.5);
        Intent detecting = awaitOpened(BloodInActivity.class);
        assertEquals(1, detecting.getIntExtra("blood", -1));
        assertEquals(0, detecting.getIntExtra("code", -1));
        Robolectric.buildActivity(ResultNewActivity.class, awaitOpened(ResultNewActivity.class)).setup();

        Cursor c = new SmartDBHelper(app).getReadableDatabase()
                .rawQuery("SELECT serialnum, fwver FROM glcTable", null);
        c.moveToFirst();
        assertEquals("1040012345 105", c.getString(0) + " " + c.getString(1));
        c.close();
    }

    @Test
    public void audioJackMeterErrorsShowHomesDialogForEach() throws Exception {
        startHome();
        AudioJackMeter meter = plugAudioMeter("1");   // its final QC not done
        meter.insertStrip(12);
        awaitOpened(BloodInActivity.class);
        meter.error(AudioJackMeter.Error.HIGH_TEMPERATURE);
        awaitOpened(HomeActivity.class);
        AudioJackMeter.Error[] rest = {AudioJackMeter.Error.USED_STRIP, AudioJackMeter.Error.LOW_TEMPERATURE,
                AudioJackMeter.Error.HARDWARE, AudioJackMeter.Error.NOT_ENOUGH_BLOOD, AudioJackMeter.Error.STRIP_OUT,
                AudioJackMeter.Error.LOW_BATTERY};
        for (AudioJackMeter.Error e : rest) meter.error(e);

        // In the meter's order; not enough blood gives no dialog (ErrorDisplayDialog has no text for it).
        String[] expected = {
                app.getString(R.string.QC_ERROR_TITLE) + ": " + app.getString(R.string.QC_ERROR_MESSAGE),
                app.getString(R.string.HITEMPERROR) + ": " + app.getString(R.string.TemperatureErrorMessage),
                app.getString(R.string.USEDSTRIPERRORTITLE) + ": " + app.getString(R.string.USEDSTRIPERROR),
                app.getString(R.string.LOWTEMPERROR) + ": " + app.getString(R.string.TemperatureErrorMessage),
                app.getString(R.string.ERROR) + ": " + app.getString(R.string.HARDWAREERROR),
                app.getString(R.string.STRIPOUTTITLE) + ": " + app.getString(R.string.STRIPOUT),
                ": Low battery error!"};
        List<String> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 60000; shown.size() < expected.length && System.currentTimeMillis() < end; wait(40)) {
            shown.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                    shown.add(shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage());
                }
            }
        }
        assertEquals(Arrays.asList(expected), shown);
    }

    private static View banner(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeTopFragment && f.getArguments().getInt("position") == 0 && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no banner");
    }
}
