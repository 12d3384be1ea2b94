/*
 * Tests the Home screen end to end on a private database and preferences. setUp resets the app
 * statics, marks the guide done, clears FileProvider's root cache and binds the USB service. Each
 * test seeds rows into glcTable with addRecord and starts Home through the splash with startHome.
 * It then works the banner pager, the record list, the action menu (share, SMS, e-mail, delete),
 * the back key, or the older app's data hand-over. Helpers find the banner page or list fragment
 * by type and run the main looper for fixed times, because screens update through posted work.
 */
package com.lorvevan.gmatesmartplus.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvevan.gmatesmart.GlcContentProvider;
import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.HomeFragment;
import com.lorvevan.gmatesmartplus.HomeTopFragment;
import com.lorvevan.gmatesmartplus.LoadingActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.gmatesmartplus.msp.DetailActivity;
import com.lorvevan.gmatesmartplus.util.StringUtils;
import com.lorvevan.libmicrocom.UsbService;
import com.lorvevan.libsmartcom.LibCommon;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

/** The Home screen's jobs, each from the app's start (splash, permissions allowed, then Home). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Milliseconds per hour and per day, used to place records before now.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private Application app;
    private SharedPreferences prefs;
    /**
     * Read once per test, so all seeded times and the checks share one reference point.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // App statics outlive a test in Robolectric's sandbox: Home on screen, no meter plugged in.
        PHCommon.activity_status = 0x00;
        LibCommon.nHeadsetStat = 0;
        // Home reads these same preferences, so the values committed below are what it sees at
        // start.
        prefs = app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        // The first-run guide is done and the hand-over was offered before.
        prefs.edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true)
                .putBoolean("shareNoticeCheck", true).putString("UserName", "Kim").commit();
        // External storage is reported as mounted, so the share test can also check that nothing
        // was written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test has its own data folder, while FileProvider keeps the folders it first saw.
        try {
            // FileProvider keeps its parsed roots in a static map, so it is reached by reflection
            // and cleared; otherwise URIs would point at an earlier test's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as a setup error rather than being skipped.
            throw new AssertionError(e);
        }
        // As the system does: Home binds the app's own USB service (no meter attached).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
    }

    /**
     * Writes one row straight into glcTable, bypassing the app. The glucose is stored as text and
     * the event in "commantimage". For example, addRecord(101, now - HOUR, "PREMEAL") stores "101"
     * with the note "note 101".
     */
    private void addRecord(int glc, long dateTime, String event) {
        SQLiteDatabase db = new SmartDBHelper(app).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("date", "d");
        v.put("time", "t");
        v.put("glc", String.valueOf(glc));
        v.put("commantimage", event);
        v.put("commant", "note " + glc);
        v.put("datetime", dateTime);
        v.put("unit", "blood");
        db.insert("glcTable", null, v);
        // Closes the database so the helper opened by Home sees the committed row.
        db.close();
    }

    private int recordCount() {
        SQLiteDatabase db = new SmartDBHelper(app).getReadableDatabase();
        // Counts every row in glcTable, so the tests can see that a delete or an import really
        // reached the database.
        int n = (int) android.database.DatabaseUtils.queryNumEntries(db, "glcTable");
        db.close();
        return n;
    }

    /** As the app starts: the splash asks for the permissions (allowed) and opens Home. */
    private HomeActivity startHome() {
        // Granted before the splash starts, so its permission request passes without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // One second of looper time is enough for the splash to start Home, as the next two lines
        // check.
        idle(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is built from the splash's own intent, so whatever extras the splash sets are kept.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Lets Home's posted loading finish, so the banner and list are filled before the test
        // reads them.
        idle(Duration.ofMillis(500));
        return home;
    }

    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * The pager keeps several HomeTopFragments alive, so a page is found by its "position"
     * argument and must have a view; a match without a view is passed over.
     */
    private static View banner(HomeActivity home, int position) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeTopFragment && f.getArguments().getInt("position") == position && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no banner page " + position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static HomeFragment listPage(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        throw new AssertionError("no list page");
    }

    /**
     * ListView holds children only for visible rows, so the row is scrolled into view and laid out
     * first. The child index is the position minus the first visible one; for example, position 2
     * with row 0 first gives child 2.
     */
    private static void tick(HomeActivity home, int position) {
        ListView list = listPage(home).listView;
        list.setSelection(position);
        idle(Duration.ofMillis(100));
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.checkBox_ListItem).performClick();
    }

    private void click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        // Runs the click's posted work before the next assertion.
        idle(Duration.ofMillis(100));
    }

    @Test
    public void bannerShowsNewestResultItsRangeAndTheShares() {
        // Sets the range that the percentages below are measured against.
        prefs.edit().putInt("LowGlcRange", 60).putInt("HighGlcRange", 110).commit();
        addRecord(700, now - HOUR, "PREMEAL");
        addRecord(40, now - 2 * HOUR, "POSTMEAL");
        addRecord(120, now - 2 * DAY, "EXERCISE");
        addRecord(30, now - 20 * DAY, "STRESS");
        HomeActivity home = startHome();

        View page = banner(home, 0);
        // 700 is shown as the word HIGH, not as its number.
        assertEquals("HIGH", text(page, R.id.textView_FrgHomeTop_Result));
        assertEquals("mg/dL", text(page, R.id.textView_FrgHomeTop_Unit));
        ImageView bg = page.findViewById(R.id.imageView_FrgHomeTop_Result);
        assertEquals(R.drawable.main_bg_high, shadowOf(bg.getDrawable()).getCreatedFromResId());
        // 7 days back from the newest: 40 low, 700 and 120 high against the range 60-110.
        assertEquals("33", text(page, R.id.TextView_LowRate));
        assertEquals("0", text(page, R.id.TextView_NormalRate));
        assertEquals("66", text(page, R.id.TextView_HighRate));
        page.findViewById(R.id.Button_Month).performClick();
        // The month also counts the 30 from 20 days back: 2 low of 4 gives 50.
        assertEquals("50", text(page, R.id.TextView_LowRate));
        // The newest record is on page 0, so there is nothing before it and Prev is hidden.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.imageButton_FrgHomeTop_Prev).getVisibility());

        // Next moves the pager one item, to the next older record.
        page.findViewById(R.id.imageButton_FrgHomeTop_Next).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewPager_ActHome_Top)).getCurrentItem());
        View older = banner(home, 1);
        // 40 is below the range, so it shows with the low background.
        assertEquals("40", text(older, R.id.textView_FrgHomeTop_Result));
        assertEquals(R.drawable.main_bg_low,
                shadowOf(((ImageView) older.findViewById(R.id.imageView_FrgHomeTop_Result)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutRecordsHomeShowsTheNoDataImages() {
        HomeActivity home = startHome();
        // With an empty table the flipper images replace the banner pager, and the list button is
        // hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.flipper).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.viewPager_ActHome_Top).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frameLayout_ActHome_ToList).getVisibility());
    }

    @Test
    public void recordListGroupsByDayAndOpensTheTappedRecord() {
        // Fixed hours of yesterday: the two lie on one day whatever the hour now.
        long yesterdayNoon = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 101 at noon and 102 an hour earlier fall on one day; 103 is three days before.
        addRecord(101, yesterdayNoon, "PREMEAL");
        addRecord(102, yesterdayNoon - HOUR, "POSTMEAL");
        addRecord(103, yesterdayNoon - 3 * DAY, "EXERCISE");
        HomeActivity home = startHome();

        click(home, R.id.imageView_ActHome_ToList);
        assertEquals(View.GONE, home.findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameLayout_ActHome_ToPage).getVisibility());
        ListView list = listPage(home).listView;
        // Rows run newest first: 101, 102, 103.
        assertEquals(3, list.getCount());
        // The date heading shows only on the first row of a day. Row 1 shares row 0's day, so its
        // heading is GONE.
        int[] dateShown = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(String.valueOf(101 + i), text(row, R.id.textView_ListItem_Result));
            assertEquals(dateShown[i], row.findViewById(R.id.textView_ListItem_Date).getVisibility());
        }

        // Tapping row 1 starts DetailActivity with that row's position as "position".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));

        // The page button returns to the banner view, so the header is shown again.
        click(home, R.id.imageView_ActHome_ToPage);
        assertEquals(View.VISIBLE, home.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frameLayout_ActHome_ToPage).getVisibility());
    }

    @Test
    public void shareWritesPdfOfTickedRecordsAndCloseUnticks() throws Exception {
        addRecord(101, now - HOUR, "PREMEAL");
        addRecord(102, now - 2 * HOUR, "POSTMEAL");
        HomeActivity home = startHome();
        click(home, R.id.imageView_ActHome_ToList);

        // One ticked row opens the action menu, and the SMS option is offered.
        tick(home, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameLayout_ActHome_ActionMenu).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearLayout_ActHome_ActionMenuSMS).getVisibility());
        // With two rows ticked, the SMS option is hidden.
        tick(home, 1);
        assertEquals(View.GONE, home.findViewById(R.id.linearLayout_ActHome_ActionMenuSMS).getVisibility());

        click(home, R.id.linearLayout_ActHome_ActionMenuShare);
        // The health data stays private: written to the app's cache, not to shared storage.
        File pdf = new File(app.getCacheDir(), "GmateSMART/Blood Glucose Report - Kim.pdf");
        // ISO-8859-1 maps each byte to one character, so the header can be checked as text. The
        // file name is built from the report title and the "Kim" stored in setUp.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "GmateSMART/Blood Glucose Report - Kim.pdf").exists());
        // Share starts a chooser that wraps the send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment is the FileProvider URI for that cache file, under the authority of the
        // package name plus ".provider".
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Close hides the menu and clears the ticks in the adapter's items.
        click(home, R.id.linearLayout_ActHome_ActionMenuClose);
        assertEquals(View.GONE, home.findViewById(R.id.frameLayout_ActHome_ActionMenu).getVisibility());
        assertTrue(!listPage(home).adapter.items.get(0).isCheckedConfrim);
    }

    @Test
    public void smsSendsTheOneTickedRecord() {
        addRecord(101, now - HOUR, "PREMEAL");
        addRecord(102, now - 2 * HOUR, "POSTMEAL");
        // The number the SMS is sent to is read from the preferences.
        prefs.edit().putString("PhoneNumber", "01012345678").commit();
        // The shadow manager checked below is the one for this subscription id.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        HomeActivity home = startHome();
        click(home, R.id.imageView_ActHome_ToList);

        // Row 1 is the older record, 102, since the list runs newest first.
        tick(home, 1);
        click(home, R.id.linearLayout_ActHome_ActionMenuSMS);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("01012345678", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // Only the ticked record is in the message: 102 appears and 101 does not.
        assertTrue(text, text.contains("102 mg/dL") && !text.contains("101"));
        // After sending, the action menu is closed.
        assertEquals(View.GONE, home.findViewById(R.id.frameLayout_ActHome_ActionMenu).getVisibility());
    }

    @Test
    public void emailWritesTheChosenExcelFileAndAttachesItThroughTheFileProvider() throws Exception {
        addRecord(101, now - HOUR, "PREMEAL");
        addRecord(102, now - 2 * HOUR, "POSTMEAL");
        HomeActivity home = startHome();
        click(home, R.id.imageView_ActHome_ToList);
        tick(home, 1);

        click(home, R.id.linearLayout_ActHome_ActionMenuEmail);
        // E-mail first asks for a format in a list dialog; item 2 is the one that writes this .xls
        // file.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(2);
        idle(Duration.ofMillis(100));

        File xls = new File(app.getCacheDir(), "GmateSMART/Blood Glucose Report - Kim.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
            // The single ticked record lands in row 6, column 3 of the "Result" sheet. Row 7 does
            // not exist, so nothing else was written.
            assertEquals("102", wb.getSheet("Result").getRow(6).getCell(3).getStringCellValue());
            assertNull(wb.getSheet("Result").getRow(7));
        }
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is attached as a content URI from the app's provider, not as a file path.
        assertEquals("content", stream.getScheme());
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
    }

    @Test
    public void deleteAsksThenRemovesTheTickedRecords() {
        addRecord(101, now - HOUR, "PREMEAL");
        addRecord(102, now - 2 * HOUR, "POSTMEAL");
        addRecord(103, now - 3 * HOUR, "EXERCISE");
        HomeActivity home = startHome();
        click(home, R.id.imageView_ActHome_ToList);
        // Rows 0 and 2 hold 101 and 103, so 102 should be the one left.
        tick(home, 0);
        tick(home, 2);

        click(home, R.id.linearLayout_ActHome_ActionMenuDelete);
        // Nothing is removed until the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One second lets the delete and the screen refresh run.
        idle(Duration.ofSeconds(1));

        // The database and the list each keep only the record that was not ticked.
        assertEquals(1, recordCount());
        assertEquals(1, listPage(home).adapter.items.size());
        click(home, R.id.imageView_ActHome_ToPage);
        // Back on the banner, the newest record left, 102, is on page 0.
        assertEquals("102", text(banner(home, 0), R.id.textView_FrgHomeTop_Result));
    }

    @Test
    public void backAsksToQuitAndQuitsOnYes() {
        HomeActivity home = startHome();
        // A back key-down asks for confirmation instead of closing at once.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.QuitAlert), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        // Yes finishes Home.
        assertTrue(home.isFinishing());
    }

    /** The older app as another program: installed with a launcher activity, its provider serving two records. */
    private void installOlderApp(String pkg, String authority, Uri uri, String version) {
        // Registers GlcContentProvider in this process under the given authority, so the insert
        // URI below reaches it.
        Robolectric.buildContentProvider(GlcContentProvider.class).create(authority);
        // Each value also sets its time: 88 lies 88 hours back and 99 lies 99 hours back.
        for (int glc : new int[]{88, 99}) {
            ContentValues v = new ContentValues();
            v.put(StringUtils.GLC, String.valueOf(glc));
            v.put(StringUtils.DATETIME, now - glc * HOUR);
            v.put(StringUtils.UNIT, "blood");
            v.put(StringUtils.COMMANTIMAGE, "PREMEAL");
            app.getContentResolver().insert(uri, v);
        }
        // The package is installed with the given versionName, since the version is checked before
        // data is offered.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER filter on an activity makes the package show up as a launchable app.
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Clears the flag that setUp set, so Home offers the hand-over again.
        prefs.edit().putBoolean("shareNoticeCheck", false).commit();
    }

    @Test
    public void olderAppsRecordsAreImportedOnceOnYes() {
        // Version 2.4.1 of this older app is installed.
        installOlderApp(StringUtils.SMART_APP_PACKAGE, StringUtils.SMART_AUTHORITY, StringUtils.SMART_CONTENT_URI, "2.4.1");

        startHome();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.prev_data_share_msg), text(offer.findViewById(R.id.tv_msg).getRootView(), R.id.tv_msg));
        // The OK button takes the records.
        offer.findViewById(R.id.tv_ok).performClick();
        idle(Duration.ofMillis(100));

        // Both of the older app's records were copied into glcTable.
        assertEquals(2, recordCount());
        // getDBString(0, 2, app) now reads back "88".
        assertEquals("88", PHCommon.getDBString(0, 2, app));
        assertTrue(!offer.isShowing());
        startHome();
        // The latest dialog is still the same one, so a second start does not offer the import
        // again.
        assertTrue(ShadowDialog.getLatestDialog() == offer);
    }

    @Test
    public void olderAppBelowTheHandOverVersionIsNotOffered() {
        // This older app is installed at version 2.1.5.
        installOlderApp(StringUtils.ON_APP_PACKAGE, StringUtils.ON_AUTHORITY, StringUtils.ON_CONTENT_URI, "2.1.5");
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
        // No dialog was shown and no record was copied.
        assertEquals(0, recordCount());
    }
}
