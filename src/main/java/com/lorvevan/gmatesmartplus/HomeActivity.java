/*
 * Runs the home screen of a blood glucose meter app. It shows the readings stored in the local
 * glcTable either as a swipeable banner plus a parallax list (HomeFragment), or, when the table is
 * empty, as a flipping pair of no-data images. Headset-plug broadcasts start and stop the meter
 * link. receiveDataHandlerEFM turns each meter state code into a move to the strip, blood,
 * measuring or result screen, or into an error dialog, reading and writing
 * PHCommon.activity_status to know which screen is in front. Readings ticked in HomeFragment's
 * adapter drive the action menu, deletion and CSV, Excel or PDF export, and a one-time notice can
 * copy readings from companion apps' content providers into the same table.
 */
package com.lorvevan.gmatesmartplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.desmond.parallaxviewpager.ParallaxFragmentPagerAdapter;
import com.desmond.parallaxviewpager.ParallaxViewPagerBaseActivity;
import com.lorvevan.gmatesmartplus.com.ADLOGTaskData;
import com.lorvevan.gmatesmartplus.com.CustomTabFactory;
import com.lorvevan.gmatesmartplus.com.DialogView;
import com.lorvevan.gmatesmartplus.com.GmateOnManager;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.PHPDF;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.gmatesmartplus.com.VersionChecker;
import com.lorvevan.gmatesmartplus.guide.InitOneActivity;
import com.lorvevan.gmatesmartplus.guide.User_Information;
import com.lorvevan.gmatesmartplus.msp.BloodInActivity;
import com.lorvevan.gmatesmartplus.msp.ChartActivity;
import com.lorvevan.gmatesmartplus.msp.DetailActivity;
import com.lorvevan.gmatesmartplus.msp.DeviceInActivity;
import com.lorvevan.gmatesmartplus.msp.ResultNewActivity;
import com.lorvevan.gmatesmartplus.settings.Setting;
import com.lorvevan.gmatesmartplus.util.DeviceSettingCommon;
import com.lorvevan.gmatesmartplus.util.StringUtils;
import com.lorvevan.libblecom.BLECom;
import com.lorvevan.libmicrocom.LibComOnParser;
import com.lorvevan.libsmartcom.LibComSmart;
import com.lorvevan.libsmartcom.LibCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The parallax base class supplies mHeader, mViewPager, mAdapter, mNumFragments and the header
 * size fields, none of which are declared here. This class fills them through initValues,
 * setupAdapter and scrollHeader, and assigns mHeader and mViewPager in initBaseFrame.
 */
public class HomeActivity  extends ParallaxViewPagerBaseActivity  {

    private static final String TAG					= "HomeActivity";
    /**
     * Ids handled by onCreateDialog; doMeterInitAction passes PROGRESS_DIALOG to show the wait
     * dialog while the meter link starts.
     */
    private static final int PROGRESS_DIALOG		= 0;
    private static final int USEDSTRIP_DIALOG		= 1;
    /**
     * Request codes for startActivityForResult. onActivityResult rebuilds the main view when the
     * first-run or user-info screen returns RESULT_OK. It clears the selection when the share
     * chooser started with REQ_USER_SHARE comes back, whatever its result.
     */
    private static final int REQ_USER_INFO 			= 1000;
    private static final int REQ_INIT_ONE 			= 2000;
    private static final int REQ_USER_SHARE 		= 3000;

    /**
     * Indexes accepted by ErrorDisplayDialog, each picking one title and message pair;
     * receiveDataHandlerEFM passes them as meter events arrive.
     */
    private static final int UI_ERRMSG_USED_STRIP			= 0x00;
    private static final int UI_ERRMSG_HIGH_TEMPERATURE		= 0x01;
    private static final int UI_ERRMSG_LOW_TEMPERATURE		= 0x02;
    private static final int UI_ERRMSG_HARDWARE				= 0x03;
    private static final int UI_ERRMSG_STRIP_OUT			= 0x04;
    private static final int UI_ERRMSG_NO_FINAL_QC			= 0x05;
    private static final int UI_ERRMSG_MAX_VOLUME			= 0x06;
    private static final int UI_ERRMSG_NO_AUTO_CODING		= 0x07;
    private static final int UI_ERRMSG_NOT_ENOUGH_BLOOD	= 0x08;
    private static final int UI_ERRMSG_LOW_BATTERY        	= 0x09;

    /**
     * Static because ViewPagerAdapter is a static nested class and stores the fragment it creates
     * here; it stays null until the pager builds page 0. The isCheckedConfrim flags of its adapter
     * items are the selection that the action menu, deletion and every export read, so those paths
     * need the page to exist first.
     */
    private static HomeFragment fragmentHome;

    private ImageView imageView_Toolbar_Settings;
    private ImageView imageView_Toolbar_Chart;
    private ImageView imageView_ActHome_ToList;
    private ImageView imageView_ActHome_ToPage;
    private FrameLayout frameLayout_ActHome_ToList;
    private FrameLayout frameLayout_ActHome_ToPage;
    private FrameLayout frameLayout_ActHome_ActionMenu;
    private LinearLayout linearLayout_ActHome_ActionMenuClose;
    private LinearLayout linearLayout_ActHome_ActionMenuShare;
    private LinearLayout linearLayout_ActHome_ActionMenuSMS;
    private LinearLayout linearLayout_ActHome_ActionMenuEmail;
    private LinearLayout linearLayout_ActHome_ActionMenuDelete;
    private ViewFlipper viewFlipper;

    private TabHost mTabHost;
    private ViewPager viewPager_ActHome_Banner;
    /**
     * Banner page in view. The banner's page listener, goNextPage and goPrevPage keep it current,
     * and it is broadcast as the "position" extra of MSG_HOME_TOP_SELECTED.
     */
    private int nCurSelePageIdx = 0;
    private HomeBannerAdapter homeBannerAdapter;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastsHandler recvHeadset = null;

    /**
     * Cached copies of the onboarding flags from the GMATESMART preferences, refreshed by
     * checkInitHistory and initMainView; doMeterInitAction starts the meter link only when both
     * are true.
     */
    private boolean initViewCheck	= false;
    private boolean initUserSetting = false;
    /**
     * Guards doMeterInitAction so a second plug event does not restart a link already started;
     * doMeterUninitAction clears it.
     */
    private boolean bInitRecOK		= false;
    /**
     * Lets onWindowFocusChanged run the onboarding check and the meter start only on the first
     * focus gain.
     */
    private boolean bFirst			= true;
    /**
     * Set when the user dismisses the no-final-QC dialog for an EFM meter. isQCDone accepts it in
     * place of QC status "3" until doMeterUninitAction clears it.
     */
    private boolean bCheckQC 		= false;
    /**
     * Raised by DeviceCheckErrorDialog and lowered when a meter reports a use value of 104. While
     * raised, the strip, blood, measuring and result events in receiveDataHandlerEFM return
     * without acting.
     */
    boolean device_error_flag = false;

    /**
     * The single progress dialog in use; every dialog path dismisses it before showing something
     * else, so two never stack.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Last error alert shown. Strip-wait events and headset changes dismiss it, and the
     * communication and device error dialogs replace it.
     */
    private DialogInterface popupDialog = null;

    /**
     * Year labels and, at the same index, that year's twelve month labels "01" to "12";
     * initSearchMonth rebuilds both.
     */
    private ArrayList<String> arrSearchYear = new ArrayList<String>();
    private List<List<String>> arrSearchMonth = new ArrayList<List<String>>();
    private int nIdxSearchOpt1 = 0;
    private int nIdxSearchOpt2 = 0;

    /**
     * Cancelled and cleared by checkInitialBatteryValue once a meter has been identified.
     */
    private TimerTask taskBatteryValue;
    private Timer timerBatteryValue;

    /**
     * measureEnd is cleared when a measuring event starts the watchdog and set when the result
     * arrives; the watchdog shows the communication error only if it is still false.
     */
    private boolean measureEnd;
    private boolean measureStart;
    /**
     * Watchdog for the latest measuring event; each new measuring event cancels the previous one
     * and replaces it.
     */
    private CountDownTimer timer = null;

    /**
     * Ticks counted by the watchdog. Its check fires when this reaches 10, and each new measuring
     * event resets it to 0.
     */
    private int ERRORCheckClassvalue = 0;
    /**
     * Value handed to the result screen: the library's glucose result, or the parsed AD value for
     * meters whose serial is empty or matches the EFM pattern.
     */
    private int glucoseResult;

