/*
 * Seeds four records, newest first, and drives the record detail screen and its edit screen
 * through Robolectric, reaching detail either through Home's list or with the intent Home builds.
 * Helpers read rows straight from glcTable ordered by time, find the page fragment the ViewPager
 * shows by its position argument, and capture SMS, mailed attachments and delete confirmations
 * from shadows. Page indexes equal row indexes of the descending query, so anything asserted on a
 * page can be checked against row(). Many steps idle the main looper first, so that queued
 * main-thread work has run before views or the database are read.
 */
package com.lorvevan.gmatesmartplus.msp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.HomeFragment;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.libmicrocom.UsbService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

/** Record detail, its actions and its edit, reached the way Home's list opens a record. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * T is a fixed instant in milliseconds; the records sit one DAY apart below it, which gives
     * indexes 0 to 3 in descending order.
     */
    static final long DAY = 86400000L, T = 1765800000000L;
    Application app;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        // The SMS helpers read the SmsManager of subscription 1, so the default SMS subscription
        // is set to that id before anything is sent.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // Newest first, as Home's list and the pager index them.
        add(T, 120, "blood", "PREMEAL", "after walk");
        // Index 1 is a control record and index 2 has no event and no memo; 300 lies above the
        // shown high range of 250, and index 3's 45 lies below the low range of 50.
        add(T - DAY, 95, "control", "CONTROL", "");
        add(T - 2 * DAY, 300, "blood", "", "");
        add(T - 3 * DAY, 45, "blood", "STRESS", "");
    }

    /**
     * The event goes to commantimage and the memo to commant, the same columns that row() reads
     * back.
     */
    void add(long when, int glc, String unit, String event, String memo) {
        SmartDBHelper helper = new SmartDBHelper(app);
        ContentValues v = new ContentValues();
        v.put("glc", String.valueOf(glc));
        v.put("commantimage", event);
        v.put("commant", memo);
        v.put("datetime", when);
        v.put("unit", unit);
        helper.getWritableDatabase().insert("glcTable", null, v);
        helper.close();
    }

    /**
     * Returns glc, event and memo of the record at index in newest-first order, or null when index
     * is past the last row; the helper is reopened on each call, so it sees every committed
     * change.
     */
    String[] row(int index) {
        SmartDBHelper helper = new SmartDBHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT glc, commantimage, commant FROM glcTable ORDER BY datetime DESC", null);
        String[] r = c.moveToPosition(index) ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        helper.close();
        return r;
    }

    /**
     * Counts every row, blood and control alike.
     */
    int count() {
        SmartDBHelper helper = new SmartDBHelper(app);
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id FROM glcTable", null);
        int n = c.getCount();
        c.close();
        helper.close();
        return n;
    }

    /** As a user reaches a record: Home, its list, the row at position. */
    ActivityController<DetailActivity> openFromHome(int position) {
        // Gives Home a bound UsbService and commits the same three preference flags as the chart
        // test before Home is built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
        app.getSharedPreferences("GMATESMART", 0).edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true)
                .putBoolean("shareNoticeCheck", true).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.imageView_ActHome_ToList).performClick();
        // Idling lets the click's queued work finish, so the HomeFragment and its list exist
        // before the fragments are searched.
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof HomeFragment)) continue;
            ListView list = ((HomeFragment) f).listView;
            // getChildAt counts visible child views, so it matches the adapter position only while
            // the list is not scrolled away from its first row.
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        }
        // The intent read back is Home's own, so the detail screen gets the position extra and the
        // flags that Home chose.
        return open(shadowOf(app).getNextStartedActivity());
    }

    /** The intent Home's list builds: HomeActivity.goDisClosureActvity(position). */
    ActivityController<DetailActivity> open(int position) {
        return open(new Intent(app, DetailActivity.class).putExtra("position", position).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    ActivityController<DetailActivity> open(Intent intent) {
        // Checks that the intent targets the detail screen before building it; setup() then takes
        // the activity through create, start and resume.
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the page the pager shows. */
    static View page(DetailActivity a) {
        // Idling first lets a page change from a click or setCurrentItem attach its fragment; the
        // pager also keeps neighbouring pages, hence the match on the position argument with a
        // non-null view.
        idle();
        int item = ((ViewPager) a.findViewById(R.id.detailPager)).getCurrentItem();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("position") == item && f.getView() != null) return f.getView();
        // Reaching here means the current item has no page view.
        throw new AssertionError("no page " + item);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int image(View v, int id) {
        // The shadow drawable records the resource id it was loaded from, so images are compared
        // as R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheRecordPagesAndGoesBackToTheList() {
        // Position 1 is the control record: its image is the test variant, its event shows the
        // control text, and its empty memo shows the text Memo.
        DetailActivity a = openFromHome(1).get();
        View p = page(a);
        assertEquals("95", text(p, R.id.textView_Detail_Result));
        assertEquals("mg/dL", text(p, R.id.textView_Detail_Unit));
        assertEquals(app.getString(R.string.CONTROLTEST), text(p, R.id.textView_Detail_Event));
        assertEquals(R.drawable.main_bg_normal_test, image(p, R.id.imageView_Detail_Result));
        assertEquals("Memo", text(p, R.id.textView_Detail_Memo));
        assertEquals("95", text(p, R.id.TextView_Result));
        // The range texts here are in mg/dL; in mmol/L the low end reads 2.8, as
        // displayUnitAndMeterLimits checks.
        assertEquals("50", text(p, R.id.TextView_LowRange));
        assertEquals("250", text(p, R.id.TextView_HighRange));
        assertEquals(DateUtils.formatDateTime(app, T - DAY, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR), text(p, R.id.textView_DetailFragment_Time));
        assertEquals(DateUtils.formatDateTime(app, T - DAY, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH),
                text(p, R.id.textView_DetailFragment_Date));

        // Next moves from index 1 to index 2, the 300 reading above the high end of 250, which has
        // no event.
        p.findViewById(R.id.imageButton_DetailFragment_Next).performClick();
        p = page(a);
        assertEquals("300", text(p, R.id.textView_Detail_Result));
        assertEquals(R.drawable.main_bg_high, image(p, R.id.imageView_Detail_Result));
        assertEquals("No Event", text(p, R.id.textView_Detail_Event));

        // Two Prev clicks go from index 2 to 1 to 0; page(a) is read again each time because the
        // button pressed belongs to the page that is current.
        p.findViewById(R.id.imageButton_DetailFragment_Prev).performClick();
        page(a).findViewById(R.id.imageButton_DetailFragment_Prev).performClick();
        p = page(a);
        assertEquals("120", text(p, R.id.textView_Detail_Result));
        assertEquals(app.getString(R.string.PremealText), text(p, R.id.textView_Detail_Event));
        assertEquals("after walk", text(p, R.id.textView_Detail_Memo));
        // On index 0 the Prev button is invisible rather than gone.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.imageButton_DetailFragment_Prev).getVisibility());

        ((ViewPager) a.findViewById(R.id.detailPager)).setCurrentItem(3); // a swipe to the oldest
        assertEquals("45", text(page(a), R.id.textView_Detail_Result));
        // 45 lies below the low end of 50, so the low image shows.
        assertEquals(R.drawable.main_bg_low, image(page(a), R.id.imageView_Detail_Result));

        a.findViewById(R.id.ImageView_Detail_MainList).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lorvevan.gmatesmartplus.HomeActivity", home.getComponent().getClassName());
        // Flags are compared exactly: Home is started with CLEAR_TOP and SINGLE_TOP and nothing
        // else.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
    }

    /** Picks the mail attachment format in the dialog and returns the attached file. */
    File mail(DetailActivity a, int choice) {
        // The dialog items are the formats in order, 0 CSV, 1 PDF and 2 XLS, as
        // smsAndMailTheShownRecord uses them.
        a.findViewById(R.id.button_email).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        // Idling lets work queued by the choice run before the send intent is read.
        idle();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is in the app's private cache, shared through the FileProvider.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        // Relies on the provider mapping the URI's last segment into cacheDir/GmateSMART, so the
        // attachment can be read directly from disk.
        return new File(app.getCacheDir(), "GmateSMART/" + uri.getLastPathSegment());
    }

    String sms(DetailActivity a) {
        a.findViewById(R.id.button_sms).performClick();
        // The test reads only multipart sends, so even a short text is recovered by joining its
        // parts.
        return String.join("", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getParts());
    }

    @Test
    public void smsAndMailTheShownRecord() throws Exception {
        DetailActivity a = openFromHome(0).get();
        // With no PhoneNumber preference stored yet, the send fails with this toast.
        a.findViewById(R.id.button_sms).performClick();
        assertEquals(app.getString(R.string.SMS_Trans_Fail), ShadowToast.getTextOfLatestToast());

        // Once a number and a user name are stored, the message carries the shown record's value
        // with its unit, its memo and the name, and it goes to the stored number.
        app.getSharedPreferences("GMATESMART", 0).edit().putString("PhoneNumber", "5550100").putString("UserName", "Kim").commit();
        String sms = sms(a);
        assertTrue(sms, sms.contains("120 mg/dL") && sms.contains("after walk") && sms.contains("Kim"));
        assertEquals("5550100", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // the edit screen's SMS of a text longer than one SMS (Hangul name) goes in parts
        app.getSharedPreferences("GMATESMART", 0).edit().putString("UserName", "김민준").commit();
        // The edit screen is built with no position extra, yet its SMS carries record 0's memo, so
        // a missing position lands on the newest record.
        Robolectric.buildActivity(DetailEditActivity.class, new Intent(app, DetailEditActivity.class)).setup().get().sendSMS();
        List<String> parts = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getParts();
        assertTrue(parts.toString(), parts.size() > 1 && String.join("", parts).contains("김민준") && String.join("", parts).contains("after walk"));
        // The short name is restored before the mail checks.
        app.getSharedPreferences("GMATESMART", 0).edit().putString("UserName", "Kim").commit();

        // The mail exports run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File csv = mail(a, 0);
        assertTrue(csv.getName().endsWith(".csv"));
        // CSV fields are quoted, and the value field is followed directly by the event's display
        // text rather than its PREMEAL code.
        assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("\"120\",\"" + app.getString(R.string.PREMEAL)));
        File pdf = mail(a, 1);
        assertTrue(pdf.getName().endsWith(".pdf"));
        // Only the first four bytes are checked, the ASCII marker a PDF file starts with.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));
        File xls = mail(a, 2);
        assertTrue(xls.getName().endsWith(".xls"));
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            // Indexes are zero-based: the seventh row's fourth cell holds the value as a string
            // cell.
            assertEquals("120", wb.getSheetAt(0).getRow(6).getCell(3).getStringCellValue());
        }
    }

    /**
     * Deletes the record shown by clicking delete and confirming with the dialog's positive
     * button, then idles so the deletion and the page refresh finish.
     */
    void delete(DetailActivity a) {
        a.findViewById(R.id.button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void deleteShowsANeighbourAndActsOnItThenCloses() {
        // A stored number lets sms() succeed after each delete.
        app.getSharedPreferences("GMATESMART", 0).edit().putString("PhoneNumber", "5550100").commit();
        DetailActivity a = openFromHome(0).get();
        // Trace: deleting index 0 (120) leaves 95, 300 and 45, the pager stays on index 0, which
        // is now 95, and the next SMS uses it.
        delete(a);
        assertEquals(3, count());
        assertEquals("95", row(0)[0]);
        assertEquals("95", text(page(a), R.id.textView_Detail_Result));
        assertTrue(sms(a).contains("95 mg/dL")); // the next action takes the record shown

        ((ViewPager) a.findViewById(R.id.detailPager)).setCurrentItem(2);
        delete(a); // the oldest: the pager falls back to the one before it
        // After the last page, 45, is deleted, the count drops to two (95 and 300), and both the
        // page and the next SMS use 300.
        assertEquals(2, count());
        assertEquals("300", text(page(a), R.id.textView_Detail_Result));
        assertTrue(sms(a).contains("300 mg/dL"));

        // The last two deletes empty the table, and with no record left the activity finishes.
        delete(a);
        delete(a);
        assertEquals(0, count());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editSetsEventAndMemoAndDetailShowsThem() {
        ActivityController<DetailActivity> detail = openFromHome(0);
        // Edit puts the shown position in its intent; detail is then paused and stopped, as it
        // would be under the edit screen.
        detail.get().findViewById(R.id.ImageView_Detail_Edit).performClick();
        Intent toEdit = shadowOf(app).getNextStartedActivity();
        assertEquals(0, toEdit.getIntExtra("position", -1));
        detail.pause().stop();

        ActivityController<DetailEditActivity> edit = Robolectric.buildActivity(DetailEditActivity.class, toEdit).setup();
        View p = editPage(edit.get());
        assertEquals("120", text(p, R.id.textView_FrgDetailEdit_Result));
        assertEquals(View.VISIBLE, p.findViewById(R.id.linearLayout_Edit_Event).getVisibility());
        // A blood record shows the event choices; Postmeal is picked and the memo is replaced.
        p.findViewById(R.id.linearLayout_Postmeal).performClick();
        ((EditText) p.findViewById(R.id.textView_FrgDetailEdit_Memo)).setText("felt fine");
        // Done writes the POSTMEAL code and the new memo into record 0 and starts detail again.
        edit.get().findViewById(R.id.ImageView_DetailEdit_Done).performClick();
        idle();
        assertEquals("POSTMEAL", row(0)[1]);
        assertEquals("felt fine", row(0)[2]);
        assertEquals(DetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        edit.pause().stop().destroy();

        // Detail is brought back without being recreated and still shows the new event and memo,
        // so the saved record is picked up when detail returns to the foreground.
        detail.restart().start().resume();
        p = page(detail.get());
        assertEquals(app.getString(R.string.PostmealText), text(p, R.id.textView_Detail_Event));
        assertEquals("felt fine", text(p, R.id.textView_Detail_Memo));

        // Prev leaves without saving; the event can also be cleared
        edit = Robolectric.buildActivity(DetailEditActivity.class, toEdit).setup();
        // A fresh edit screen is built from the same intent and Stress is picked, but Prev leaves
        // without saving: the stored event stays POSTMEAL and detail is started.
        editPage(edit.get()).findViewById(R.id.linearLayout_Stress).performClick();
        edit.get().findViewById(R.id.ImageView_DetailEdit_Prev).performClick();
        idle();
        assertEquals("POSTMEAL", row(0)[1]);
        assertEquals(DetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        edit.pause().stop().destroy();

        edit = Robolectric.buildActivity(DetailEditActivity.class, toEdit).setup();
        // The event delete button clears the choice, and Done stores an empty event code.
        editPage(edit.get()).findViewById(R.id.imageBtn_Event_Delete).performClick();
        edit.get().findViewById(R.id.ImageView_DetailEdit_Done).performClick();
        idle();
        assertEquals("", row(0)[1]);
        edit.pause().stop().destroy();

        // no event choice for a control-solution record
        edit = Robolectric.buildActivity(DetailEditActivity.class, new Intent(app, DetailEditActivity.class).putExtra("position", 1)).setup();
        // Position 1 is the control record, whose event area is invisible.
        assertEquals(View.INVISIBLE, editPage(edit.get()).findViewById(R.id.linearLayout_Edit_Event).getVisibility());
    }

    /**
     * Idles so the edit screen's fragment creates its view, then takes the first fragment in the
     * manager as the page.
     */
    static View editPage(DetailEditActivity e) {
        idle();
        return e.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void displayUnitAndMeterLimits() {
        // A 700 reading one day after T becomes index 0 and shifts the seeded records to indexes 1
        // to 4.
        add(T + DAY, 700, "blood", "", "");
        app.getSharedPreferences("GMATESMART", 0).edit().putString("userUnit", "mmol/L").commit();
        DetailActivity a = open(0).get();
        // 700 lies beyond what the screen shows as a number, so HIGH appears in its place; in
        // ResultNewActivityTest 601 already reads HIGH.
        assertEquals("HIGH", text(page(a), R.id.textView_Detail_Result));
        a.goNextPage();
        View p = page(a);
        // Index 1 is the 120 record, shown as 6.7 mmol/L, and the low range of 50 mg/dL reads 2.8.
        assertEquals("6.7", text(p, R.id.textView_Detail_Result));
        assertEquals("mmol/L", text(p, R.id.textView_Detail_Unit));
        assertEquals("2.8", text(p, R.id.TextView_LowRange));
    }

    @Test
    public void nextOnTheLastPageStaysOnTheLastRecord() {
        app.getSharedPreferences("GMATESMART", 0).edit().putString("PhoneNumber", "5550100").commit();
        // Next on index 3, the last page, keeps the pager there, and the SMS sent afterwards is
        // for that record, 45.
        DetailActivity a = open(3).get();
        a.goNextPage();
        assertEquals("45", text(page(a), R.id.textView_Detail_Result));
        assertTrue(sms(a).contains("45 mg/dL"));

        // the edit screen too: Done after Next on the last record saves that record
        DetailEditActivity e = Robolectric.buildActivity(DetailEditActivity.class, new Intent(app, DetailEditActivity.class).putExtra("position", 3)).setup().get();
        ((EditText) editPage(e).findViewById(R.id.textView_FrgDetailEdit_Memo)).setText("last one");
        // The same rule holds on the edit screen: after Next on the last page, Done saves the memo
        // to record 3.
        e.goNextPage();
        e.findViewById(R.id.ImageView_DetailEdit_Done).performClick();
        idle();
        assertEquals("last one", row(3)[2]);
    }
}
