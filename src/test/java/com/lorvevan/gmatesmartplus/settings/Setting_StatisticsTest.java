/*
 * Checks the statistics screen against a glucose table that each test starts with: seven blood
 * records spread back over 400 days from a fixed instant T, and two control records one and two
 * days before T. One test reaches the screen through Home and the settings hub and reads thirteen
 * figures in a fixed order. It then confirms the initialize dialog and checks that the table is
 * emptied and that a fresh screen shows zeros. The other test switches the user unit to mmol/L and
 * shows that the day windows count back from the newest record, not from the clock. Each insert
 * opens its own SmartDBHelper and closes it afterwards.
 */
package com.lorvevan.gmatesmartplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.libmicrocom.UsbService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The statistics screen as Home and the settings hub open it, on blood and control records of several days. */
@RunWith(RobolectricTestRunner.class)
public class Setting_StatisticsTest {
    /**
     * DAY is one day in milliseconds; T is the fixed instant the seeded days count back from, so
     * the windows never depend on the current time.
     */
    static final long DAY = 86400000L, T = 1765800000000L;
    /**
     * Text views in the order figures() joins them: total count, blood count, control count, then
     * a count and an average for each of five day windows.
     */
    static final int[] FIGURES = {R.id.textView2, R.id.textView4, R.id.textView6, R.id.textView9, R.id.textView10, R.id.textView12,
            R.id.textView13, R.id.textView15, R.id.textView16, R.id.textView18, R.id.textView19, R.id.textView21, R.id.textView22};
    Application app;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        // Blood records at these day offsets before T, paired by index with glc; day 400 falls
        // outside every window, and day 300 falls only inside the widest one.
        int[] days = {0, 5, 12, 25, 50, 300, 400};
        int[] glc = {100, 200, 60, 180, 90, 150, 250};
        for (int i = 0; i < days.length; i++) add(T - days[i] * DAY, glc[i], "blood");
        // Both control records lie inside the 7-day window, yet the figures below leave them out
        // of its count and average.
        add(T - DAY, 130, "control");
        add(T - 2 * DAY, 70, "control");
    }

    /**
     * glc is stored as text and datetime in epoch milliseconds; unit carries the record kind,
     * blood or control.
     */
    void add(long when, int glc, String unit) {
        SmartDBHelper helper = new SmartDBHelper(app);
        ContentValues v = new ContentValues();
        v.put("glc", String.valueOf(glc));
        v.put("commantimage", "");
        v.put("commant", "");
        v.put("datetime", when);
        v.put("unit", unit);
        helper.getWritableDatabase().insert("glcTable", null, v);
        helper.close();
    }

    /** As a user reaches it: Home's settings icon, then the statistics row of the settings hub. */
    Setting_Statistics openFromHome() {
        // Gives Home's bindService the binder of a UsbService, and the flags mark the guide as
        // done so Home opens as on a later start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true)
                .putBoolean("shareNoticeCheck", true).commit();
        Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.imageView_Toolbar_Settings).performClick();
        Intent toSetting = shadowOf(app).getNextStartedActivity();
        assertEquals(Setting.class.getName(), toSetting.getComponent().getClassName());
        Robolectric.buildActivity(Setting.class, toSetting).setup().get().findViewById(R.id.linearLayout_Setting_Statistics).performClick();
        return open(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Asserts the target before building, so a wrong row or a wrong restart fails here and not in
     * a later lookup.
     */
    Setting_Statistics open(Intent intent) {
        assertEquals(Setting_Statistics.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Setting_Statistics.class, intent).setup().get();
    }

    /**
     * Each text is followed by '|', so one string assertion covers the whole screen.
     */
    static String figures(Setting_Statistics a) {
        StringBuilder b = new StringBuilder();
        for (int id : FIGURES) b.append(((TextView) a.findViewById(id)).getText()).append('|');
        return b.toString();
    }

    @Test
    public void showsCountsAndAveragesAndInitializationEmptiesThem() {
        Setting_Statistics a = openFromHome();
        // Worked: days 0 and 5 give (100+200)/2 = 150; adding day 12 gives 360/3 = 120, day 25
        // gives 540/4 = 135, day 50 gives 630/5 = 126, and day 300 gives 780/6 = 130.
        assertEquals("9 times|7 times|2 times|2 times|150 mg/dL|3 times|120 mg/dL|4 times|135 mg/dL|5 times|126 mg/dL|6 times|130 mg/dL|",
                figures(a));

        a.findViewById(R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that any work posted by the confirmation runs before the table is queried.
        shadowOf(Looper.getMainLooper()).idle();
        SmartDBHelper helper = new SmartDBHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id FROM glcTable", null);
        assertEquals(0, c.getCount());
        c.close();
        helper.close();
        assertTrue(a.isFinishing());
        // Initializing finishes the screen and starts it again; with no rows every count reads "0
        // time" and every average "0 mg/dL".
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals("0 time|0 time|0 time|0 time|0 mg/dL|0 time|0 mg/dL|0 time|0 mg/dL|0 time|0 mg/dL|0 time|0 mg/dL|", figures(open(again)));
    }

    @Test
    public void averagesInMmolAndWindowsFollowTheNewestRecord() {
        app.getSharedPreferences("GMATESMART", 0).edit().putString("userUnit", "mmol/L").commit();
        Setting_Statistics a = open(new Intent(app, Setting_Statistics.class));
        // 150 mg/dL, the 7-day average of days 0 and 5, is shown as 8.3 mmol/L.
        assertEquals("8.3 mmol/L", ((TextView) a.findViewById(R.id.textView10)).getText().toString());
        add(T + 8 * DAY, 90, "blood"); // the newest now: alone in its last 7 days
        // Reopened so the new row is read; T lies 8 days before it and so drops out of the 7-day
        // window.
        a = open(new Intent(app, Setting_Statistics.class));
        assertEquals("1 time", ((TextView) a.findViewById(R.id.textView9)).getText().toString());
        // A lone record reads "1 time" in the singular, and 90 mg/dL is shown as 5.0 mmol/L.
        assertEquals("5.0 mmol/L", ((TextView) a.findViewById(R.id.textView10)).getText().toString());
    }
}