    /**
     * Steps run in a fixed order. First come the views and click handlers, then initBaseFrame for
     * the pagers and header. The shared PHCommon context, the broadcast receivers, the two meter
     * libraries and the unit setting follow, and the BLE handler and the share notice come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ButterKnife.bind(this);
        PHLib.LOGe(TAG, "onCreate HomeActivity!!!!!!!!!!!!!!!!!!!!!!");

        imageView_Toolbar_Settings = (ImageView) findViewById(R.id.imageView_Toolbar_Settings);
        imageView_Toolbar_Chart = (ImageView) findViewById(R.id.imageView_Toolbar_Chart);
        // Toolbar icons open Settings or Chart; both helpers also record the new activity_status.
        imageView_Toolbar_Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSettings();
            }
        });

        imageView_Toolbar_Chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goChart();
            }
        });

        // Action-menu rows work on the readings ticked in HomeFragment's list.
        frameLayout_ActHome_ActionMenu = (FrameLayout)findViewById(R.id.frameLayout_ActHome_ActionMenu);
        linearLayout_ActHome_ActionMenuClose = (LinearLayout)findViewById(R.id.linearLayout_ActHome_ActionMenuClose);
        linearLayout_ActHome_ActionMenuShare = (LinearLayout)findViewById(R.id.linearLayout_ActHome_ActionMenuShare);
        linearLayout_ActHome_ActionMenuSMS = (LinearLayout)findViewById(R.id.linearLayout_ActHome_ActionMenuSMS);
        linearLayout_ActHome_ActionMenuEmail = (LinearLayout)findViewById(R.id.linearLayout_ActHome_ActionMenuEmail);
        linearLayout_ActHome_ActionMenuDelete = (LinearLayout)findViewById(R.id.linearLayout_ActHome_ActionMenuDelete);

        frameLayout_ActHome_ToList = (FrameLayout)findViewById(R.id.frameLayout_ActHome_ToList);
        imageView_ActHome_ToList = (ImageView)findViewById(R.id.imageView_ActHome_ToList);
        frameLayout_ActHome_ToPage = (FrameLayout)findViewById(R.id.frameLayout_ActHome_ToPage);
        imageView_ActHome_ToPage = (ImageView)findViewById(R.id.imageView_ActHome_ToPage);

        // Every action-menu row shares one listener, which tells them apart by view id.
        linearLayout_ActHome_ActionMenuClose.setOnClickListener(onActionMenuClickListener);
        linearLayout_ActHome_ActionMenuShare.setOnClickListener(onActionMenuClickListener);
        linearLayout_ActHome_ActionMenuSMS.setOnClickListener(onActionMenuClickListener);
        linearLayout_ActHome_ActionMenuEmail.setOnClickListener(onActionMenuClickListener);
        linearLayout_ActHome_ActionMenuDelete.setOnClickListener(onActionMenuClickListener);

        // Switches to the layout where the header is hidden and the other toggle is offered;
        // notifyDataSetChanged makes HomeFragment's list redraw for it. fragmentHome must already
        // exist when this runs.
        imageView_ActHome_ToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frameLayout_ActHome_ToPage.setVisibility(View.VISIBLE);
                frameLayout_ActHome_ToList.setVisibility(View.GONE);
                mHeader.setVisibility(View.GONE);
                fragmentHome.adapter.notifyDataSetChanged();
            }
        });

        // Reverse switch: the header and the first toggle come back, and the list is scrolled to
        // the top so it lines up with the restored header.
        imageView_ActHome_ToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frameLayout_ActHome_ToPage.setVisibility(View.GONE);
                frameLayout_ActHome_ToList.setVisibility(View.VISIBLE);
                mHeader.setVisibility(View.VISIBLE);
                fragmentHome.adapter.notifyDataSetChanged();
                fragmentHome.setListViewTop();
            }
        });

        // Must run before anything that calls initMainView. It assigns viewFlipper, the banner
        // pager, mViewPager and mHeader, which initMainView dereferences on every resume.
        initBaseFrame();

        // The shared context is set before any other PHCommon call made here.
        PHCommon.setCommonContext(this);
        PHCommon.getManageSuppliesInfo();

        // ACTION_HEADSET_PLUG is a sticky broadcast. Registering delivers the current plug state
        // at once, so BroadcastsHandler runs for the present state right after startup, not only
        // on later changes.
        recvHeadset = new BroadcastsHandler();
        registerReceiver(recvHeadset, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // The app's own broadcasts: other apps may not send them (the platform has the flag from API 33).
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(appBackgroudReceiver, new IntentFilter("MSG_APP_BACKGROUND"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(dealMsgGoResult, new IntentFilter("MSG_GO_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(appBackgroudReceiver, new IntentFilter("MSG_APP_BACKGROUND"));
            registerReceiver(dealMsgGoResult, new IntentFilter("MSG_GO_RESULT"));
        }

        // Both meter libraries are set up before the BLE handler is attached; PHCommon.unitSet
        // follows them.
        initGmateLibOn();
        initGmateLibSMART();
        PHCommon.unitSet();


        // BLE messages go to the same handler as the wired meter, so both paths share one state
        // switch and the same screen changes.
        BLECom.setReceiveDataHandlerBLE(receiveDataHandlerEFM);

        // The share notice is offered here only outside country code MX, while Home is the
        // recorded front screen (status 0x00) and the first-run flow is already done. After the
        // first-run screen leaves status 0x0E, onResume offers it instead.
        if(!PHCommon.checkCountryCode().equalsIgnoreCase("MX") && PHCommon.activity_status == 0x00){
            // initviewCheck is the same flag checkInitHistory uses to decide whether the first-run
            // screen is still needed.
            boolean initCheck = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE).getBoolean("initviewCheck", false);
            if(initCheck){
                showShareDataNoticePopUp();
            }

        }
    }

    /**
     * Runs its check at most once per install, because the shareNoticeCheck flag is written after
     * the first pass whether or not a dialog was shown. The dialog appears only when a companion
     * package is launchable and at least one companion passes the version test. OK imports from
     * every launchable companion; No just closes it.
     */
    private void showShareDataNoticePopUp() {

        if(!isFirstShareNotice()) {
            boolean isSmartAppExist = isLaunchedApp("com.lorvevan.gmatesmart");
            boolean isOnAppExist = isLaunchedApp("com.lorvevan.gmateon");

            if(isSmartAppExist || isOnAppExist) {
                boolean isSmartVersionValid = isPossibleAppSendingData("com.lorvevan.gmatesmart");
                boolean isOnVersionValid = isPossibleAppSendingData("com.lorvevan.gmateon");

                if(isSmartVersionValid || isOnVersionValid) {
                    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.data_share_popup_view,null);
                    Dialog dialog = DialogView.getDefaultDialog(this,view);
                    TextView messageTv = (TextView)view.findViewById(R.id.tv_msg);
                    messageTv.setText(getResources().getString(R.string.prev_data_share_msg));

                    TextView okTv = (TextView)view.findViewById(R.id.tv_ok);
                    ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
                    okTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The import runs inside this click and closes the dialog itself when
                            // done.
                            progressBar.setVisibility(View.VISIBLE);
                            getDataFromOldGmateVersion(isSmartAppExist,isOnAppExist,progressBar,dialog);
                        }
                    });


