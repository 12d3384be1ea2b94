package com.lorvevan.gmatesmartplus.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorvevan.libmicrocom.LibCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The shared rules of PHCommon, called the way the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class PHCommonTest {
    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PHCommon.setCommonContext(app);
        pref = app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
    }

    private void insert(SQLiteDatabase db, String glc, String event, String comment, long dateTime) {
        ContentValues cv = new ContentValues();
        cv.put("date", "d");
        cv.put("time", "t");
        cv.put("glc", glc);
        cv.put("commantImage", event);
        cv.put("commant", comment);
        cv.put("dateTime", dateTime);
        cv.put("unit", "blood");
        db.insert("glcTable", null, cv);
    }

    private void insertThree() {
        SmartDBHelper helper = new SmartDBHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // inserted out of date order: the lookups sort newest first
        insert(db, "110", "POSTMEAL", "middle", 1700000000000L);
        insert(db, "90", "PREMEAL", "oldest", 1500000000000L);
        insert(db, "126", "CONTROL", "newest", 1710000000000L);
        helper.close();
    }

    @Test
    public void rowLookupsGoNewestFirstAndGiveEmptyPastTheEnd() {
        insertThree();
        assertEquals("126", PHCommon.getDBString(0, 2, app));
        assertEquals("middle", PHCommon.getDBString(1, 4, app));
        assertEquals("PREMEAL", PHCommon.getDBString(2, 3, app));
        assertEquals(1700000000000L, PHCommon.getDBdateTime(1, app));
        assertEquals("", PHCommon.getDBString(3, 2, app));
        assertEquals(0L, PHCommon.getDBdateTime(3, app));

        SimpleDateFormat year = new SimpleDateFormat("yyyy");
        assertEquals("2017", year.format(PHCommon.readFirstDBDate()));
        assertEquals("2024", year.format(PHCommon.readLastDBDate()));
    }

    @Test
    public void sendSmsSendsTheChosenRowToTheSavedNumber() {
        insertThree();
        pref.edit().putString("UserName", "Kim").putString("userUnit", "mmol/L").commit();

        PHCommon.sendSMS(0, app);
        assertEquals(app.getString(com.lorvevan.gmatesmartplus.R.string.SMS_Trans_Fail), ShadowToast.getTextOfLatestToast());

        pref.edit().putString("PhoneNumber", "01012345678").commit();
        // the host has no SIM: give it one to send from
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        PHCommon.sendSMS(0, app);
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
                shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("01012345678", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        assertTrue(text, text.contains("Name : Kim"));
        assertTrue(text, text.contains("Result : 7.0 mmol/L"));
        assertTrue(text, text.contains("Event : Control test"));
        assertTrue(text, text.contains("Comment : newest"));
    }

    @Test
    public void eventCodesBecomeLabelsOthersStay() {
        assertEquals("Before meal", PHCommon.getEventString("PREMEAL"));
        assertEquals("After meal", PHCommon.getEventString("POSTMEAL"));
        assertEquals("Control test", PHCommon.getEventString("CONTROL"));
        assertEquals("walk", PHCommon.getEventString("walk"));
        assertEquals("", PHCommon.getEventString(""));
        assertEquals("", PHCommon.getEventString(null));
    }

    @Test
    public void suppliesCountDownToZeroAndAreKept() {
        PHCommon.nTotalStripCnt = 2;
        PHCommon.nTotalLancetCnt = 0;
        PHCommon.setManageSuppliesInfo();

        PHCommon.useManageSuppliesInfo();
        PHCommon.useManageSuppliesInfo();
        PHCommon.useManageSuppliesInfo();
        assertEquals(0, PHCommon.nTotalStripCnt);
        assertEquals(0, PHCommon.nTotalLancetCnt);

        PHCommon.nTotalStripCnt = 9;
        PHCommon.getManageSuppliesInfo();
        assertEquals(0, PHCommon.nTotalStripCnt);
        assertEquals(0, pref.getInt("nTotalLancetCnt", -1));
    }

    @Test
    public void unitComesFromTheMeterElseFromTheCountry() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        LibCommon.fixedUnitInfo = "0";
        PHCommon.unitSet();
        assertEquals("mmol/L", pref.getString("UnitSet", ""));
        assertFalse(pref.getBoolean("isAuto", true));

        LibCommon.fixedUnitInfo = "1";
        PHCommon.saveSharedPreferences(5);
        LibCommon.fixedUnitInfo = "0";  // meter gone: the saved unit still counts
        PHCommon.unitSet();
        assertEquals("mg/dL", pref.getString("UnitSet", ""));
        assertTrue(pref.getBoolean("isAuto", false));
    }

    private final List<Boolean> received = new ArrayList<Boolean>();

    private void pauseThenWait(long ms) {
        PHCommon.startActivityTransitionTimer();  // BaseActivity.onPause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void resume() {  // BaseActivity.onResume
        PHCommon.checkBackgroud();
        PHCommon.stopActivityTransitionTimer();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseWithoutResumeTellsHomeTheAppIsInTheBackground() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getExtras().getBoolean("background"));
            }
        }, new IntentFilter("MSG_APP_BACKGROUND"));

        // another screen of the app resumes in time: still in front
        pauseThenWait(500);
        resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(received.isEmpty());
        assertFalse(PHCommon.wasInBackground);

        // no screen resumes: background
        pauseThenWait(5000);
        assertTrue(PHCommon.wasInBackground);
        assertEquals(1, received.size());
        assertTrue(received.get(0));
        resume();
        assertFalse(PHCommon.wasInBackground);
        received.clear();

        // the app handed the screen to a mail app: no broadcast, and the block ends on return
        PHCommon.bBlockBackgroudMode = true;
        pauseThenWait(5000);
        assertTrue(PHCommon.wasInBackground);
        assertTrue(received.isEmpty());
        resume();
        assertFalse(PHCommon.bBlockBackgroudMode);
    }
}
