/*
 * Shows one stored glucose reading from glcTable and lets the user delete it, text it by SMS, or
 * mail it as a CSV or PDF attachment. Every action works on currentViewIndex, the reading's
 * position among rows sorted by datetime newest first. It starts from the intent's "position"
 * extra and is passed to the single pager fragment, the send helpers and the broadcasts. Each
 * database call opens a fresh SmartDBHelper and closes it before returning. After a delete,
 * refreshPagingInfo must run before the index is adjusted, because the adjustment compares against
 * the row count it stores.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.PHPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class DetailEditActivity extends AppCompatActivity {

    private static final String TAG = "DetailEditActivity";

    /**
     * Replaced by a new helper on every readDBCount and deleteDB call and closed at the end of
     * each, so no connection stays open between calls.
     */
    SmartDBHelper glcHelper;

    private Toolbar toolbar;

    private ImageView imgViewPrev;
    private ImageView imgViewDone;

    private DetailEditPagerAdapter detailEditPagerAdapter;
    private ViewPager viewPagerEdit;
    /**
     * Row position of the shown reading in the datetime-descending query; 0 is the newest row.
     */
    private int currentViewIndex = 0;
    /**
     * Row count cached by refreshPagingInfo; only the delete path reads it.
     */
    private int nViewTotal = 0;

    /**
     * Routes the bottom action buttons by view id; any other id does nothing.
     */
    private View.OnClickListener onActionBottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_delete: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailEditActivity.this);
                    // setCancelable(false) keeps back presses and outside taps from dismissing the
                    // dialog, so it ends only through Yes or No.
                    builder.setMessage(R.string.DELETEMESSAGE).setCancelable(false)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Removes the row at the shown position before the count is
                                    // read again below.
                                    deleteDB(currentViewIndex);

                                    // The rows after the deleted one shift up, so its index now
                                    // holds the next reading, which the page (kept with its row
                                    // number by notifyDataSetChanged) shows; only past the last
                                    // row does the index move down. When the table is empty the
                                    // screen closes.
                                    if (refreshPagingInfo()) {
                                        // For example, deleting index 4 of 5 rows leaves 4 rows,
                                        // so the index drops to 3; deleting index 1 of 5 keeps
                                        // index 1.
                                        if (currentViewIndex >= nViewTotal) {
                                            currentViewIndex--;
                                        }
                                        viewPagerEdit.getAdapter().notifyDataSetChanged();
                                    } else {
                                        onBackPressed();
                                    }
                                }
                            }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getResources().getString(R.string.DELETEDialogTitle));
                    alertDialog.show();
                    break;
                }
                case R.id.button_email:
                    PHLib.onPopSelect("", PHCommon.getAttatchOptions(), DetailEditActivity.this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.cancel();

                                    // The chooser's option index decides the format: 1 gives PDF
                                    // and every other index gives CSV.
                                    if (which == 1) {
                                        sendEmail("PDF");
                                    } else {
                                        sendEmail("CSV");
                                    }
                                }
                            });
                    break;
                case R.id.button_sms:
                    sendSMS();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Always hide the soft keyboard when the window gains focus
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        // Defaults to 0, the newest reading, when the caller passes no position.
        currentViewIndex = intent.getIntExtra("position", 0);

        setContentView(R.layout.activity_detail_edit);

        // Set Top Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        imgViewPrev = (ImageView) findViewById(R.id.ImageView_DetailEdit_Prev);
        imgViewPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailEditActivity.this, DetailActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to a DetailActivity already in the task, if
                // one exists, and finishes the activities above it, this one included, instead of
                // stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        imgViewDone =  (ImageView) findViewById(R.id.ImageView_DetailEdit_Done);
        imgViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Announces the shown position under the "updateDoneFragment" action for any
                // registered receiver; this activity stays open.
                Intent sendIntent =  new Intent("updateDoneFragment");
                sendIntent.putExtra("position", currentViewIndex);
                sendBroadcast(sendIntent);
            }
        });

        // initBase needs the layout set above, since it looks up the pager view.
        initBase();

        PHCommon.setCommonContext(this);
    }

    private void initBase() {

        detailEditPagerAdapter = new DetailEditPagerAdapter(getSupportFragmentManager());

        viewPagerEdit = findViewById(R.id.detailEditPager);
        viewPagerEdit.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // With the adapter's single page, the position reported here is 0.
                currentViewIndex = position;

                Intent sndIntent = new Intent("MSG_HOME_TOP_SELECTED");
                sndIntent.putExtra("position", currentViewIndex);
                sendBroadcast(sndIntent);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }
        });

        Log.e("MyTAg", "currentitem :::" + currentViewIndex);
        viewPagerEdit.setAdapter(detailEditPagerAdapter);
        // The adapter must be set first: ViewPager ignores setCurrentItem while it has no adapter
        // or no pages.
        viewPagerEdit.setCurrentItem(currentViewIndex);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Starts PHCommon's transition timer whenever this screen leaves the foreground; onResume
        // stops it, so the two calls stay paired.
        PHCommon.startActivityTransitionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PHCommon.stopActivityTransitionTimer();
    }

    /**
     * Moves one row toward older readings, clamped to the last row by a fresh count; with 3 rows,
     * index 2 stays 2, and with an empty table the index becomes -1.
     */
    public void goNextPage() {

        currentViewIndex++;

        int nDBCount = readDBCount();
        if(currentViewIndex >= nDBCount) currentViewIndex = nDBCount - 1;

        viewPagerEdit.setCurrentItem(currentViewIndex, true);
    }

    public void goPrevPage() {
        // call back prev contents

        currentViewIndex--;

        // Stops at 0, the newest reading.
        if(currentViewIndex < 0) currentViewIndex = 0;

        viewPagerEdit.setCurrentItem(currentViewIndex, true);
    }

    /**
     * Caches the current row count in nViewTotal and reports whether any reading is left.
     */
    private boolean refreshPagingInfo() {
        nViewTotal = readDBCount();

        if(nViewTotal > 0) {

            return true;
        }
        else {
            return false;
        }
    }

    /*
    DetailEdit Fragment Pager
     */
    private class DetailEditPagerAdapter extends FragmentPagerAdapter {

        public DetailEditPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // POSITION_NONE makes the pager recreate its fragment on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            DetailEditFragment detailEditFragment = new DetailEditFragment();

            Bundle args = new Bundle();
            // Each fragment gets currentViewIndex rather than the pager position, so the reading
            // it shows follows the activity's index; with POSITION_NONE, notifyDataSetChanged
            // rebuilds it for the new index.
            args.putInt("position", currentViewIndex);
            detailEditFragment.setArguments(args);

            return detailEditFragment;
        }

        @Override
        public int getCount() {
            // Exposes one page; which reading it shows is chosen by currentViewIndex, not by page
            // position.
            return 1;
        }
    }

    /**
     * Builds a text with the user name, date, result, event and comment of the shown reading and
     * sends it to the phone number saved in preferences.
     */
    public void sendSMS() {

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);

        // "00000000" is the value returned when no number is saved, and it is rejected below just
        // like an empty number.
        String desPhoneNumber = pref.getString("PhoneNumber", "00000000");
        String userNameformessage =pref.getString("UserName", "");

        String message = getString(R.string.NAMESTR) + " : " + userNameformessage + "\n";

        String line;

        long dateTime = PHCommon.getDBdateTime(currentViewIndex, this);
        // Formats date, time and year on a 12-hour clock with abbreviated names, in the device
        // locale.
        String dateStr = DateUtils.formatDateTime(this, dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);
        line = getString(R.string.DATE) + " : " + dateStr + "\n";
        message += line;

        String userUnit = pref.getString("userUnit", "mg/dL");

        String valueData = PHCommon.getDBString(currentViewIndex, 2, this);
        if (userUnit.equals("mmol/L")) {
            // The value is parsed as an integer and divided by 18 for mmol/L; for example, "126"
            // gives 7.0. A non-integer string makes parseInt throw NumberFormatException.
            // String.format uses the default locale, so some locales print 7,0.
            valueData = String.format("%.1f", Integer.parseInt(valueData) / 18.0f);
        }

        line = getString(R.string.RESULT) + " : " + valueData + " " + userUnit+ "\n";

        message += line;

        String eventStr = PHCommon.getDBString(currentViewIndex, 3, this);

        // Known event codes become localized labels; any other code is shown as stored.
        if (eventStr.equals("PREMEAL")) {
            eventStr = getString(R.string.PREMEAL);
        } else if (eventStr.equals("POSTMEAL")) {
            eventStr = getString(R.string.POSTMEAL);
        } else if (eventStr.equals("EXERCISE")) {
            eventStr = getString(R.string.EXERCISE);
        } else if (eventStr.equals("STRESS")) {
            eventStr = getString(R.string.STRESS);
        } else if (eventStr.equals("MEDICINE")) {
            eventStr = getString(R.string.MEDICINE);
        } else if (eventStr.equals("CONTROL")) {
            eventStr = getString(R.string.CONTROLTEST);
        }

        line = getString(R.string.EVENT) + " : " + eventStr + "\n";

        message += line;

        String commant = PHCommon.getDBString(currentViewIndex, 4, this);

        line = getString(R.string.COMMANT) + " : " + commant + "\n\n";
        message += line;

        Log.e("My Tag", "message : " + message);

        // Both number checks run after the message is built, so an unset number shows the failure
        // toast and sends nothing.
        if (desPhoneNumber.equals("00000000")) {
            Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Fail), Toast.LENGTH_SHORT).show();
            return;
        }

        if (desPhoneNumber.length() == 0) {

            Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Fail), Toast.LENGTH_SHORT).show();
            return;
        }

        if (message.length() == 0) {
            Toast.makeText(this, "메세지를 기입해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // PHCommon's bBlockBackgroudMode is raised before sending, and this method never
            // lowers it.
            PHCommon.bBlockBackgroudMode = true;

            Log.d("My Tag", "desPhoneNumber:" + desPhoneNumber);
            Log.d("My Tag", "desPhoneMessage:" + message);

            // Split into as many SMS parts as the text needs.
            PHLib.sendLMS(desPhoneNumber, message);

            // Shown as soon as sendLMS returns.
            Toast.makeText(this, getResources().getString(R.string.SMS_Trans_Success), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a plain text body and an HTML version of the same reading, writes an attachment into
     * the cache, and opens an ACTION_SEND intent addressed to the saved email address.
     */
    public void sendEmail(String fileExtension) {

        PHCommon.bBlockBackgroudMode = true;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        SharedPreferences pref = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String desUserName =pref.getString("UserName", "");

        String language = getResources().getConfiguration().locale.getLanguage();

        // Set Email Inforation
        // Set Subject
        String subjectStr = getString(R.string.SMSTITLE) + " - " + desUserName;

        // Set TEXT;
        String emailHtmlMessage = "<div class='title'>" + getString(R.string.SMSTITLE) + " - " + desUserName + "</div><br/><br/>";

        String emailMessage = getString(R.string.NAMESTR) + " : " + desUserName + "\n";
        // emailMessage goes into the intent text. emailHtmlMessage, which also lists the phone
        // model and device, is used only for the PDF.
        emailHtmlMessage += "<div class='name'>" + getString(R.string.NAMESTR) + " : " + desUserName + "</div>";
        emailHtmlMessage += "<div class='name'>" + getString(R.string.MODEL) + " : " + android.os.Build.MODEL + "</div>";
        emailHtmlMessage += "<div class='name'>" + getString(R.string.DEVICENAME) + " : " + android.os.Build.DEVICE + "</div><br/>";


        long dateTime = PHCommon.getDBdateTime(currentViewIndex, this);
        String dateStr = DateUtils.formatDateTime(this, dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);
        emailMessage += getString(R.string.DATE) + " : " + dateStr + "\n";
        emailHtmlMessage += "<div class='date'>" + getString(R.string.DATE) + " : " + dateStr + "</div>";

        SharedPreferences pref2 = getSharedPreferences("GMATESMART", MODE_PRIVATE);
        String userUnit = pref2.getString("userUnit", "mg/dL");

        String valueData = PHCommon.getDBString(currentViewIndex, 2, this);
        if (userUnit.equals("mmol/L")) {
            // Same mmol/L conversion and parse rule as in sendSMS.
            valueData = String.format("%.1f", Integer.parseInt(valueData) / 18.0f);
        }

        emailMessage += getString(R.string.RESULT) + " : " + valueData + " " + userUnit + "\n";

        emailHtmlMessage += "<div class='glucose'>" + getString(R.string.RESULT) + " : " + valueData + " " + userUnit + "</div>";

        String eventStr = PHCommon.getDBString(currentViewIndex, 3, this);
        // Unlike sendSMS, the event code is translated here by PHCommon.getEventString.
        eventStr = PHCommon.getEventString(eventStr);

        emailMessage += getString(R.string.EVENT) + " : " + eventStr + "\n";
        emailHtmlMessage += "<div class='event'>" + getString(R.string.EVENT) + " : " + eventStr + "</div>";

        String commant = PHCommon.getDBString(currentViewIndex, 4, this);
        emailMessage += getString(R.string.COMMANT) + " : " + commant + "\n\n";
        emailHtmlMessage += "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + commant + "</p></div><br/>";

        String datePattern = "";


        if (language.equals("es")) {
            datePattern = "dd_MM_yyyy";
        } else {
            datePattern = "yyyy_MM_dd";
        }

        String date = DateFormat.format(datePattern, dateTime).toString().toUpperCase();

        String fileName = "";
        // The file name depends only on the title and user name, so each send reuses the same
        // path.
        if (fileExtension.equals("PDF"))
            fileName = getString(R.string.SMSTITLE) + " - " + desUserName + ".pdf";
        else {
            fileName = getString(R.string.SMSTITLE) + " - " + desUserName + ".csv";
        }

        // The CSV has a title line, then name, model and device lines, a blank line, a header row
        // that starts with an empty cell for the row number, and one quoted data row numbered 1.
        String csvHeader = getString(R.string.TITLE) + "," + getString(R.string.SMSTITLE) + " - " + desUserName + "\n";
        String csvusrinfo = getString(R.string.NAMESTR) + "," + desUserName + "\n" + getString(R.string.MODEL)
                + "," + Build.MODEL + "\n" + getString(R.string.DEVICENAME) + "," + Build.DEVICE + "\n\n";

        //Row Title
        String csvtitles_date = getString(R.string.DATE);
        String csvtitles_time = getString(R.string.TIME);
        String csvtitles_result = getString(R.string.RESULT) + "(" + pref2.getString("userUnit", "mg/dL") + ")";
        String csvtitles_event = getString(R.string.EVENT);
        String csvtitles_comment = getString(R.string.COMMANT);


        // The attachment stays in the app's private cache; the mail app reads it through the FileProvider.
        String cacheRoot = getCacheDir().getAbsolutePath();
        File csvDir = new File(cacheRoot, "GmateSMART");

        // mkdirs runs only when the folder is missing.
        if (!csvDir.isDirectory()) {
            csvDir.mkdirs();
        }

        File csvFile = new File(csvDir, fileName);

        try {
            // createNewFile does nothing for an existing file; FileOutputStream then truncates it,
            // so the previous contents are replaced.
            csvFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(csvFile);

            OutputStreamWriter osw = new OutputStreamWriter(fos);
            String csvText = csvHeader + csvusrinfo;
            osw.append(csvText); //제목
            osw.append("," + csvtitles_date + "," + csvtitles_time + "," + csvtitles_result + "," + csvtitles_event + "," + csvtitles_comment + "\n"); //제목1.
            // Embedded quotes in the comment are doubled, as CSV quoting requires; for example,
            // say "hi" becomes "say ""hi""". A null comment is written as the text null by
            // String.valueOf.
            csvText = "\"1\",\"" + dateStr + "\",\"" + DateUtils.formatDateTime(this, dateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR) + "\",\"" + valueData + "\",\"" + eventStr + "\",\"" + String.valueOf(commant).replace("\"", "\"\"") + "\"\n";
            osw.append(csvText);

            osw.close();
            fos.close();
        } catch (IOException e) {
            // On an IOException the trace is printed, and the intent is still built and started
            // below.
            e.printStackTrace();
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{pref.getString("emailAddress", "")});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);

        if (fileExtension.equals("PDF")) {
            // For PDF, the HTML body and the file already written above are passed to
            // PHPDF.generatePDF, and that same file is attached afterwards.
            PHPDF.generatePDF(csvFile, emailHtmlMessage, this);
        }

        // The authority must match a FileProvider declared under the package name plus
        // ".provider", or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
                DetailEditActivity.this,
                getPackageName() + ".provider", csvFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(emailIntent);
    }

    /***********************************************************************************************
     * Handling DB
     */
    int readDBCount() {

        // Counts rows by running the same ordered query that deleteDB uses and reading the
        // cursor's size.
        glcHelper = new SmartDBHelper(this);
        SQLiteDatabase db;

        int glccount = 0;

        db = glcHelper.getReadableDatabase();

        String SQlQuery = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";

        Cursor c = db.rawQuery(SQlQuery, null);
        glccount = c.getCount();

        c.close();
        glcHelper.close();

        return glccount;
    }

    /**
     * Deletes the reading at position nidx in the newest-first ordering.
     */
    public void deleteDB(int nidx) {

        glcHelper = new SmartDBHelper(DetailEditActivity.this);
        SQLiteDatabase db;

        db = glcHelper.getWritableDatabase();
        String query = "SELECT date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc";
        Cursor c = db.rawQuery(query, null);

        // A new cursor sits before row 0, so move(nidx + 1) lands on row nidx. An index outside 0
        // to count-1 makes move return false, and nothing is deleted.
        if (c.move(nidx + 1) == true) {
            // Column 5 of the query is datetime.
            long deleteTime = c.getLong(5);
            // Rows are matched by timestamp, so every row sharing that datetime value is deleted.
            // SQLite column names ignore case, so "dateTime" matches datetime.
            db.delete("glcTable", "dateTime=" + Long.toString(deleteTime), null);
        }

        c.close();
        glcHelper.close();
    }

    /**
     * Opens GMATESMARTDB.db at version 1 and creates glcTable on first use.
     */
    class SmartDBHelper extends SQLiteOpenHelper {
        public static final String DB_NAME = "GMATESMARTDB.db";
        public static final int DB_VERSION = 1;

        public SmartDBHelper(Context mcontext) {
            super(mcontext, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // datetime is REAL; deleteDB reads it back with getLong and matches rows on it.
            db.execSQL("CREATE TABLE glcTable ( _id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT, time TEXT,glc TEXT,commantimage TEXT,commant TEXT,datetime REAL,unit TEXT,advalue TEXT,tempvalue TEXT,fwver TEXT,serialnum TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // An upgrade drops the table and recreates it empty, so every stored reading is lost.
            db.execSQL("DROP TABLE IF EXISTS glcTable");
            onCreate(db);
        }
    }
}