                    TextView noTv = (TextView)view.findViewById(R.id.tv_no);
                    noTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();

                        }
                    });

                    dialog.show();
                }

            }
            // Written even when no companion app qualifies, so the check never repeats.
            SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("shareNoticeCheck",true);
            editor.commit();
        }


    }

    /**
     * True when the package has a launcher intent. A missing package, or one with no launcher
     * activity, yields null and so false.
     */
    private boolean isLaunchedApp(String packageName){
        PackageManager packageManger = getPackageManager();
        Intent mIntent = packageManger.getLaunchIntentForPackage(packageName);
        return mIntent != null;

    }

    /**
     * Reads the installed versionName and passes it to VersionChecker.isOldVer against a
     * per-package minimum, "2.4.0" for the first companion and "2.1.6" for the second; only a
     * return of 1 counts as able to send. A package that is not installed throws
     * NameNotFoundException, which the catch turns into false. A null versionName or any other
     * package name also gives false.
     */
    private boolean isPossibleAppSendingData(String pkgName){
        boolean isValid = false;
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName,0);
            String version  = packageInfo.versionName;
            if(version != null)
            {
                if(pkgName.equalsIgnoreCase("com.lorvevan.gmatesmart")){
                    if(VersionChecker.isOldVer("2.4.0",version.trim()) == 1){
                        isValid = true;
                    }

                }
                else if(pkgName.equalsIgnoreCase("com.lorvevan.gmateon")){
                    if(VersionChecker.isOldVer("2.1.6",version.trim()) == 1){
                        isValid = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Returns the stored shareNoticeCheck flag: true once the notice has been handled, so
     * showShareDataNoticePopUp proceeds only while it is false.
     */
    private boolean isFirstShareNotice(){
        SharedPreferences sharedPreferences = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("shareNoticeCheck",false);
    }

    /**
     * Copies each launchable companion's readings into the local table. It then sets
     * activity_status to 0x0E so that backToMainActivity skips its early return for 0x00 and
     * starts Home, which sets the status back to 0x00. The progress bar and dialog are closed
     * last.
     */
    private void getDataFromOldGmateVersion(boolean isSmartAppExist, boolean isOnAppExist, ProgressBar progressBar, Dialog dialog) {
       progressBar.setVisibility(View.VISIBLE);
        SmartDBHelper smartDBHelper = new SmartDBHelper(getApplicationContext());
        ContentResolver contentResolver = getContentResolver();
        if(isSmartAppExist)
        {
            insertData(smartDBHelper,contentResolver,StringUtils.SMART_CONTENT_URI);
        }
        if(isOnAppExist){
            insertData(smartDBHelper,contentResolver,StringUtils.ON_CONTENT_URI);
        }

        PHCommon.activity_status = 0x0E;
        backToMainActivity();

        progressBar.setVisibility(View.GONE);
        dialog.dismiss();

    }

    /**
     * Copies every row of the provider's cursor into glcTable by column position 0 to 10. The
     * provider's columns must therefore come in the order date, time, glc, commantImage, commant,
     * dateTime, unit, advalue, tempvalue, fwver, serialNum. A null cursor inserts nothing. Rows
     * are appended without checking for existing ones, so importing the same provider twice stores
     * its readings twice.
     */
    private void insertData(SmartDBHelper smartDBHelper, ContentResolver contentResolver, Uri contentUri) {

        Cursor cursor = contentResolver.query(contentUri,
                null,
                null,
                null,
                null);

        if(cursor != null){
            SQLiteDatabase sqLiteDatabase = smartDBHelper.getWritableDatabase();
            while(cursor.moveToNext()){


                ContentValues content = new ContentValues();
                content.put("date", cursor.getString(0));
                content.put("time", cursor.getString(1));
                content.put("glc", cursor.getString(2));
                content.put("commantImage", cursor.getString(3));
                content.put("commant", cursor.getString(4));
                // dateTime is read as a long; it is the value selectedDBDelete later deletes by.
                content.put("dateTime", cursor.getLong(5));
                content.put("unit", cursor.getString(6));
                content.put("advalue", cursor.getString(7));
                content.put("tempvalue", cursor.getString(8));
                content.put("fwver", cursor.getString(9));
                content.put("serialNum", cursor.getString(10));




                sqLiteDatabase.insert("glcTable",
                        null,
                        content);
            }

            cursor.close();
            smartDBHelper.close();
        }

    }


    private View.OnClickListener onActionMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.linearLayout_ActHome_ActionMenuClose){
                hideActionMenu();
            }else if(v.getId() == R.id.linearLayout_ActHome_ActionMenuShare){
                // Share always produces a PDF attachment.
                sendShare("PDF");
            }else if(v.getId() == R.id.linearLayout_ActHome_ActionMenuSMS){
                // Only the first checked reading is sent; showActionMenu shows the SMS row only
                // when exactly one is checked.
                for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
                    if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                        PHCommon.sendSMS(i,HomeActivity.this);

                        break;
                    }
                }
                hideActionMenu();
            }else if(v.getId() == R.id.linearLayout_ActHome_ActionMenuEmail){
                // Choice index 1 sends a PDF and 2 an Excel file; any other index, including 0,
                // sends a CSV. The menu is closed and the selection cleared after sending.
                PHLib.onPopSelect("", PHCommon.getAttatchOptions(), HomeActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        if(which == 1){
                            sendEmail("PDF");
                        }else if(which == 2){
                            sendEmail("EXCEL");
                        }else{
                            sendEmail("CSV");
                        }

                        hideActionMenu();
                    }
                });
            }else if(v.getId() == R.id.linearLayout_ActHome_ActionMenuDelete){
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage(R.string.DELETEMESSAGE)
                        .setCancelable(false)
                        .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // selectedDBDelete runs before hideActionMenu because
                                // hideActionMenu clears the isCheckedConfrim flags the delete
                                // reads. The views are then rebuilt from the table, and the banner
                                // fragments are told the current page again.
                                selectedDBDelete();
                                hideActionMenu();
                                initMainView();
                                fragmentHome.initListData();

                                Intent intent = new Intent("MSG_HOME_TOP_SELECTED");
                                intent.putExtra("position", nCurSelePageIdx);
                                sendBroadcast(intent);
                            }
                        })
                        .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alert = builder.create();
                alert.setTitle(getResources().getString(R.string.DELETEDialogTitle));
                alert.show();
            }
        }
    };

    /**
     * Shows the menu and counts the checked readings; the SMS row appears only for exactly one.
     * Example: two checked readings give nCheckCnt 2, so SMS is hidden.
     */
    public void showActionMenu(){
        frameLayout_ActHome_ActionMenu.setVisibility(View.VISIBLE);

        int nCheckCnt = 0;

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                nCheckCnt++;
            }
        }

        if(nCheckCnt == 1){
            linearLayout_ActHome_ActionMenuSMS.setVisibility(View.VISIBLE);
        }else{
            linearLayout_ActHome_ActionMenuSMS.setVisibility(View.GONE);
        }
    }

    /**
     * Closing the menu also unchecks every reading and reloads the list, so the next menu starts
     * with an empty selection.
     */
    public void hideActionMenu(){
        frameLayout_ActHome_ActionMenu.setVisibility(View.GONE);

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            fragmentHome.adapter.items.get(i).isCheckedConfrim = false;
        }

        fragmentHome.initListData();
    }

    /**
     * Each focus gain scrolls the list to the top. On the first gain only, if checkInitHistory
     * opened an onboarding screen the method returns without touching the meter; otherwise a meter
     * already plugged in is started.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus){
            if(fragmentHome != null){
                fragmentHome.setListViewTop();
            }

            if(bFirst){
                bFirst = false;

                if(checkInitHistory()){
                    return;
                }

                if(LibCommon.nHeadsetStat == LibCommon.METER_PLUGED){
                    doMeterInitAction();
                }
            }
        }
    }

    /**
     * The parser gets GmateOnManager's handler and auto mode before initLibComOnParser runs, so
     * its settings are in place at init.
     */
    private void initGmateLibOn() {
        GmateOnManager.initGmateOnManager(this);
        GmateOnManager.initTTS();

        PHCommon.libComOnParser = new LibComOnParser(this);
        PHCommon.libComOnParser.setReceiveDataHandler(GmateOnManager.handlerRecvDataOnParser);
        PHCommon.libComOnParser.nOperationMode = LibComOnParser.OPERATION_AUTO;
        PHCommon.libComOnParser.initLibComOnParser();
    }

    /**
     * Creates the smart library instance in PHCommon and runs DeviceSettingCommon's model check
     * once for each of the two model strings.
     */
    private void initGmateLibSMART(){
        PHCommon.libComSmart = new LibComSmart(this);
        DeviceSettingCommon.InitDeviceModelCheck(getApplicationContext(),getApplicationContext().getResources().getString(R.string.efm));
        DeviceSettingCommon.InitDeviceModelCheck(getApplicationContext(),getApplicationContext().getResources().getString(R.string.msp));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("MyTAg ", "Result Code" + requestCode);

        // Both onboarding screens return here; on RESULT_OK the main view is rebuilt with the new
        // flags and record count.
        if (requestCode == REQ_USER_INFO || requestCode == REQ_INIT_ONE) {
            if (resultCode == RESULT_OK) {
                PHLib.LOGe(TAG, "######## onActivityResult initMainView nHeadsetStat:" + LibCommon.nHeadsetStat);

                initMainView();
            }
        }else if(requestCode == REQ_USER_SHARE){
            // Any return from the share chooser clears the selection and closes the menu.
            hideActionMenu();
        }
    }

    /**
     * Unregisters the three receivers registered in onCreate, each once, before the base teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(recvHeadset);
        unregisterReceiver(appBackgroudReceiver);
        unregisterReceiver(dealMsgGoResult);
        super.onDestroy();
    }

    /**
     * initValues runs first because the header sizes feed the parallax base. mViewPager is
     * assigned before initialiseTabHost, whose tab listener moves it, and mHeader is assigned
     * before setupAdapter and before any scrollHeader call.
     */
    private void initBaseFrame(){
        initValues();

        homeBannerAdapter = new HomeBannerAdapter(getSupportFragmentManager());
        setMainImageAnimation();

        viewPager_ActHome_Banner = (ViewPager)findViewById(R.id.viewPager_ActHome_Top);
        viewPager_ActHome_Banner.setAdapter(homeBannerAdapter);

        viewPager_ActHome_Banner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int nPageIdx) {
                // Keeps the index for goNextPage and goPrevPage and tells the banner fragments
                // which page is selected.
                nCurSelePageIdx = nPageIdx;

                Intent intent = new Intent("MSG_HOME_TOP_SELECTED");
                intent.putExtra("position", nCurSelePageIdx);
                sendBroadcast(intent);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        initialiseTabHost();
        mHeader = findViewById(R.id.header);
        setupAdapter();
    }

    /**
     * Loads both no-data images into the flipper and cycles them every 2000 ms with fade
     * animations, starting from the first. initMainView shows the flipper only when the table is
     * empty.
     */
    private void setMainImageAnimation()
    {
        viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        viewFlipper.addView(getNodataImageView(getResources().getDrawable(R.drawable.nodata_smart)));
        viewFlipper.addView(getNodataImageView(getResources().getDrawable(R.drawable.nodata_on)));

        Animation in = AnimationUtils.loadAnimation(this,R.anim.fade_in_main);
        viewFlipper.setInAnimation(in);

        Animation out = AnimationUtils.loadAnimation(this,R.anim.fade_out_main);
        viewFlipper.setOutAnimation(out);

        viewFlipper.startAnimation(in);
        viewFlipper.setFlipInterval(2000);
        viewFlipper.setDisplayedChild(0);
        viewFlipper.setAutoStart(true);

        viewFlipper.startFlipping();

    }

    /**
     * The drawable is set as the background, which fills the view's bounds.
     */
    private ImageView getNodataImageView(Drawable drawable) {
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackground(drawable);

        return imageView;
    }

    /**
     * Pause starts PHCommon's transition timer and the next resume stops it; the pair brackets the
     * time spent away from this screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PHCommon.startActivityTransitionTimer();
    }

    /**
     * Each resume rebuilds the main view from the current record count. With Home as the recorded
     * front screen (0x00), the banner is refreshed and moved to page 0 when records exist. When
     * the first-run screen left status 0x0E, the share notice is offered outside MX.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PHCommon.stopActivityTransitionTimer();

        PHLib.LOGe(TAG, "onResume activity_status:" + String.format("%d", PHCommon.activity_status) );

        initMainView();

        if(PHCommon.activity_status == 0x00) {
            homeBannerAdapter.notifyDataSetChanged();

            int nCount = readDBCount();

            if(nCount > 0){
                viewPager_ActHome_Banner.setCurrentItem(0, true);
            }


        }
        else if(PHCommon.activity_status == 0x0E){

            if(!PHCommon.checkCountryCode().equalsIgnoreCase("MX")){
                showShareDataNoticePopUp();
            }

        }


    }



    /**
     * Moves one page forward and clamps to the last record. Example: with 3 records and index 2,
     * the index becomes 3, is clamped back to 2 and the pager stays. With no records the index
     * becomes -1.
     */
    public void goNextPage(){
        nCurSelePageIdx++;

        int nCount = readDBCount();

        if(nCurSelePageIdx >= nCount){
            nCurSelePageIdx = nCount - 1;
        }

        viewPager_ActHome_Banner.setCurrentItem(nCurSelePageIdx, true);
    }

    /**
     * Moves back one page, never below 0.
     */
    public void goPrevPage(){
        nCurSelePageIdx--;

        if(nCurSelePageIdx < 0){
            nCurSelePageIdx = 0;
        }

        viewPager_ActHome_Banner.setCurrentItem(nCurSelePageIdx, true);
    }

    /**
     * One HomeTopFragment per stored reading, each told its position. getCount queries the table
     * on every call. POSITION_NONE makes notifyDataSetChanged recreate every page, so imports and
     * deletions appear on the next refresh.
     */
    private class HomeBannerAdapter extends FragmentPagerAdapter {

        public HomeBannerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new HomeTopFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return readDBCount();
        }
    }


    /**
     * setup() must come before tabs are added, since this TabHost is not inside a TabActivity. The
     * background is fully transparent, a tab change moves mViewPager to the same index, and only
     * one tab, "TAB1", is added.
     */
    private void initialiseTabHost() {

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        mTabHost.setup();
        mTabHost.setBackgroundColor(Color.parseColor("#00000000"));

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int pos = mTabHost.getCurrentTab();

                mViewPager.setCurrentItem(pos);
            }
        });

        TabHost.TabSpec spec;


        spec = mTabHost.newTabSpec("TAB1");
        AddTab(mTabHost, spec, "TAB1", "", 0);
    }

    /**
     * Builds the tab indicator from co_tabdetailindicator with the given title and subtitle; a
     * resource id of 0 hides the icon instead of setting it. Tab content comes from
     * CustomTabFactory.
     */
    private void AddTab(TabHost mTabHost,
                        TabHost.TabSpec spec,
                        String strTitle,
                        String strSubTitle,
                        int nResId)
    {
        spec.setContent(new CustomTabFactory(this));
        View tabIndicator = LayoutInflater.from(this).inflate(
                R.layout.co_tabdetailindicator,
                mTabHost.getTabWidget(),
                false);

        final TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(strTitle);

        final TextView subtitle = (TextView) tabIndicator.findViewById(R.id.subtitle);
        subtitle.setText(strSubTitle);

        final ImageView logo = (ImageView) tabIndicator.findViewById(R.id.icon);

        if(nResId != 0){
            logo.setImageResource(nResId);
        }else{
            logo.setVisibility(View.GONE);
        }

        spec.setIndicator(tabIndicator);
        mTabHost.addTab(spec);
    }

    /**
     * Sizes come from dimension resources. mMinHeaderTranslation is the furthest scrollHeader may
     * move the header up, leaving tab_height of it on screen. Example: min_header_height 200 px
     * and tab_height 50 px give -150, so the header stops with 50 px still visible. One fragment
     * is used.
     */
    @Override
    protected void initValues() {
        int tabHeight =  getResources().getDimensionPixelSize(
                R.dimen.tab_height);

        mMinHeaderHeight = getResources().getDimensionPixelSize(
                R.dimen.min_header_height)- PHLib.dpToPixel(0, this);

        mHeaderHeight = getResources().getDimensionPixelSize(
                R.dimen.header_height)- PHLib.dpToPixel(0, this);

        mMinHeaderTranslation = -mMinHeaderHeight + tabHeight;
        mNumFragments = 1;
    }

    /**
     * Saves the header's current vertical offset under "header_translation_y" before the base
     * state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putFloat("header_translation_y",
                mHeader.getTranslationY());
        super.onSaveInstanceState(outState);
    }

    /**
     * The adapter is created once and reused; the offscreen limit equals the page count, so the
     * single page is always kept.
     */
    @Override
    protected void setupAdapter() {
        if (mAdapter == null) {
            mAdapter = new ViewPagerAdapter(getSupportFragmentManager(),
                    mNumFragments);
        }

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOffscreenPageLimit(mNumFragments);
    }

    /**
     * Follows the scroll but never beyond mMinHeaderTranslation. Example: scrollY 80 gives -80,
     * while scrollY 400 gives -400, which the max raises to -150 in the initValues example.
     */
    @Override
    protected void scrollHeader(int scrollY) {
        float newY = Math.max(-scrollY, mMinHeaderTranslation);
        mHeader.setTranslationY(newY);
    }

    /**
     * Lists every year from the first to the last stored reading, inclusive, swapping the ends if
     * they come back reversed, and gives each year the labels "01" to "12". Example: readings
     * whose first and last fall in adjacent years give two year labels and two month lists.
     */
    private void initSearchMonth(){
        arrSearchYear.clear();
        arrSearchMonth.clear();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");

        int nStartYear = PHLib.convertToInt(formatter.format(PHCommon.readFirstDBDate()));
        int nEndYear = PHLib.convertToInt(formatter.format(PHCommon.readLastDBDate()));

        if(nStartYear > nEndYear){
            int nTemp = nStartYear;
            nStartYear = nEndYear;
            nEndYear = nTemp;
        }

        int nDiff = (nEndYear - nStartYear) + 1;

        for(int i = 0; i < nDiff; i++){
            arrSearchYear.add(String.format("%d", nStartYear++));

            List<String> arrTmpMonth = new ArrayList<String>();

            for(int j = 0; j < 12; j++){
                arrTmpMonth.add(String.format("%02d", j + 1));
            }

            arrSearchMonth.add(arrTmpMonth);
        }
    }


    /**
     * Reads the onboarding flags and, if one is missing, opens the matching screen for a result.
     * The first-run screen (status 0x0E) takes priority over user information (0x0D). Returns true
     * when a screen was opened.
     */
    private boolean checkInitHistory(){
        SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        initViewCheck	= pref.getBoolean("initviewCheck", false);
        initUserSetting = pref.getBoolean("initUserSetting", false);

        PHLib.LOGe(TAG, "################## onRestart initViewCheck: " + initViewCheck);
        PHLib.LOGe(TAG, "################## onRestart initUserSetting: " + initUserSetting);

        if(!initViewCheck){
            Intent intent = new Intent(this, InitOneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQ_INIT_ONE);
            overridePendingTransition(R.anim.fade_in, R.anim.hold);
            PHCommon.activity_status = 0x0E;

            return true;

        }else if(!initUserSetting){
            Intent intent = new Intent(this, User_Information.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQ_USER_INFO);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            PHCommon.activity_status = 0x0D;

            return true;
        }

        return false;
    }

    /**
     * With at least one reading, the banner, list pager, header and list toggle are shown and the
     * no-data flipper is hidden; with none, only the flipper stays. Either way the page-mode
     * toggle is hidden, and the banner adapter is refreshed so its page count follows the table.
     */
    private void initMainView(){
        SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        initViewCheck	= pref.getBoolean("initviewCheck", false);
        initUserSetting = pref.getBoolean("initUserSetting", false);

        PHLib.LOGe(TAG, "################## onRestart initViewCheck: " + initViewCheck);
        PHLib.LOGe(TAG, "###############x### onRestart initUserSetting: " + initUserSetting);

        int nCount = readDBCount();

        if(nCount > 0){
            viewFlipper.setVisibility(View.GONE);
            viewPager_ActHome_Banner.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            frameLayout_ActHome_ToPage.setVisibility(View.GONE);
            frameLayout_ActHome_ToList.setVisibility(View.VISIBLE);
            mHeader.setVisibility(View.VISIBLE);
        }else{
            viewFlipper.setVisibility(View.VISIBLE);
            viewPager_ActHome_Banner.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            frameLayout_ActHome_ToPage.setVisibility(View.GONE);
            frameLayout_ActHome_ToList.setVisibility(View.GONE);
            mHeader.setVisibility(View.GONE);
        }

        homeBannerAdapter.notifyDataSetChanged();
    }

    /**
     * Dismisses any showing progress dialog, then builds the new one with ProgressDialog.show,
     * which already displays it. doMeterInitAction calls this method directly, so nothing else
     * shows the returned dialog. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        if(progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        switch ( id ) {
            case PROGRESS_DIALOG:
                progressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.DialogTitle1),
                        getResources().getString(R.string.DialogMessage1), true);
                return progressDialog ;

            case USEDSTRIP_DIALOG:
                progressDialog = ProgressDialog.show(this,
                        getResources().getString(R.string.USEDSTRIPERRORTITLE),
                        getResources().getString(R.string.USEDSTRIPERROR), true);
                return progressDialog ;

            default :
                return null ;
        }
    }

    /**
     * Back first leaves page mode if its toggle is showing; otherwise it asks before PHLib.killApp
     * ends the app. Volume and menu keys are consumed so they do nothing here. Any other key
     * returns false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(frameLayout_ActHome_ToPage.getVisibility() == View.VISIBLE){
                frameLayout_ActHome_ToPage.setVisibility(View.GONE);
                frameLayout_ActHome_ToList.setVisibility(View.VISIBLE);
                mHeader.setVisibility(View.VISIBLE);
                fragmentHome.adapter.notifyDataSetChanged();
                fragmentHome.setListViewTop();
            }else{
                String strTitle = getResources().getString(R.string.app_name);
                String strMsg = getResources().getString(R.string.QuitAlert);
                String strYES = getResources().getString(R.string.YES);
                String strNO = getResources().getString(R.string.NO);

                new AlertDialog.Builder(this)
                        .setTitle( strTitle )
                        .setMessage( strMsg )
                        .setPositiveButton(strYES, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                PHLib.killApp(HomeActivity.this);
                            }
                        })
                        .setNegativeButton(strNO, null).show();
            }

            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.d("My Tag","KEYCODE_VOLUME_DOWN Clicked!");

                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:

                return true;

            case KeyEvent.KEYCODE_MENU:
                Log.d("My Tag","KEYCODE_MENU Clicked!");

                return true;
        }

        return false;
    }


    /**
     * Each index picks its title and message, and the progress dialog is closed before any alert.
     * For EFM meters the OK button also acts: after a strip-out error it sends a fixed command
     * through LibComSmart.sendHEX. After a no-final-QC error it sets bCheckQC, so isQCDone passes
     * from then on.
     */
    public void ErrorDisplayDialog( final int errorIndex )
    {
        String msg = "";
        String title  = "";

        switch ( errorIndex ) {
            case UI_ERRMSG_USED_STRIP:
                msg = getResources().getString(R.string.USEDSTRIPERROR);
                title  = getResources().getString(R.string.USEDSTRIPERRORTITLE);
                break;

            case UI_ERRMSG_HIGH_TEMPERATURE:
                msg = getResources().getString(R.string.TemperatureErrorMessage);
                title  = getResources().getString(R.string.HITEMPERROR);
                break;

            case UI_ERRMSG_LOW_TEMPERATURE:
                msg = getResources().getString(R.string.TemperatureErrorMessage);
                title  = getResources().getString(R.string.LOWTEMPERROR);
                break;

            case UI_ERRMSG_HARDWARE:
                msg = getResources().getString(R.string.HARDWAREERROR);
                title  = getResources().getString(R.string.ERROR);
                break;

            case UI_ERRMSG_STRIP_OUT:
                msg = getResources().getString(R.string.STRIPOUT);
                title  = getResources().getString(R.string.STRIPOUTTITLE);
                break;

            case UI_ERRMSG_NO_FINAL_QC:
                msg = getResources().getString(R.string.QC_ERROR_MESSAGE);
                title  = getResources().getString(R.string.QC_ERROR_TITLE);
                break;

            case UI_ERRMSG_MAX_VOLUME:
                msg = getResources().getString(R.string.SIDE_VOLUME_TOUCH_ERROR_MESSAGE);
                title  = getResources().getString(R.string.SIDE_VOLUME_TOUCH_ERROR_TITLE);
                break;

            case UI_ERRMSG_NO_AUTO_CODING:
                msg = getResources().getString(R.string.AUTOCODINGERROR_MESSAGE);
                title  = getResources().getString(R.string.AUTOCODINGERROR_TITLE);
                break;

            case UI_ERRMSG_NOT_ENOUGH_BLOOD:
                msg = "";
                title  = "";
                break;

            case UI_ERRMSG_LOW_BATTERY:
                // The low battery message is a fixed English string with an empty title.
                msg = "Low battery error!";
                title  = "";
                break;
        }

        if(progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        // An empty message shows nothing. Example: UI_ERRMSG_NOT_ENOUGH_BLOOD leaves msg "", so
        // only the progress dialog is closed and popupDialog keeps its previous value.
        if( msg != null && msg.length() > 0 )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setCancelable(false).setNegativeButton( getResources().getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();

                            if(errorIndex == UI_ERRMSG_STRIP_OUT && LibComSmart.nMeterType == LibCommon.METER_TYPE_EFM){
                                LibComSmart.sendHEX("28 21 34 43 29");
                            }
                            else if(errorIndex == UI_ERRMSG_NO_FINAL_QC && LibComSmart.nMeterType == LibCommon.METER_TYPE_EFM){
                                bCheckQC = true;
                            }
                        }
                    });
            builder.setTitle(title);
            builder.create();
            popupDialog = builder.show();
        }
    }

    /**
     * Shows the communication error after closing the progress dialog and any earlier popup, so
     * one alert is on screen.
     */
    public void comCheckErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.COM_ERROR_MESSAGE)).setCancelable(false).setNegativeButton( getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.setTitle(getResources().getString(R.string.COM_ERROR_TITLE));
        builder.create();

        if(progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        // The new alert always becomes popupDialog, so later strip-wait events and plug changes
        // can dismiss it.
        if(popupDialog == null){
            popupDialog = builder.show();
        } else {
            popupDialog.dismiss();
            popupDialog = builder.show();
        }
    }

    /**
     * Returns to Home and raises device_error_flag before the alert, so strip and measuring events
     * that follow are ignored. The flag stays up until a CONNECT_2 or CONNECT_8 event with use
     * value 104 clears it.
     */
    public void DeviceCheckErrorDialog()
    {
        backToMainActivity();
        device_error_flag = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.CorrectDeviceMessage)).setCancelable(false).setNegativeButton( getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        builder.setTitle(getResources().getString(R.string.CorrectDeviceTitle));
        builder.create();

        if(progressDialog != null && progressDialog.isShowing() ){
            progressDialog.dismiss();
        }

        if(popupDialog == null){
            popupDialog = builder.show();
        }
        else{
            popupDialog.dismiss();
            popupDialog = builder.show();
        }

    }

    /**
     * Stops the library link and clears bInitRecOK and bCheckQC, so the next plug-in starts a
     * fresh link and QC must be confirmed again.
     */
    private void doMeterUninitAction(){
        PHLib.LOGe(TAG, "######## doMeterUninitAction nHeadsetStat:" + LibCommon.nHeadsetStat);

        LibComSmart.stopSmartCom();

        bInitRecOK = false;
        bCheckQC = false;
    }

    /**
     * Does nothing while PHCommon.wasInBackground is set, before onboarding is complete, with no
     * meter plugged in, or when a link was already started. Otherwise it marks the link started,
     * shows the wait dialog, stops and restarts the library, and points it at
     * receiveDataHandlerEFM.
     */
    private void doMeterInitAction(){
        PHLib.LOGe(TAG, "######## doMeterInitAction  wasInBackground:" + PHCommon.wasInBackground );

        if(PHCommon.wasInBackground) {
            PHLib.LOGe(TAG, "######## doMeterInitAction App INIT not performed!!!!  wasInBackground:" + PHCommon.wasInBackground );
            return;
        }

        if( initViewCheck && initUserSetting)
        {
            if(LibCommon.nHeadsetStat != LibCommon.METER_PLUGED){
                PHLib.LOGe(TAG, "######## doMeterInitAction Headset is not pluged nHeadsetStat:" + LibCommon.nHeadsetStat);
                return;
            }
            else if(bInitRecOK == true){
                PHLib.LOGe(TAG, "######## doMeterInitAction is already INIT! bInitRecOK:" + bInitRecOK);
                return;
            }

            PHLib.LOGe(TAG, "doMeterInitAction###################### : bInitRecOK: " + bInitRecOK );

            // Marked before the restart, so any later call returns at the guard above until
            // doMeterUninitAction clears it.
            bInitRecOK = true;

            onCreateDialog( PROGRESS_DIALOG );

            LibComSmart.stopSmartCom();
            LibComSmart.startLibComSmart();
            LibComSmart.setReceiveDataHandlerSmartEFM(receiveDataHandlerEFM);
        }else{
            PHLib.LOGe(TAG, "######## doMeterInitAction App INIT not performed!!!!  initViewCheck:" + initViewCheck + " initUserSetting:" + initUserSetting);
        }
    }


    /**
     * Acts only when the "background" extra is true: the meter link is stopped unless
     * PHCommon.checkBatterySmart reports true. The intent must carry extras, since getExtras is
     * dereferenced directly.
     */
    private final BroadcastReceiver appBackgroudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean bBackgroud = bundle.getBoolean("background");

            PHLib.LOGe(TAG, "############### appBackgroudReceiver!!!! ############## : bBackgroud : "+ bBackgroud );

            if(bBackgroud){
                if(!PHCommon.checkBatterySmart()) {
                    doMeterUninitAction();
                }
            }
        }
    };

    /**
     * Passes the "glc_result" extra to goResultActivity; Bundle.getInt gives 0 when the key is
     * missing.
     */
    private final BroadcastReceiver dealMsgGoResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int nResult = bundle.getInt("glc_result");

            goResultActivity(nResult);
        }
    };

    /**
     * Animated form of the method below.
     */
    private void backToMainActivity() {
        backToMainActivity(true);
    }

    /**
     * Returns at once if Home is already the recorded front screen. Otherwise CLEAR_TOP with
     * SINGLE_TOP finishes whatever sits above this Home instance and reuses it, then the status is
     * set to 0x00. Example: from the result screen at 0x04, the result screen closes and the
     * status becomes 0x00.
     */
    private void backToMainActivity(boolean withAnimation) {
        if (PHCommon.activity_status == 0x00) {
            return;
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        if (withAnimation) {
            overridePendingTransition(R.anim.fade_in, R.anim.zoom_exit);
        }
        PHCommon.activity_status = 0x00;
     }



    /**
     * Created while the activity is constructed, so it runs on the main thread's looper. msg.arg1
     * carries a LibComSmart state code, and each case updates state, changes screen or shows a
     * dialog.
     */
    private Handler receiveDataHandlerEFM = new Handler() {
        public void handleMessage( Message msg )
        {
            int nCmd = msg.arg1;

            switch( nCmd ) {

                // Intermediate connection steps need no action.
                case LibComSmart.APP_STAT_CONNECT_1:
                case LibComSmart.APP_STAT_CONNECT_5:
                case LibComSmart.APP_STAT_CONNECT_6:
                case LibComSmart.APP_STAT_CONNECT_7:
                    break;

                // meter identified
                case LibComSmart.APP_STAT_CONNECT_2:
                    // The serial number is copied before the use check, so it is stored even for a
                    // rejected meter.
                    PHCommon.sSerialNumber = LibComSmart.sSerialNo;
                    // Only a use value of 104 clears device_error_flag; any other value shows the
                    // device error and stops handling this message.
                    if (LibComSmart.nMeterUse == 104) {
                        device_error_flag = false;
                    }
                    else {
                        DeviceCheckErrorDialog();
                        return;
                    }

                    break;

                // QC status received
                case LibComSmart.APP_STAT_CONNECT_3:
                    // A QC status other than "3", without an earlier acknowledgement from the
                    // user, shows the no-final-QC dialog.
                    if(!isQCDone()){
                        ErrorDisplayDialog( UI_ERRMSG_NO_FINAL_QC );
                    }
                    break;

                // firmware version received
                case LibComSmart.APP_STAT_CONNECT_4:
                    PHCommon.sFwverResult = LibComSmart.sFWVersion;
                    break;

                // meter information complete
                case LibComSmart.APP_STAT_CONNECT_8:
                    if(!isQCDone()){
                        ErrorDisplayDialog( UI_ERRMSG_NO_FINAL_QC );
                    }

                    // A meter reporting use 104 is accepted as is. Otherwise a ten-character
                    // serial beginning "301" is accepted as an EFM meter, with QC status forced to
                    // "3" so isQCDone passes. Example: a 10-character serial starting "301"
                    // passes, while a 9-character one or one starting "302" gets the device error.
                    if(LibComSmart.nMeterUse == 104){
                        device_error_flag = false;
                    }
                    else
                    if(LibComSmart.sSerialNo.length() == 10 && LibComSmart.sSerialNo.substring(0, 3).equals("301")){
                        LibComSmart.nMeterType = LibCommon.METER_TYPE_EFM;
                        LibComSmart.sQCStatus = "3";
                    }
                    else{
                        DeviceCheckErrorDialog();
                        return;
                    }

                    // Accepted meters of either kind are recorded in PHCommon with meter kind 104,
                    // the serial and the firmware version.
                    PHCommon.nMeterKind = 104;
                    PHCommon.sSerialNumber = LibComSmart.sSerialNo;
                    PHCommon.sFwverResult = LibComSmart.sFWVersion;

                    // When PHCommon.checkBatterySmart is true, any battery timer left over is
                    // cancelled.
                    if(PHCommon.checkBatterySmart()){
                        checkInitialBatteryValue();
                    }

                    break;


                // waiting for strip
                case LibComSmart.APP_STAT_WAIT_STRIP_1:
                    // Events after a device error are ignored.
                    if(device_error_flag){
                        return;
                    }

                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }

                    // The device-in screen opens only when QC is done; otherwise Home stays, with
                    // the QC dialog already shown.
                    if (isQCDone())
                    {
                        if(popupDialog != null){
                            popupDialog.dismiss();
                            popupDialog = null;
                        }

                        goDeviceInActivity();
                        PHLib.LOG(TAG, "스트립 대기 상태1");
                    }
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_2:
                    if(device_error_flag){
                        return;
                    }

                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }

                    if(isQCDone())
                    {
                        if(popupDialog != null)
                        {
                            popupDialog.dismiss();
                            popupDialog = null;
                        }
                    }

                    // goBloodinActivity(1) sets status 0x03, so this event arriving on that screen
                    // records supply usage through PHCommon.useManageSuppliesInfo and shows the
                    // strip-out error. From any other screen it only returns to Home.
                    if(PHCommon.activity_status == 0x03){
                        backToMainActivity();

                        PHCommon.useManageSuppliesInfo();
                        ErrorDisplayDialog( UI_ERRMSG_STRIP_OUT );
                    }else{
                        backToMainActivity();
                    }

                    PHLib.LOG(TAG, "스트립 대기 상태2");
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_E1:
                    if(device_error_flag){
                        return;
                    }

                    // Each strip error returns to Home first and then shows its own alert.
                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_USED_STRIP );
                    PHLib.LOG(TAG, "사용한 스트립 삽입.");
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_E2:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_NO_AUTO_CODING );
                    PHLib.LOG(TAG, "오토코딩 에러!!");
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_E3:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_HARDWARE );
                    PHLib.LOG(TAG, "하드웨어 에러!!");
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_E4L:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_LOW_TEMPERATURE );
                    PHLib.LOG(TAG, "로우 온도 에러!!");
                    break;

                case LibComSmart.APP_STAT_WAIT_STRIP_E4H:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_HIGH_TEMPERATURE );
                    PHLib.LOG(TAG, "하이 온도 에러!!");
                    break;


                // measurement started; report a communication error if no result follows in time
                case LibComSmart.APP_STAT_MEASURING_1:
                case LibComSmart.APP_STAT_MEASURING_2:
                case LibComSmart.APP_STAT_MEASURING_3:
                case LibComSmart.APP_STAT_MEASURING_4:
                case LibComSmart.APP_STAT_MEASURING_5:

                    if(device_error_flag){
                        return;
                    }

                    // Each measuring event opens the measuring screen (status 0x03) and restarts a
                    // 10 s watchdog with 1 s ticks. The check runs only when the tick count
                    // reaches 10; if measureEnd is still false then, the communication error is
                    // shown. onFinish only logs.
                    measureStart = true;
                    measureEnd = false;

                    goBloodinActivity(1);

                    ERRORCheckClassvalue = 0;
                    // Only the latest measuring event's watchdog runs.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new CountDownTimer(10000 , 1000)
                    {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Example: if ten ticks arrive before the countdown ends, the tenth
                            // resets the count to 0, cancels the timer and checks measureEnd.
                            ERRORCheckClassvalue++;
                            if(ERRORCheckClassvalue == 10)
                            {
                                ERRORCheckClassvalue =0;
                                timer.cancel();
                                if(!measureEnd){
                                    PHLib.LOG("HomeActivity", "UART_MEASURE_START measureEnd false");
                                    comCheckErrorDialog();
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            PHLib.LOG("HomeActivity", "UART_MEASURE_START TIMER ONFINISH");
                        }
                    }.start();

                    PHLib.LOG(TAG, "UART_MEASURE_START");

                    break;


                // measurement finished
                case LibComSmart.APP_STAT_MEASURE_RESULT:
                    if(device_error_flag){
                        return;
                    }

                    // Setting this first keeps the watchdog from reporting a communication error.
                    measureEnd =true;

                    glucoseResult = LibComSmart.glucoseResult;
                    PHLib.LOGe(TAG,"LibComSmart.sSerialNo:"+LibComSmart.sSerialNo);
                    // For a meter with no serial or an EFM-style serial, the result passed on is
                    // the parsed sADValue rather than LibComSmart.glucoseResult. Example: with
                    // serial "", the AD value string is converted and used.
                    if(LibComSmart.sSerialNo.length() == 0 || (LibComSmart.sSerialNo.length() == 10 && LibComSmart.sSerialNo.substring(0, 3).equals("301"))){
                        PHLib.LOGe(TAG,"LibComSmart.sADValue:"+LibComSmart.sADValue);

                        glucoseResult = PHLib.convertToInt(LibComSmart.sADValue);
                    }
                    // The result screen opens first; supply usage is recorded after.
                    goResultActivity(glucoseResult);
                    PHCommon.useManageSuppliesInfo();

                    PHLib.LOG(TAG, "UART_MEASURE_END");
                    break;


                // AD log received
                case LibComSmart.APP_STAT_MEASURE_LOGDATA:
                {
                    // The snapshot takes the meter's current fields and the local time;
                    // dealADLogData then logs the library's raw AD array.
                    ADLOGTaskData logdata = new ADLOGTaskData();

                    logdata.sFWVersion = LibComSmart.sFWVersion;
                    logdata.sSerialNo = LibComSmart.sSerialNo;
                    logdata.sCode = LibComSmart.sCodeNo;
                    logdata.sTemperature = LibComSmart.sTemperature;
                    logdata.nGlcResult = LibComSmart.glucoseResult;
                    logdata.nLogResult = LibComSmart.glcDataPassFail;
                    logdata.lTestTime = System.currentTimeMillis();
                    dealADLogData(logdata);
                    break;
                }

                // strip inserted; the code number must be in range for this meter type
                case LibComSmart.APP_STAT_WAIT_BLOOD:
                    if(device_error_flag){
                        return;
                    }

                    if(LibComSmart.nMeterType == LibCommon.METER_TYPE_EFM)
                    {
                        // The code number must lie within MEASURE_TABLE_CODE_OFFSET to
                        // MEASURE_TABLE_CODE_MAX inclusive. Outside that range the auto-coding
                        // error is shown, and break leaves the switch before the blood screen
                        // opens.
                        int nCodeNum = PHLib.convertToInt(LibComSmart.sCodeNo);

                        if (nCodeNum < LibComSmart.MEASURE_TABLE_CODE_OFFSET || nCodeNum > LibComSmart.MEASURE_TABLE_CODE_MAX)
                        {
                            backToMainActivity();
                            ErrorDisplayDialog(UI_ERRMSG_NO_AUTO_CODING);

                            break;
                        }
                    }

                    // Blood screen with status 0, which records activity_status 0x02.
                    goBloodinActivity(0);
                    PHLib.LOG(TAG, "정상 스트립 삽입!!!");
                    break;

                case LibComSmart.APP_STAT_WAIT_BLOOD_E1:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    // This index has an empty message, so only the return to Home and the progress
                    // dismissal take effect.
                    ErrorDisplayDialog( UI_ERRMSG_NOT_ENOUGH_BLOOD );
                    PHLib.LOG(TAG, "측정중 혈액 부족!!");
                    break;

                case LibComSmart.APP_STAT_MEASURING_E1:
                    if(device_error_flag){
                        return;
                    }

                    backToMainActivity();
                    // A strip pulled during measuring still records supply usage before the alert.
                    PHCommon.useManageSuppliesInfo();
                    ErrorDisplayDialog( UI_ERRMSG_STRIP_OUT );
                    PHLib.LOG(TAG, "측정중 스트립 빠짐!!");
                    break;

                case LibComSmart.APP_STAT_LOW_BATTERY:
                    // Shown even while device_error_flag is raised.
                    backToMainActivity();
                    ErrorDisplayDialog( UI_ERRMSG_LOW_BATTERY );
                    PHLib.LOG(TAG, "Low Battery Error!");

                    break;

                // communication failed
                case LibComSmart.APP_STAT_MTER_CHECK_FAIL:
                    // A failed communication check closes the wait dialog and shows the
                    // communication error.
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }

                    comCheckErrorDialog();
                    break;

                // communication succeeded
                case LibComSmart.APP_STAT_MTER_CHECK_SUCCESS:
                    // A successful check only closes the wait dialog.
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }
                    break;
            }

        }
    };


    /**
     * The "state" extra becomes LibCommon.nHeadsetStat, -1 when absent, and any open popup is
     * closed. When the meter is plugged in, dialogs are cleared, Home is brought forward without
     * animation, and the link is started. Any other state, -1 included, is stored as
     * METER_UNPLUGED, the link is stopped and Home is brought forward. Both paths end with
     * PHCommon.saveSharedPreferences(3).
     */
    public class BroadcastsHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) ) {
                LibCommon.nHeadsetStat = intent.getIntExtra("state", -1);

                PHLib.LOGe(TAG, "######## BroadcastsHandler nHeadsetStat:" + LibCommon.nHeadsetStat);

                if(popupDialog != null){
                    popupDialog.dismiss();
                    popupDialog = null;
                }

                if( LibCommon.nHeadsetStat == LibCommon.METER_PLUGED ) {
                    PHLib.LOG(TAG, "################ 헤드셋 삽입!! ################");

                    if(popupDialog != null){
                        popupDialog.dismiss();
                        popupDialog = null;
                    }

                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    backToMainActivity(false);
                    doMeterInitAction();
                    // igInsertStatus follows the plug state: true here, false in the unplugged
                    // branch.
                    PHCommon.igInsertStatus = true;
                }else{
                    PHLib.LOG(TAG, "################ 헤드셋 제거!! ################");

                    LibCommon.nHeadsetStat = LibCommon.METER_UNPLUGED;

                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }

                    if(popupDialog != null){
                        popupDialog.dismiss();
                        popupDialog = null;
                    }

                    PHCommon.igInsertStatus = false;
                    doMeterUninitAction();
                    backToMainActivity(false);
                }

                PHCommon.saveSharedPreferences(3);
            }
        }
    }




    /**
     * Builds the single HomeFragment for the parallax pager and keeps it in the static
     * fragmentHome; any other position throws IllegalArgumentException. getPageTitle names up to
     * three positions.
     */
    private static class ViewPagerAdapter extends ParallaxFragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm, int numItems) {
            super(fm, numItems);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0:
                    fragmentHome = (HomeFragment)HomeFragment.newInstance(0);
                    return fragmentHome;

                default:
                    throw new IllegalArgumentException("Wrong page given "
                            + position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "TAB1";
                case 1:
                    return "TAB2";
                case 2:
                    return "TAB3";

                default:
                    throw new IllegalArgumentException(
                            "wrong position for the fragment in vehicle page");
            }
        }
    }

    /**
     * QC counts as done when the meter reports "3" or the user has acknowledged the QC dialog
     * since the last link stop.
     */
    private boolean isQCDone()
    {
        return ( LibComSmart.sQCStatus.equals("3") || bCheckQC );
    }

    /**
     * Cancels and drops the battery task and timer if present; purge removes cancelled tasks
     * before the timer is dropped. Null fields are skipped, so a second call with both cleared
     * does nothing.
     */
    private void checkInitialBatteryValue() {

        if(taskBatteryValue != null) {
            taskBatteryValue.cancel();
        }

        if(timerBatteryValue != null) {
            timerBatteryValue.cancel();
            timerBatteryValue.purge();

            timerBatteryValue = null;
        }
    }

    /**
     * Opens its own helper, queries every row of glcTable and returns the row count, closing both.
     * getCount, onResume, initMainView and goNextPage each call it, so every call is a fresh
     * query.
     */
    int readDBCount()
    {
        SmartDBHelper mOpenHelper = new SmartDBHelper(this);
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor cur = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"
                , null);


        int nCount = cur.getCount();

        cur.close();
        mOpenHelper.close();

        return nCount;
    }

    /**
     * Walks the rows in datetime-descending order in step with the adapter items, treating item i
     * as row i. For each checked item, every row whose dateTime equals that row's is deleted.
     * Example: with items 0 and 2 checked, the rows matching the dateTime of rows 0 and 2 are
     * removed, including any other row that shares those values.
     */
    private void selectedDBDelete()
    {
        SmartDBHelper mOpenHelper = new SmartDBHelper(this);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Cursor cur = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc"
                , null);
        cur.moveToFirst();

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++)
        {
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim)
            {
                String dateTime = Long.toString(cur.getLong(5));
                db.delete("glcTable", "dateTime="+dateTime, null);

                PHLib.LOG(TAG, "dateTime: " + dateTime);
            }

            cur.moveToNext();
        }

        cur.close();
        mOpenHelper.close();
    }


    /**
     * Writes the checked readings to one file in the app cache, builds an HTML body for the PDF,
     * then offers the file through a share chooser.
     */
    public void sendShare(String extension){
        // Set before handing off to another app.
        PHCommon.bBlockBackgroudMode = true;

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("application/*");

        SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String strName = pref.getString("UserName", "");

        String language = Locale.getDefault().getLanguage();
        int nCheckCnt = 0;

        String subject = getString(R.string.SMSTITLE);
        subject += " - ";
        subject += strName;

        String strBodyDateTemp = "<div class='title'>" + getString(R.string.SMSTITLE) + " - " + strName + "</div><br/><br/>";
        String strBodyTemp = "";

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                if(nCheckCnt == 0){
                    long nData = PHCommon.getDBdateTime(i, this);

                    if (language.equals("es")){
                        String date1 = DateFormat.format("dd_MM_yyyy", nData).toString();
                        date1 = date1.toUpperCase();
                    }else{
                        String date1 = DateFormat.format("yyyy_MM_dd", nData).toString();
                        date1 = date1.toUpperCase();
                    }
                }

                long nData = PHCommon.getDBdateTime(i, this);
                if (language.equals("es")){
                    String date = DateFormat.format("dd_MM_yyyy", nData).toString();
                } else{
                    String date = DateFormat.format("yyyy_MM_dd", nData).toString();
                }

                nCheckCnt++;
            }
        }

        String mFileName = "";
        // The name is the same on every run for the same user, so a later export replaces the
        // earlier file.
        if(extension.equals("PDF")){
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".pdf";
        }else if(extension.equals("EXCEL")){
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".xls";
        }else{
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".csv";
        }




        // The file starts with four "label,value" lines and a blank line, then a header row whose
        // first column is left empty for the row number.
        String mFileHeader = getString(R.string.TITLE) + "," + getString(R.string.SMSTITLE) + " - " + strName + "\n";
        String mFileHeaderName = getString(R.string.NAMESTR) + "," + strName + "\n";
        String mFileHeaderModel = getString(R.string.MODEL) + "," + Build.MODEL + "\n";
        String mFileHeaderAndroid = getString(R.string.DEVICENAME) + "," + Build.DEVICE +"\n\n";


        String mFileHeaderDate = getString(R.string.DATE);
        String mFileHeaderTime = getString(R.string.TIME);
        String mFileHeaderResult  = getString(R.string.RESULT) + "(" + pref.getString("userUnit", "mg/dL") + ")";
        String mFileHeaderEveent = getString(R.string.EVENT);
        String mFileHeaderCommant = getString(R.string.COMMANT);

        // build() on a fresh builder yields a policy with no checks enabled, so the process's VM
        // policy is replaced by an empty one.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The attachment stays in the app's private cache; the receiving app reads it through the FileProvider.
        String root = getCacheDir().getAbsolutePath();
        File file = new File(root, "GmateSMART");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        // Holds the export whatever its format: the CSV text below is written first, and the PDF
        // or Excel step later writes to the same file.
        File csvfile = new File(file, mFileName);

        try {
            csvfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(csvfile);
            OutputStreamWriter ow = new OutputStreamWriter(fos);
            ow.append(mFileHeader + mFileHeaderName + mFileHeaderModel + mFileHeaderAndroid);
            ow.append("," + mFileHeaderDate + "," + mFileHeaderTime + "," + mFileHeaderResult + "," + mFileHeaderEveent + "," + mFileHeaderCommant + "\n");
            nCheckCnt = 0;

            for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
                if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                    nCheckCnt++;

                    long nData = PHCommon.getDBdateTime(i, this);

                    // Every field is quoted, and quotes inside the comment are doubled so it stays
                    // one CSV field.
                    String strNumber = "\"" + nCheckCnt + "\"";
                    String strDate =  "\"" + DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL) +"\"";
                    String strTime =  "\"" + DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR) +"\"";
                    // mmol/L values are the stored mg/dL integer divided by 18 to one decimal;
                    // example: 126 gives "7.0".
                    String strResult =  "\"" + ( pref.getString("userUnit", "mg/dL").equals("mmol/L") ? String.format("%.1f", Integer.parseInt(PHCommon.getDBString(i, 2, this))/18.0f).toString():PHCommon.getDBString(i, 2, this)) +"\"";
                    String strEvent =  "\"" + PHCommon.getEventString(PHCommon.getDBString(i, 3, this)) +"\"";
                    String strCommant = "\"" + String.valueOf(PHCommon.getDBString(i, 4, this)).replace("\"", "\"\"") +"\"" + "\n";

                    ow.append(strNumber + "," + strDate + "," + strTime + "," + strResult + "," + strEvent + "," + strCommant);
                }
            }

            ow.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }



        // strBodyTemp is the plain-text body; strBodyDateTemp is the HTML handed to PHPDF.
        strBodyTemp = getString(R.string.NAMESTR) + " : " + strName + "\n\n";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.NAMESTR) + " : " + strName + "</div>";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.MODEL) + " : " + Build.MODEL + "</div>";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.DEVICENAME) + " : " +Build.DEVICE + "</div><br/>";

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                long nData = PHCommon.getDBdateTime(i, this);

                String strDate =  DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                String strResult =  ( pref.getString("userUnit", "mg/dL").equals("mmol/L") ? String.format("%.1f", Integer.parseInt(PHCommon.getDBString(i, 2, this))/18.0f).toString():PHCommon.getDBString(i, 2, this));
                String strEvent =  PHCommon.getEventString(PHCommon.getDBString(i, 3, this));
                String strCommant = PHCommon.getDBString(i, 4, this);

                strBodyTemp += getString(R.string.DATE) + " : " + strDate + "\n";
                strBodyDateTemp += "<div class='date'>" + getString(R.string.DATE) + " : " + strDate + "</div>";

                strBodyTemp += getString(R.string.RESULT) + " : " + strResult + " " + pref.getString("userUnit", "mg/dL")  +"\n";
                strBodyDateTemp += "<div class='glucose'>" + getString(R.string.RESULT) + " : " + strResult + " " + pref.getString("userUnit", "mg/dL")  +"</div>";

                strBodyTemp += getString(R.string.EVENT) + " : " + strEvent + "\n";
                strBodyDateTemp += "<div class='event'>" + getString(R.string.EVENT) + " : " + strEvent  + "</div>";

                strBodyTemp += getString(R.string.COMMANT) + " : " + strCommant + "\n\n";
                strBodyDateTemp += "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + strCommant + "</p></div><br/>";

            }
        }

        editor.commit();

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);


        // PDF passes the file and HTML to PHPDF.generatePDF, EXCEL rewrites the file through
        // generateExcel, and CSV keeps the text already written.
        if(extension.equals("PDF")){

            PHPDF.generatePDF(csvfile,strBodyDateTemp,this);
        }else if(extension.equals("EXCEL")){

            generateExcel(csvfile);

        }

        // getUriForFile uses the authority package name + ".provider", which must be configured to
        // serve the cache folder GmateSMART, or it throws.
        intent.putExtra(android.content.Intent.EXTRA_STREAM,FileProvider.getUriForFile(this, getPackageName() + ".provider",csvfile));
        // Started for a result so onActivityResult can clear the selection when the chooser
        // returns.
        startActivityForResult(Intent.createChooser(intent, "Share"),REQ_USER_SHARE);

    }
    /**
     * Builds the same file and bodies as sendShare, then sends directly with ACTION_SEND:
     * recipient from the emailAddress preference, the subject, the plain-text body and the file as
     * a FileProvider URI. It is started without a result; the email option's callback clears the
     * selection once this returns.
     */
    @SuppressWarnings("deprecation")
    public void sendEmail(String extension) {

        PHCommon.bBlockBackgroudMode = true;

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");

        SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String strName = pref.getString("UserName", "");

        String language = Locale.getDefault().getLanguage();
        int nCheckCnt = 0;
        String subject = getString(R.string.SMSTITLE);
        subject += " - ";
        subject += strName;

        String strBodyDateTemp = "<div class='title'>" + getString(R.string.SMSTITLE) + " - " + strName + "</div><br/><br/>";
        String strBodyTemp = "";

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                if(nCheckCnt == 0){
                    long nData = PHCommon.getDBdateTime(i, this);

                    if (language.equals("es")){
                        String date1 = DateFormat.format("dd_MM_yyyy", nData).toString();
                        date1 = date1.toUpperCase();
                    }else{
                        String date1 = DateFormat.format("yyyy_MM_dd", nData).toString();
                        date1 = date1.toUpperCase();
                    }
                }

                long nData = PHCommon.getDBdateTime(i, this);
                if (language.equals("es")){
                    String date = DateFormat.format("dd_MM_yyyy", nData).toString();
                } else{
                    String date = DateFormat.format("yyyy_MM_dd", nData).toString();
                }

                nCheckCnt++;
            }
        }

        String mFileName = "";
        if(extension.equals("PDF")){
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".pdf";
        }else if(extension.equals("EXCEL")){
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".xls";
        }else{
            mFileName = getString(R.string.SMSTITLE) + " - "+ strName + ".csv";
        }




        String mFileHeader = getString(R.string.TITLE) + "," + getString(R.string.SMSTITLE) + " - " + strName + "\n";
        String mFileHeaderName = getString(R.string.NAMESTR) + "," + strName + "\n";
        String mFileHeaderModel = getString(R.string.MODEL) + "," + Build.MODEL + "\n";
        String mFileHeaderAndroid = getString(R.string.DEVICENAME) + "," + Build.DEVICE +"\n\n";


        String mFileHeaderDate = getString(R.string.DATE);
        String mFileHeaderTime = getString(R.string.TIME);
        String mFileHeaderResult  = getString(R.string.RESULT) + "(" + pref.getString("userUnit", "mg/dL") + ")";
        String mFileHeaderEveent = getString(R.string.EVENT);
        String mFileHeaderCommant = getString(R.string.COMMANT);


        // The attachment stays in the app's private cache; the receiving app reads it through the FileProvider.
        String root = getCacheDir().getAbsolutePath();
        File file = new File(root, "GmateSMART");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        File csvfile = new File(file, mFileName);

        try {
            csvfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(csvfile);
            OutputStreamWriter ow = new OutputStreamWriter(fos);
            ow.append(mFileHeader + mFileHeaderName + mFileHeaderModel + mFileHeaderAndroid);
            ow.append("," + mFileHeaderDate + "," + mFileHeaderTime + "," + mFileHeaderResult + "," + mFileHeaderEveent + "," + mFileHeaderCommant + "\n");
            nCheckCnt = 0;

            for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
                if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                    nCheckCnt++;

                    long nData = PHCommon.getDBdateTime(i, this);

                    String strNumber = "\"" + nCheckCnt + "\"";
                    String strDate =  "\"" + DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL) +"\"";
                    String strTime =  "\"" + DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR) +"\"";
                    String strResult =  "\"" + ( pref.getString("userUnit", "mg/dL").equals("mmol/L") ? String.format("%.1f", Integer.parseInt(PHCommon.getDBString(i, 2, this))/18.0f).toString():PHCommon.getDBString(i, 2, this)) +"\"";
                    String strEvent =  "\"" + PHCommon.getEventString(PHCommon.getDBString(i, 3, this)) +"\"";
                    String strCommant = "\"" + String.valueOf(PHCommon.getDBString(i, 4, this)).replace("\"", "\"\"") +"\"" + "\n";

                    ow.append(strNumber + "," + strDate + "," + strTime + "," + strResult + "," + strEvent + "," + strCommant);
                }
            }

            ow.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }



        strBodyTemp = getString(R.string.NAMESTR) + " : " + strName + "\n\n";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.NAMESTR) + " : " + strName + "</div>";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.MODEL) + " : " + Build.MODEL + "</div>";
        strBodyDateTemp += "<div class='name'>" + getString(R.string.DEVICENAME) + " : " +Build.DEVICE + "</div><br/>";

        for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
            if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                long nData = PHCommon.getDBdateTime(i, this);

                String strDate =  DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                String strResult =  ( pref.getString("userUnit", "mg/dL").equals("mmol/L") ? String.format("%.1f", Integer.parseInt(PHCommon.getDBString(i, 2, this))/18.0f).toString():PHCommon.getDBString(i, 2, this));
                String strEvent =  PHCommon.getEventString(PHCommon.getDBString(i, 3, this));
                String strCommant = PHCommon.getDBString(i, 4, this);

                strBodyTemp += getString(R.string.DATE) + " : " + strDate + "\n";
                strBodyDateTemp += "<div class='date'>" + getString(R.string.DATE) + " : " + strDate + "</div>";

                strBodyTemp += getString(R.string.RESULT) + " : " + strResult + " " + pref.getString("userUnit", "mg/dL")  +"\n";
                strBodyDateTemp += "<div class='glucose'>" + getString(R.string.RESULT) + " : " + strResult + " " + pref.getString("userUnit", "mg/dL")  +"</div>";

                strBodyTemp += getString(R.string.EVENT) + " : " + strEvent + "\n";
                strBodyDateTemp += "<div class='event'>" + getString(R.string.EVENT) + " : " + strEvent  + "</div>";

                strBodyTemp += getString(R.string.COMMANT) + " : " + strCommant + "\n\n";
                strBodyDateTemp += "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + strCommant + "</p></div><br/>";

            }
        }

        editor.commit();

        // An unset emailAddress preference gives one empty recipient.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { pref.getString("emailAddress", "") });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBodyTemp);

        if(extension.equals("PDF")){

            PHPDF.generatePDF(csvfile,strBodyDateTemp,this);
        }else if(extension.equals("EXCEL")){

            generateExcel(csvfile);

        }

        Uri shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider",csvfile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        startActivity(emailIntent);

    }


    /**
     * Writes an .xls with Apache POI's HSSFWorkbook, truncating whatever was in the file. Rows 0
     * to 3 hold labels and values, row 4 is blank, row 5 holds the column headers, and each
     * checked reading goes on the next row from 6. The unit comes from PHCommon.getUniSetInfo, not
     * from the userUnit preference the CSV uses.
     */
    private void generateExcel(File file){
        SharedPreferences pref = getSharedPreferences("GMATESMART", Activity.MODE_PRIVATE);
        String strName = pref.getString("UserName", "");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);

            Workbook wb = new HSSFWorkbook();
            Cell cell = null;
            Sheet sheet = null;

            sheet = wb.createSheet("Result");


            Row row1 = sheet.createRow(0);
            cell = row1.createCell(0);
            cell.setCellValue(getString(R.string.TITLE));

            cell = row1.createCell(1);
            cell.setCellValue(getString(R.string.SMSTITLE));

            cell = row1.createCell(2);
            cell.setCellValue(strName);

            Row row2 = sheet.createRow(1);
            cell = row2.createCell(0);
            cell.setCellValue(getString(R.string.NAMESTR));

            cell = row2.createCell(1);
            cell.setCellValue(strName);


            Row row3 = sheet.createRow(2);
            cell = row3.createCell(0);
            cell.setCellValue(getString(R.string.MODEL));

            cell = row3.createCell(1);
            cell.setCellValue(Build.MODEL);


            Row row7 = sheet.createRow(3);
            cell = row7.createCell(0);
            cell.setCellValue(getString(R.string.DEVICENAME));

            cell = row7.createCell(1);
            cell.setCellValue(Build.DEVICE);


            sheet.createRow(4);

            Row row = sheet.createRow(5);


            cell = row.createCell(0);
            cell.setCellValue("");


            cell = row.createCell(1);
            cell.setCellValue(getString(R.string.DATE));

            cell = row.createCell(2);
            cell.setCellValue(getString(R.string.TIME));

            cell = row.createCell(3);
            cell.setCellValue(getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")");

            cell = row.createCell(4);
            cell.setCellValue(getString(R.string.EVENT));

            cell = row.createCell(5);
            cell.setCellValue(getString(R.string.COMMANT));

            int nCheckCnt = 0;
            // Example: the third checked reading lands on row 8 with number "3".
            int startrow = 6;
            for(int i = 0; i < fragmentHome.adapter.items.size(); i++){
                if(fragmentHome.adapter.items.get(i).isCheckedConfrim){
                    nCheckCnt++;

                    long nData = PHCommon.getDBdateTime(i, this);

                    String strDate =  DateUtils.formatDateTime(this, nData, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
                    // Time is 12-hour with seconds and an upper-cased AM/PM marker.
                    String strTime =  DateFormat.format("hh:mm:ss a", nData).toString().toUpperCase();
                    String strResult =  ( PHCommon.getUniSetInfo().equals("mmol/L") ? String.format("%.1f", Integer.parseInt(PHCommon.getDBString(i, 2, this))/18.0f).toString():PHCommon.getDBString(i, 2, this));
                    String strEvent =  PHCommon.getEventString(PHCommon.getDBString(i, 3, this));
                    String strCommant = PHCommon.getDBString(i, 4, this);


                    Row rowTmp = sheet.createRow(startrow);

                    cell = rowTmp.createCell(0);
                    cell.setCellValue(String.format("%d",nCheckCnt));

                    cell = rowTmp.createCell(1);
                    cell.setCellValue(strDate);

                    cell = rowTmp.createCell(2);
                    cell.setCellValue(strTime);

                    cell = rowTmp.createCell(3);
                    cell.setCellValue(strResult);

                    cell = rowTmp.createCell(4);
                    cell.setCellValue(strEvent);

                    cell = rowTmp.createCell(5);
                    cell.setCellValue(strCommant);

                    startrow++;
                }
            }



            // The workbook is written to the stream before both are closed.
            wb.write(fos);
            wb.close();
            fos.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Every navigation helper records a status code in PHCommon.activity_status after starting its
     * screen: chart 0x0B, settings 0x0A, detail 0x0C, device-in 0x01, blood 0x02 or 0x03, result
     * 0x04. backToMainActivity and the meter handler branch on these codes.
     */
    private void goChart(){
        Intent intent = new Intent(this, ChartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);
        PHCommon.activity_status = 0x0B;
    }

    private void goSettings(){
        Intent intent = new Intent(this, Setting.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);
        PHCommon.activity_status = 0x0A;
    }

    /**
     * Clears the selection before opening the detail screen for reading nIdx.
     */
    public void goDisClosureActvity(int nIdx){
        PHLib.LOGe(TAG, "goDisClosureActvity: " + nIdx);
        hideActionMenu();

        Intent intent = new Intent(this, DetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("position", nIdx);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        PHCommon.activity_status = 0x0C;
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread, as from
     * receiveDataHandlerEFM, and posts it otherwise.
     */
    private void goDeviceInActivity(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, DeviceInActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);
                PHCommon.activity_status = 0x01;
            }
        });
    }

    /**
     * Passes the status and the code number as extras. Status 0 records 0x02 and 1 records 0x03,
     * while any other value leaves the status unchanged; the phone vibrates for 200 ms either way.
     */
    private void goBloodinActivity(final int status){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(HomeActivity.this, BloodInActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("blood", status);
                intent.putExtra("code",PHLib.convertToInt(LibComSmart.sCodeNo));
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);

                if(status == 0) {
                    PHCommon.activity_status = 0x02;
                }

                if(status == 1) {
                    PHCommon.activity_status = 0x03;
                }

                Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                mVibe.vibrate(200);
            }
        });

    }

    /**
     * Brings Home forward without animation before opening the result screen, so the result screen
     * sits directly above Home. The status goes to 0x00 and then 0x04, and the temperature extra
     * is parsed from the library's string.
     */
    public void goResultActivity(final int nAdValue){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backToMainActivity(false);

                Intent intent = new Intent(HomeActivity.this, ResultNewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("glc", nAdValue);
                intent.putExtra("temp", PHLib.convertToInt(LibComSmart.sTemperature));
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_out, R.anim.fade_out);

                PHCommon.activity_status = 0x04;
            }
        });
    }

    /**
     * Joins LibComSmart.adLogData into a comma list with a trailing comma and logs it; example:
     * values 5 and 7 give "5,7,". Nothing is stored.
     */
    private void dealADLogData(ADLOGTaskData logData){
        String str = "";

        for(short value : LibComSmart.adLogData){
            str += value + ",";
        }

        PHLib.LOGe(TAG, "dealADLogData:\n" + str);
    }

}
