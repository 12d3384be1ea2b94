/*
 * Opens each settings screen from the hub the way Home's settings icon does, then checks what the
 * screen saves in the GMATESMART preferences and where that setting appears elsewhere: SMS text,
 * the Home banner, result messages, e-mail exports, voice prompts and the troubleshooting advice.
 * viaHub builds the hub with the CLEAR_TOP intent Home uses, taps a row, asserts which screen was
 * started and builds that screen through setup. Screens that save are expected to start the hub
 * again with CLEAR_TOP and SINGLE_TOP. Tests share static PHCommon fields and the
 * FirebaseDatabase.FILE_PROPERTY system property that database() points at a JSON file, so
 * tearDown resets them. Records are inserted straight into glcTable through SmartDBHelper.
 */
package com.lorvevan.gmatesmartplus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import android.support.v4.app.Fragment;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.HomeTopFragment;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.gmatesmartplus.com.WebCommonActivity;
import com.lorvevan.gmatesmartplus.msp.DetailActivity;
import com.lorvevan.gmatesmartplus.msp.ManageSuppliesEdit;
import com.lorvevan.gmatesmartplus.msp.RangeSeekBar;
import com.lorvevan.gmatesmartplus.msp.ResultNewActivity;
import com.lorvevan.libsmartcom.LibComSmart;

import org.junit.After;
import org.junit.Before;
import com.lorvevan.libmicrocom.UsbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

