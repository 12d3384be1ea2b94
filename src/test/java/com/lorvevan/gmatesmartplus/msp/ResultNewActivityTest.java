/*
 * Opens the result screen with a glucose value and a temperature, using the flags the meters' code
 * uses. The tests check the value and image shown, the row written to GMATESMARTDB.db, the
 * exported CSV, the SMS and the upload made on leaving. setUp stores a meter kind, a user name, a
 * serial and a firmware version, marks external storage as mounted and gives the SIM a country,
 * all before any screen is built. lastRecord opens the database file directly and reads the newest
 * row by _id, so each assertion sees what the screen has committed so far.
 */
package com.lorvevan.gmatesmartplus.msp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.msp.dataCollect.data.DataCollectRepositoryImp;
import com.lorvevan.stubs.datacollect.DataCollectServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Result: ResultNewActivity opened with the meters' result intent (GmateOnManager 501, HomeActivity.goResultActivity). */
@RunWith(RobolectricTestRunner.class)
public class ResultNewActivityTest {
    Application app;
    SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PHCommon.setCommonContext(app);
        // The meter kind is a shared static, so it is set again for every test.
        PHCommon.nMeterKind = 110;
        pref = app.getSharedPreferences("GMATESMART", 0);
        // The serial and firmware version come back in the saved row, and the user name also names
        // the CSV file.
        pref.edit().putString("UserName", "Kim").putString("serialNumber", "1101234567").putString("fwversion", "2.01").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    private ActivityController<ResultNewActivity> result(int glc) {
        Intent intent = new Intent(app, ResultNewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("glc", glc);
        intent.putExtra("temp", 25);
        return Robolectric.buildActivity(ResultNewActivity.class, intent).setup();
    }

    /** The newest record: glc, commantimage, commant, unit, tempvalue, serialnum, fwver. */
    private String[] lastRecord() {
        // Flag 0 opens the file read-write; the cursor closes through try-with-resources and the
        // connection in finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GMATESMARTDB.db").getPath(), null, 0);
        // Ordering by _id DESC picks the row inserted last, whatever its datetime.
        try (Cursor c = db.rawQuery("SELECT glc, commantimage, commant, unit, tempvalue, serialnum, fwver FROM glcTable ORDER BY _id DESC", null)) {
            c.moveToFirst();
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) row[i] = c.getString(i);
            return row;
        } finally {
            db.close();
        }
    }

    private static String text(ResultNewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(ResultNewActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.imageView_Result)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void resultIsShownSavedExportedAndSavedAgainWithEventAndMemo() throws Exception {
        ResultNewActivity a = result(120).get();

        assertEquals("120", text(a, R.id.textView_Result));
        assertEquals("mg/dL", text(a, R.id.textView_Result_Unit));
        assertEquals(R.drawable.main_bg_normal, image(a));
        // The row is written as soon as the screen opens, before any Save: empty event and memo,
        // unit blood, temperature 25, and the serial and firmware from preferences.
        assertEquals("120|||blood|25|1101234567|2.01", String.join("|", lastRecord()));

        // The export lands on external storage, named after the user name; index 5 of its lines is
        // the column header and index 6 the first record.
        List<String> csv = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "GmateSMART/Kim_Glucose Result.csv").toPath());
        assertEquals(",Date,Time,Result(mg/dL),Event,Comment", csv.get(5));
        // Splitting on quote-comma-quote gives six pieces for six quoted fields, matching the six
        // header columns.
        assertEquals(6, csv.get(6).split("\",\"").length);

        a.findViewById(R.id.linearLayout_Premeal).performClick();
        ((EditText) a.findViewById(R.id.textView_Result_Memo)).setText("after lunch");
        // Save leaves the Premeal code and the memo in the newest row, then starts Home with
        // CLEAR_TOP among its flags, a bitmask check rather than exact equality.
        a.findViewById(R.id.ImageView_Result_Save).performClick();

        String[] edited = lastRecord();
        assertEquals("PREMEAL", edited[1]);
        assertEquals("after lunch", edited[2]);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void valueFollowsTheDisplayUnitRangeAndMeasuringLimits() {
        pref.edit().putString("userUnit", "mmol/L").commit();
        ResultNewActivity mmol = result(120).get();
        // 120 mg/dL reads as 6.7 in mmol/L.
        assertEquals("6.7", text(mmol, R.id.textView_Result));
        assertEquals("mmol/L", text(mmol, R.id.textView_Result_Unit));

        // The unit is set back to mg/dL with the high threshold at 180, so 200 shows the high
        // image.
        pref.edit().putString("userUnit", "mg/dL").putInt("HighGlcRange", 180).commit();
        assertEquals(R.drawable.main_bg_high, image(result(200).get()));
        // 601 and 15 show HIGH and LOW in place of numbers, with the high and low images.
        ResultNewActivity high = result(601).get();
        assertEquals("HIGH", text(high, R.id.textView_Result));
        assertEquals(R.drawable.main_bg_high, image(high));
        ResultNewActivity low = result(15).get();
        assertEquals("LOW", text(low, R.id.textView_Result));
        assertEquals(R.drawable.main_bg_low, image(low));

        // With bloodControlStats false the result counts as a control test: it gets the test image
        // here, and in the next test it saves the CONTROL event and the control unit.
        pref.edit().putBoolean("bloodControlStats", false).commit();
        assertEquals(R.drawable.main_bg_normal_test, image(result(100).get()));
    }

    @Test
    public void controlResultSentBySmsInPartsKeepsItsEventCode() {
        // With SENDSMS true and a stored number, the screen sends the SMS on opening, without any
        // click.
        pref.edit().putBoolean("bloodControlStats", false).putBoolean("SENDSMS", true).putString("PhoneNumber", "01012345678")
                .putString("UserName", "김민준").commit(); // Hangul: the text takes more than one SMS
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        ResultNewActivity a = result(110).get();

        List<String> parts = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getParts();
        String sms = String.join("", parts);
        assertTrue(sms, parts.size() > 1 && sms.contains("김민준") && sms.contains("110 mg/dL"));
        // The SMS names the control event by its display text, while the saved row keeps the
        // CONTROL code and the control unit.
        assertTrue(sms, sms.contains(app.getString(R.string.EVENT) + " : " + app.getString(R.string.CONTROLTEST)));
        a.findViewById(R.id.ImageView_Result_Save).performClick();
        assertEquals("CONTROL", lastRecord()[1]);
        assertEquals("control", lastRecord()[3]);
    }

    @Test
    public void leavingTheResultSendsItToTheDataCollectionServer() throws Exception {
        // A local stub server collects what the app posts, and its URL goes into the system
        // property that the repository reads.
        DataCollectServer server = new DataCollectServer(0);
        System.setProperty(DataCollectRepositoryImp.URL_PROPERTY, server.url());
        try {
            // Pausing and stopping the screen triggers the upload; the test then waits for one
            // body, with 10000 as the limit.
            result(120).pause().stop();
            List<String> got = server.awaitReceived(1, 10000);
            assertEquals(1, got.size());
            // The body must carry this serialNo field.
            assertTrue(got.get(0), got.get(0).contains("\"serialNo\":\"32215243\""));
            assertTrue(got.get(0), got.get(0).contains("data_collection@service.example"));
        } finally {
            // Clearing the property and stopping the server in finally keeps later tests from
            // posting to it.
            System.clearProperty(DataCollectRepositoryImp.URL_PROPERTY);
            server.stop();
        }
        // Runs the main-looper work still queued after the screen stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
