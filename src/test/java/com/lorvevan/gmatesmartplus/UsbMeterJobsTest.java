/*
 * Runs the app end to end against a simulated USB glucose meter. The shadowed UsbManager,
 * connection and request classes route traffic to a UsbMeter that UsbMeterHost attaches, plugs or
 * unplugs, and the tests send the meter's strip, sample, result and error messages. startWithMeter
 * marks the first-run setup as done, grants the runtime permissions, starts the splash and accepts
 * the USB permission request. screen then polls the started intents and builds the wanted
 * activity, so each test walks the app screen by screen. UsbMeterHost.detach runs after every
 * test.
 */
package com.lorvevan.gmatesmartplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.com.GmateOnManager;
import com.lorvevan.gmatesmartplus.msp.BloodInActivity;
import com.lorvevan.gmatesmartplus.msp.DeviceInActivity;
import com.lorvevan.gmatesmartplus.msp.ResultNewActivity;
import com.lorvevan.gmatesmartplus.settings.Setting;
import com.lorvevan.gmatesmartplus.settings.Setting_ProductInfo;
import com.lorvevan.libmicrocom.LibCommon;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbDeviceConnection;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbManager;
import com.lorvevan.stubs.usbmeter.ShadowMeterUsbRequest;
import com.lorvevan.stubs.usbmeter.UsbMeter;
import com.lorvevan.stubs.usbmeter.UsbMeterHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The USB meter's jobs, from the app's start with the stand-in meter plugged in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMeterUsbManager.class, ShadowMeterUsbDeviceConnection.class, ShadowMeterUsbRequest.class})
public class UsbMeterJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Set by startWithMeter from the intent the splash started. Tests use it to reach Home's
    // toolbar.
    private HomeActivity home;

    @After
    public void detach() {
        UsbMeterHost.detach();
    }

    /** Starts the app as the launcher does (first-run guide done, a fresh process), with the meter plugged in, and allows it. */
    private UsbMeter startWithMeter(String serial) throws Exception {
        return startWithMeter(serial, "3");
    }

    private UsbMeter startWithMeter(String serial, String qcStatus) throws Exception {
        // These preferences skip the first-run guide and user setup and start with ten strips. The
        // blood test expects that count to drop to nine after one saved measurement.
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true).putInt("nTotalStripCnt", 10).commit();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.WRITE_CONTACTS", "android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE");
        // This flag is a static field shared across the process, so it is reset here before each
        // start.
        LibCommon.igInsertStatus = false;
        UsbMeter meter = new UsbMeter(serial, qcStatus);
        UsbMeterHost.attach(app, meter, false);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // One second lets the splash's delayed start of Home run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home = screen(HomeActivity.class);
        // The wait makes sure the USB access request exists before it is answered.
        UsbMeterHost.await(ShadowMeterUsbManager::isPermissionAsked);
        ShadowMeterUsbManager.answerPermission(true);
        return meter;
    }

    /** Waits for the app to open a screen of the class and opens it. */
    private <T extends Activity> T screen(Class<T> cls) throws Exception {
        Intent[] next = new Intent[1];
        // Polls until an intent for cls appears. Intents for other classes are taken off the queue
        // and discarded along the way, so later calls cannot find them.
        UsbMeterHost.await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) next[0] = i;
            return next[0] != null;
        });
        // Builds a new activity from the intent, so every call returns a fresh instance, even for
        // a class already shown, as measure does twice for BloodInActivity.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no dialog is showing, so await conditions that compare
        // titles keep polling instead of failing on null.
        return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : "";
    }

    @Test
    public void connectIdentifiesTheMeterForProductInformation() throws Exception {
        startWithMeter("1101234567");
        screen(DeviceInActivity.class);
        home.findViewById(R.id.imageView_Toolbar_Settings).performClick();
        screen(Setting.class).findViewById(R.id.linearLayout_Setting_ProductInfo).performClick();
        Activity info = screen(Setting_ProductInfo.class);
        assertEquals(app.getString(R.string.DevNameGmateOn), text(info, R.id.textView5));
        assertEquals("1101234567", text(info, R.id.textView7));
        assertEquals("103.201.1", text(info, R.id.textView9));
    }

    @Test
    public void permissionIsAskedForTheAppAloneAndTheDestroyedServiceFreesThePort() throws Exception {
        startWithMeter("1101234567");
        screen(DeviceInActivity.class);
        // FLAG_NO_CREATE only returns an existing PendingIntent, so a non-null result proves the
        // app registered its permission broadcast for its own package. The flag check then shows
        // the intent was made mutable.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(asked);
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(asked).getFlags() & PendingIntent.FLAG_MUTABLE);
        assertTrue(ShadowMeterUsbDeviceConnection.isOpen());
        // Destroying the service has to close the USB connection so the port is freed.
        UsbMeterHost.destroyService();
        assertFalse(ShadowMeterUsbDeviceConnection.isOpen());
    }

    @Test
    public void bloodAndControlSolutionAreMeasuredToSavedResults() throws Exception {
        UsbMeter meter = startWithMeter("1101234567");
        screen(DeviceInActivity.class);
        HomeActivity back = measure(meter, false, 670, "100");
        // One saved measurement takes the strip count from the ten set in startWithMeter to nine.
        assertEquals(9, app.getSharedPreferences("GMATESMART", 0).getInt("nTotalStripCnt", 0));
        assertEquals("100", bannerResult(back));
        measure(meter, true, 600, "88");
        StringBuilder rows = new StringBuilder();
        // Reads the saved rows straight from the app's SQLite file, ordered by _id, which is
        // insertion order.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GMATESMARTDB.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT glc, unit, serialnum, fwver FROM glcTable ORDER BY _id", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
        }
        // Each row is glc, unit, serial and firmware. The control measurement is saved with unit
        // control, and the firmware column holds 103, where product information shows 103.201.1.
        assertEquals("100 blood 1101234567 103;88 control 1101234567 103;", rows.toString());
    }

    /** Strip in, sample (control solution on the control page), the meter's reading at 25.5 degrees, then Save; Home as it opens again. */
    private HomeActivity measure(UsbMeter meter, boolean control, int ad, String shown) throws Exception {
        // Strip code 8 has to arrive as the code extra of the blood screen.
        meter.insertStrip(8);
        BloodInActivity bloodIn = screen(BloodInActivity.class);
        assertEquals(8, bloodIn.getIntent().getIntExtra("code", 0));
        // Page 1 of the pager selects the control-solution measurement, and it is chosen before
        // the sample is applied.
        if (control) ((ViewPager) bloodIn.findViewById(R.id.pager)).setCurrentItem(1);
        meter.applySample();
        // Applying the sample opens BloodInActivity again, this time with a blood extra of 1.
        assertEquals(1, screen(BloodInActivity.class).getIntent().getIntExtra("blood", 0));
        meter.result(ad, 255);
        ResultNewActivity result = screen(ResultNewActivity.class);
        assertEquals(shown, text(result, R.id.textView_Result));
        result.findViewById(R.id.ImageView_Result_Save).performClick();
        // Save returns to Home, which is built again from its intent.
        return screen(HomeActivity.class);
    }

    /** The result on Home's banner (its first page). */
    private static String bannerResult(HomeActivity home) {
        // Half a second lets the banner's fragments attach and fill their views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Only the fragment at position 0 that already has a view counts. Fragments for other
        // pages, or without a view yet, are skipped.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof HomeTopFragment && f.getArguments().getInt("position") == 0 && f.getView() != null)
                return ((TextView) f.getView().findViewById(R.id.textView_FrgHomeTop_Result)).getText().toString();
        throw new AssertionError("no banner");
    }

    /** The meter plugged in, a strip in, and the meter's high-temperature error shown over the blood screen. */
    private UsbMeter highTemperatureAtTheBloodScreen() throws Exception {
        UsbMeter meter = startWithMeter("1101234567");
        screen(DeviceInActivity.class);
        meter.insertStrip(8);
        screen(BloodInActivity.class);
        meter.error(UsbMeter.Error.HIGH_TEMPERATURE);
        UsbMeterHost.await(() -> dialogTitle().equals(app.getString(R.string.HITEMPERROR)));
        return meter;
    }

    @Test
    public void meterErrorsAreDialogsAndAnotherMeterIsRefused() throws Exception {
        UsbMeter meter = highTemperatureAtTheBloodScreen();
        // A second error replaces the high-temperature dialog as the latest dialog shown.
        meter.error(UsbMeter.Error.USED_STRIP);
        UsbMeterHost.await(() -> dialogTitle().equals(app.getString(R.string.USEDSTRIPERRORTITLE)));

        // Unplugging and then plugging in a meter with a different serial makes the app ask for
        // USB access again. Once access is granted, the app refuses that meter with the
        // correct-device dialog.
        UsbMeterHost.unplug(app, meter);
        UsbMeterHost.plug(app, new UsbMeter("1131234567", "3"));
        UsbMeterHost.await(ShadowMeterUsbManager::isPermissionAsked);
        ShadowMeterUsbManager.answerPermission(true);
        UsbMeterHost.await(() -> dialogTitle().equals(app.getString(R.string.CorrectDeviceTitle)));
        assertEquals(app.getString(R.string.CorrectDeviceMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aMeterWhoseFinalQcIsNotDoneIsRefused() throws Exception {
        // A QC status of 1 gets the meter refused, and its serial is never saved to preferences.
        startWithMeter("1101234567", "1");
        UsbMeterHost.await(() -> dialogTitle().equals(app.getString(R.string.QC_ERROR_TITLE)));
        assertNull(app.getSharedPreferences("GMATESMART", 0).getString("serialNumber", null));
    }

    /** The watchdog of a measurement: each measuring step restarts it, and ten silent seconds report the error, also after an earlier error was closed. */
    @Test
    public void aSilentMeasurementReportsACommunicationErrorTenSecondsAfterItsLastStep() throws Exception {
        UsbMeter meter = highTemperatureAtTheBloodScreen();
        // Closes the earlier error with the negative button; the watchdog still has to fire
        // afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        meter.insertStrip(8);
        screen(BloodInActivity.class);
        meter.applySample();
        screen(BloodInActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Posting a MEASURING_2 step to the parser's handler five seconds after the sample
        // restarts the ten-second watchdog. Six more seconds (eleven after the sample) bring no
        // error, and four more (ten after the step) bring the communication error.
        GmateOnManager.handlerRecvDataOnParser.obtainMessage(0, LibCommon.APP_STAT_MEASURING_2, 0, "").sendToTarget();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotEquals(app.getString(R.string.COM_ERROR_TITLE), dialogTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(app.getString(R.string.COM_ERROR_TITLE), dialogTitle());
    }

    @Test
    public void unplugClosesTheConnectionAndReturnsHome() throws Exception {
        UsbMeter meter = startWithMeter("1101234567");
        screen(DeviceInActivity.class);
        meter.insertStrip(8);
        screen(BloodInActivity.class);
        UsbMeterHost.unplug(app, meter);
        screen(HomeActivity.class);
        // Unplugging during a measurement returns to Home and clears the shared attached flag.
        assertEquals(false, LibCommon.bUseDevAttatched);
    }
}