/** The settings jobs, each started from the hub as Home's settings icon opens it (HomeActivity.goSettings). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest {
    private Application app;
    /**
     * The preferences the setting screens write; tests read them back to check what was saved.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("GMATESMART", Context.MODE_PRIVATE);
        // PHCommon holds this context statically; it is set before each test because several tests
        // call PHCommon's static methods directly, outside any activity.
        PHCommon.setCommonContext(app);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();    // lets ButterKnife's click debounce end before the next test
        // Otherwise the JSON file of one troubleshooting test would still be named in the next;
        // the offline test relies on no file being set.
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
        // The product-info test sets these two statics to show a connected meter; resetting them
        // keeps later tests without one.
        PHCommon.nMeterKind = 0;
        PHCommon.igInsertStatus = false;
    }

    /** Opens the hub with the intent of HomeActivity.goSettings, taps the row, starts the screen it opens. */
    private <T extends Activity> ActivityController<T> viaHub(int row, Class<T> screen) {
        // Only CLEAR_TOP, as homeSettingsIconOpensTheHubAndBackReturnsHome checks for Home's own
        // intent; the controller returned below has already run setup, so callers can pause or
        // resume it.
        Setting hub = Robolectric.buildActivity(Setting.class,
                new Intent(app, Setting.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        hub.findViewById(row).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private void assertBackToHub() {
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Setting.class.getName(), back.getComponent().getClassName());
        // Exact equality of the flags: any extra flag on the return intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Stamped with the current time, so the row is the newest record; date and time are also
     * stored as text beside datetime.
     */
    private void addRecord(String glc) {
        ContentValues v = new ContentValues();
        v.put("date", "2026-01-02");
        v.put("time", "08:00");
        v.put("glc", glc);
        v.put("commantimage", "");
        v.put("commant", "");
        v.put("datetime", System.currentTimeMillis());
        v.put("unit", "mg/dL");
        SmartDBHelper helper = new SmartDBHelper(app);
        helper.getWritableDatabase().insert("glcTable", null, v);
        helper.close();
    }

    /** Home as a later start opens it (guide done), with the permissions allowed. */
    private HomeActivity startHome() {
        // The three flags mark the guide and notices as done; the permissions are granted before
        // Home starts.
        pref.edit().putBoolean("initviewCheck", true).putBoolean("initUserSetting", true).putBoolean("shareNoticeCheck", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // As the system does: Home binds the app's own USB service (no meter attached).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class),
                Robolectric.buildService(UsbService.class).get().onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs what Home posted on start, then empties the started-activity queue so a test's next
        // getNextStartedActivity sees only what it triggered.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return home;
    }

    @Test
    public void homeSettingsIconOpensTheHubAndBackReturnsHome() {
        HomeActivity home = startHome();
        home.findViewById(R.id.imageView_Toolbar_Settings).performClick();
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(Setting.class.getName(), hub.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, hub.getFlags());    // the intent viaHub starts the hub with

        // The hub's back button starts Home with CLEAR_TOP and SINGLE_TOP, as the next two lines
        // check.
        Robolectric.buildActivity(Setting.class, hub).setup().get().findViewById(R.id.button_Toolbar_Back).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    @Test
    public void userNameIsSavedAndShownInExports() {
        Activity screen = viaHub(R.id.linearLayout_Setting_UserInfo, Setting_UserInfomation.class).get();
        ((EditText) screen.findViewById(R.id.User_Name_Textview)).setText("Ana Lee");
        // Saving stores the name under UserName and returns to the hub.
        screen.findViewById(R.id.linearLayout_ActUserInfo_Save).performClick();
        assertBackToHub();
        assertEquals("Ana Lee", pref.getString("UserName", null));

        pref.edit().putString("PhoneNumber", "5551234").commit();
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);    // the host has no SIM: give it one
        addRecord("120");
        PHCommon.sendSMS(0, app);
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1));
        // The parts of the multipart message are joined before the search, so the check does not
        // depend on where the text is split.
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("Ana Lee"));
    }

    @Test
    public void unitChosenByHandIsShownInMmol() {
        Activity screen = viaHub(R.id.linearLayout_Setting_Unit, Setting_Unit.class).get();
        // Picking the second button writes mmol/L to userUnit at once, without a save, and
        // unchecks the first button.
        screen.findViewById(R.id.radioButton2).performClick();
        assertEquals("mmol/L", pref.getString("userUnit", null));
        assertFalse(((CompoundButton) screen.findViewById(R.id.radioButton1)).isChecked());

        // The range screen follows userUnit, so its non-fasting range is shown in mmol/L.
        Activity range = viaHub(R.id.linearLayout_Setting_MeasureDisplay, Setting_MeasureDisplay.class).get();
        assertEquals("3.9-5.6 mmol/L", text(range, R.id.TextView_Non_Fasting));
    }

    @Test
    public void unitAutomaticChoiceFollowsTheMeterAndSingleUnitCountriesShowOneUnit() {
        // With isAuto set and a UnitSet of mmol/L the automatic row is offered; autoUnitSet starts
        // false so that the click below turns it on.
        pref.edit().putBoolean("isAuto", true).putString("UnitSet", "mmol/L").putBoolean("autoUnitSet", false).commit();
        ActivityController<Setting_Unit> c = viaHub(R.id.linearLayout_Setting_Unit, Setting_Unit.class);
        Activity screen = c.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_ActSettingUnit_AutoSet).getVisibility());
        // Ticking the automatic choice hides the manual unit rows and names mmol/L as the chosen
        // unit.
        screen.findViewById(R.id.checkBox_AutomaticSet).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.AutoUnitLayout).getVisibility());
        assertEquals(app.getString(R.string.AutomaticSetMMOL), text(screen, R.id.textView1));
        // Both the unit and the autoUnitSet flag are read after the screen pauses.
        c.pause();
        assertEquals("mmol/L", pref.getString("userUnit", null));
        assertTrue(pref.getBoolean("autoUnitSet", false));

        // Without a meter's unit the choice is by hand; in Germany only the current unit is offered.
        pref.edit().clear().commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        screen = viaHub(R.id.linearLayout_Setting_Unit, Setting_Unit.class).get();
        // With the preferences cleared there is no isAuto, so the automatic row is hidden and only
        // the mg/dL row remains.
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_ActSettingUnit_AutoSet).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_ActSettingUnit_mgdl).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_ActSettingUnit_mmoll).getVisibility());
    }

    /**
     * Sends down, one move at the midpoint and up, all at y 10 and 10 ms apart; the x positions
     * map to values only because the test lays the bar out first.
     */
    private static void drag(View bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void targetRangeIsDraggedAndSaved() {
        ActivityController<Setting_MeasureDisplay> c = viaHub(R.id.linearLayout_Setting_MeasureDisplay, Setting_MeasureDisplay.class);
        ViewGroup layout = c.get().findViewById(R.id.DPLayout);
        // The range bar is taken as the last child of DPLayout.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) layout.getChildAt(layout.getChildCount() - 1);
        // Measured at exactly 640 px wide and laid out, so the x of each value below is fixed.
        bar.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 640, bar.getMeasuredHeight());
        // Thumbs sit at 50 and 250 of 0..600; the track runs between the thumb radii.
        float r = 14 * app.getResources().getDisplayMetrics().density, w = 640 - 2 * r;
        // Worked: a value v lies at x = r + w·v/600; at density 1, r = 14 and w = 612, so 50 lies
        // at 14 + 51 = 65 and 80 at 14 + 81.6 = 95.6.
        drag(bar, r + w * 50 / 600, r + w * 80 / 600);
        drag(bar, r + w * 250 / 600, r + w * 180 / 600);
        c.pause();
        // The delta of 1 absorbs the rounding between pixels and values.
        assertEquals(80, pref.getInt("LowGlcRange", 0), 1);
        assertEquals(180, pref.getInt("HighGlcRange", 0), 1);

        // The low thumb cannot pass the high one.
        drag(bar, r + w * 80 / 600, r + w * 300 / 600);
        // Pushing the low thumb to 300, past the high thumb at 180, leaves both thumbs on the same
        // value.
        assertEquals(bar.getSelectedMaxValue(), bar.getSelectedMinValue());

        // Home's banner follows the saved range: 70 mg/dL is now low (it was normal in 50-250).
        addRecord("70");
        // Only the HomeTopFragment at position 0 that has a built view is checked; the first match
        // ends the test, and no match fails it.
        for (Fragment f : startHome().getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeTopFragment && f.getArguments().getInt("position") == 0 && f.getView() != null) {
                ImageView bg = f.getView().findViewById(R.id.imageView_FrgHomeTop_Result);
                assertEquals(R.drawable.main_bg_low, shadowOf(bg.getDrawable()).getCreatedFromResId());
                // With the only record below the range, the low rate reads 100.
                assertEquals("100", ((TextView) f.getView().findViewById(R.id.TextView_LowRate)).getText().toString());
                return;
            }
        }
        throw new AssertionError("no banner page");
    }

    @Test
    public void smsNumberAndAutomaticSendingAreSaved() {
        Activity screen = viaHub(R.id.linearLayout_Setting_MessageNum, Setting_MessageNum.class).get();
        screen.findViewById(R.id.checkBox_AutomaticSending).performClick();    // reloads the saved number
        ((EditText) screen.findViewById(R.id.editText1)).setText("5557654");
        // Save writes PhoneNumber and the ticked SENDSMS flag, then returns to the hub.
        screen.findViewById(R.id.linearLayout_ActMessage_Save).performClick();
        assertBackToHub();
        assertEquals("5557654", pref.getString("PhoneNumber", null));
        assertTrue(pref.getBoolean("SENDSMS", false));

        // Each new result is sent to that number (the meters' result intent).
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);    // the host has no SIM: give it one
        // Started as a meter's result, with glc and temp extras and CLEAR_TOP with SINGLE_TOP;
        // with SENDSMS on, the result is sent to the saved number through subscription 1.
        Robolectric.buildActivity(ResultNewActivity.class, new Intent(app, ResultNewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("glc", 120).putExtra("temp", 25)).setup();
        assertEquals("5557654", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void suppliesAreCountedAndReordered() {
        ActivityController<Setting_ManageSupplies> c = viaHub(R.id.linearLayout_Setting_ManageSupplies, Setting_ManageSupplies.class);
        Activity list = c.get();
        list.findViewById(R.id.linearLayout_ManageSupplies_Item01).performClick();
        // Idled so that any work the click posted runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ManageSuppliesEdit.class.getName(), edit.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ManageSuppliesEdit.class, edit).setup().get();
        EditText input = screen.findViewById(R.id.editText_ActManageSupplies_Input);

        // 1000 exceeds the editor's limit: a dialog shows the limit message and nTotalStripCnt
        // stays 0.
        input.setText("1000");
        screen.findViewById(R.id.linearLayout_ActManageSupplies_Save).performClick();
        assertEquals(app.getString(R.string.setting__stripss_edit_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, pref.getInt("nTotalStripCnt", 0));

        // 25 is accepted and the editor finishes; one counted measurement then leaves 24.
        input.setText("25");
        screen.findViewById(R.id.linearLayout_ActManageSupplies_Save).performClick();
        assertTrue(screen.isFinishing());
        PHCommon.useManageSuppliesInfo();   // one measurement
        // Pausing and resuming the list makes it show the new count.
        c.pause().resume();
        assertEquals("24", text(list, R.id.textView_ManageSupplies_ItemCnt01));
        assertEquals(View.GONE, list.findViewById(R.id.textView_ManageSupplies_Item02).getVisibility());

        // The reorder row opens WebCommonActivity titled "reorder", which loads the bundled
        // reorder page from the app's assets.
        list.findViewById(R.id.linearLayout_ManageSupplies_Item03).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("reorder", web.getStringExtra("Title"));
        WebView page = Robolectric.buildActivity(WebCommonActivity.class, web).setup().get().findViewById(R.id.webView_WebCommon);
        assertEquals("file:///android_asset/web/reorder.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void productInfoShowsPhoneAppAndConnectedMeter() {
        Activity screen = viaHub(R.id.linearLayout_Setting_ProductInfo, Setting_ProductInfo.class).get();
        // The expected values come from Build as well; with no meter inserted, the meter block is
        // hidden.
        assertEquals(Build.VERSION.RELEASE, text(screen, R.id.textView_ActSettingProductInfo_OSVer));
        assertEquals(Build.MODEL, text(screen, R.id.textView_ActSettingProductInfo_DevModel));
        assertEquals(View.GONE, screen.findViewById(R.id.InfoLinearLayout).getVisibility());

        // These statics show an inserted meter to the screen, which is rebuilt below to read them;
        // the version line joins sFWVersion, sPCBVersion and sUnit with dots, giving 012.003.1.
        PHCommon.nMeterKind = 104;
        PHCommon.igInsertStatus = true;
        LibComSmart.nMeterUse = 104;
        LibComSmart.nMeterType = 200;
        LibComSmart.sSerialNo = "1040012345";
        LibComSmart.sFWVersion = "012";
        LibComSmart.sPCBVersion = "003";
        LibComSmart.sUnit = "1";
        screen = viaHub(R.id.linearLayout_Setting_ProductInfo, Setting_ProductInfo.class).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.InfoLinearLayout).getVisibility());
        assertEquals(app.getString(R.string.DevNameGmateSmart), text(screen, R.id.textView5));
        assertEquals("1040012345", text(screen, R.id.textView7));
        assertEquals("012.003.1", text(screen, R.id.textView9));
    }

    private void database(String json) throws Exception {
        // The JSON goes to a temp file deleted at JVM exit and is named in
        // FirebaseDatabase.FILE_PROPERTY, which tearDown clears.
        File file = File.createTempFile("firebase", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, file.getPath());
    }

    @Test
    public void troubleshootingShowsTheAdviceForThisModel() throws Exception {
        // The model is listed under QuadDacMode only, so the sound-settings advice (Text06) shows
        // and the TubeAmpPro advice (Text05) stays hidden.
        database("{\"troubleShoot\":{\"QuadDacMode\":[\"" + Build.MODEL + "\"],\"TubeAmpPro\":[\"SM-X\"]}}");
        Activity screen = viaHub(R.id.linearLayout_Setting_TroubleShootSMART, TroubleShootSMARTActivity.class).get();
        // Idled so that the database read reaches the views before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text06).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text05).getVisibility());
        screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text06).performClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // viaHub on its own asserts that the second troubleshooting row opens
        // TroubleShootOnActivity.
        viaHub(R.id.linearLayout_Setting_TroubleShootOn, TroubleShootOnActivity.class);
    }

    @Test
    public void troubleshootingInTheGuideHoldsNextUntilTheSettingIsOpened() throws Exception {
        database("{\"troubleShoot\":{\"QuadDacMode\":[],\"TubeAmpPro\":[\"" + Build.MODEL + "\"]}}");
        // fullScreen "Y" opens the screen as a guide step with a Next button; here the model is
        // listed under TubeAmpPro only.
        Intent intent = new Intent(app, TroubleShootSMARTActivity.class).putExtra("fullScreen", "Y");
        Activity screen = Robolectric.buildActivity(TroubleShootSMARTActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Before the audio-effect setting has been opened, Next shows the TroubleShootViewText05_2
        // dialog and starts nothing.
        screen.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        assertEquals(app.getString(R.string.TroubleShootViewText05_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // Opening Text05 starts the audio-effect control panel action; after that, Next moves on
        // to TroubleShootOnActivity.
        screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text05).performClick();
        assertEquals("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idle();    // ends the click debounce
        screen.findViewById(R.id.button_ActTroubleShoot_Next).performClick();
        assertEquals(TroubleShootOnActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void troubleshootingOfflineReadsTheBundledDataAndNoDatabaseGivesNoAdvice() {
        // No database file: the read is cancelled and no advice shows.
        Activity screen = viaHub(R.id.linearLayout_Setting_TroubleShootSMART, TroubleShootSMARTActivity.class).get();
        // Idled so that the cancelled read has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text06).getVisibility());

        // Offline: the copy saved from the database comes before the bundled file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the saved copy deleted only the bundled file remains, and it gives no TubeAmpPro
        // advice for this model.
        app.deleteFile(app.getString(R.string.device_setting_firebase));
        screen = viaHub(R.id.linearLayout_Setting_TroubleShootSMART, TroubleShootSMARTActivity.class).get();
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text05).getVisibility());
        // The saved copy is written in Map.toString form, with braces and '=' instead of JSON
        // quotes, under the file name from R.string.device_setting_firebase.
        try (java.io.OutputStream out = app.openFileOutput(app.getString(R.string.device_setting_firebase), 0)) {
            out.write(("{troubleShoot={QuadDacMode=[], TubeAmpPro=[" + Build.MODEL + "]}}").getBytes());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        screen = viaHub(R.id.linearLayout_Setting_TroubleShootSMART, TroubleShootSMARTActivity.class).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_ActTroubleShoot_Text05).getVisibility());
    }

    @Test
    public void voiceGuidanceAndEmailAreSetOnTheHub() {
        ActivityController<Setting> c = Robolectric.buildActivity(Setting.class,
                new Intent(app, Setting.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
        CheckBox voice = c.get().findViewById(R.id.checkBox_Setting_Voice);
        // Voice guidance starts on; unticking it writes tts_onoff false at once.
        assertTrue(voice.isChecked());
        voice.performClick();
        assertFalse(pref.getBoolean("tts_onoff", true));
        ((EditText) c.get().findViewById(R.id.editText_Setting_Email)).setText("doctor@example.com");
        // The e-mail field is saved when the hub pauses.
        c.pause();
        assertEquals("doctor@example.com", pref.getString("emailAddress", null));

        // A record's e-mail export goes to that address.
        addRecord("120");
        // Storage is reported as mounted before the export; DetailActivity opens the record at
        // position 0, the only one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("position", 0).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        detail.findViewById(R.id.button_email).performClick();
        // Picks the first export item; idling runs the export before the mail intent is read, and
        // the saved address is the first entry of EXTRA_EMAIL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("doctor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        TextToSpeech tts = new TextToSpeech(app, null);
        PHCommon.speakTTSUseDelay(tts, "Please insert a test strip.");
        // The prompt is spoken after a delay, so the looper runs one second; with tts_onoff false
        // nothing is spoken.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(((ShadowTextToSpeech) shadowOf(tts)).getLastSpokenText());
        // Ticking the box again on the paused hub turns voice back on, and the same call is then
        // spoken.
        voice.performClick();
        PHCommon.speakTTSUseDelay(tts, "Please insert a test strip.");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Please insert a test strip.", ((ShadowTextToSpeech) shadowOf(tts)).getLastSpokenText());
    }
}
