/*
 * Shows saved glucose readings one per page in a swipeable pager and lets the user edit, delete,
 * text or email the reading on screen. Every page count and row lookup goes to the glcTable SQLite
 * table, newest reading first, so the pager and the delete path agree on what an index means.
 * currentViewIndex is shared state: paging, editing, deleting, SMS and email all act on the row at
 * that index. The email path writes a CSV file to the cache directory first. For PDF or Excel the
 * same file is then regenerated in that format before it is shared through a FileProvider URI.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.PHPDF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The activity expects an int "position" extra naming the first page to show, and it keeps
 * currentViewIndex in step with the pager so that every bottom action works on the visible
 * reading.
 */
public class DetailActivity extends AppCompatActivity{
    private static final String  TAG = "DetailActivity";

    /**
     * Built once in initBase and refreshed in onResume and after a delete; its page count is
     * re-read from the database on each query.
     */
    private DetailPagerAdapter detailPagerAdapter;
    /**
     * Zero-based page index, which is also the row offset in the datetime-descending query; 0 is
     * the newest reading.
     */
    private int currentViewIndex = 0;
    /**
     * Only refreshPagingInfo writes this field; goNextPage declares its own local of the same
     * name, so it leaves this field untouched.
     */
    private int nViewTotal = 0;

    private Toolbar toolbar;
    private ImageView ivMenu;
    private ImageView ivEdit;

    private RelativeLayout btnSMS;
    private RelativeLayout btnMail;
    private RelativeLayout btnDelete;

    private ViewPager viewPagerDetail;

    /**
     * Replaced by a new helper on every readDBCount and deleteDB call and closed before the call
     * returns.
     */
    SmartDBHelper glcHelper;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before initBase, because initBase jumps the pager to this index as soon as the
        // adapter is set.
        currentViewIndex = getIntent().getIntExtra("position", 0);

        setContentView(R.layout.activity_detail);

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        // Actions
        ivMenu = (ImageView)findViewById(R.id.ImageView_Detail_MainList);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DetailActivity.this, HomeActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity lower in the task is
                // brought forward and everything above it, including this activity, is finished,
                // instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        ivEdit = (ImageView)findViewById(R.id.ImageView_Detail_Edit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goEdit();
            }
        });

        // Buttons
        btnSMS = (RelativeLayout)findViewById(R.id.button_sms);
        btnMail = (RelativeLayout)findViewById(R.id.button_email);
        btnDelete = (RelativeLayout)findViewById(R.id.button_delete);

        btnSMS.setOnClickListener(onActionBottomClickListener);
        btnMail.setOnClickListener(onActionBottomClickListener);
        btnDelete.setOnClickListener(onActionBottomClickListener);

        // Needs the pager view from setContentView and the starting index read above, so it must
        // stay after both.
        initBase();

        PHCommon.setCommonContext(this);
    }

    private void initBase() {
        detailPagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());

        viewPagerDetail = (ViewPager)findViewById(R.id.detailPager);

        viewPagerDetail.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the index in step with swipes so that edit, delete, SMS and email act on
                // the page now in view.
                currentViewIndex = position;
                // Announces the newly selected position to any receiver registered for this action
                // string.
                Intent intent = new Intent("MSG_HOME_TOP_SELECTED");
                intent.putExtra("position",currentViewIndex);
                sendBroadcast(intent);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter must be attached before setCurrentItem, or the pager has no pages and the
        // jump to the starting index is lost.
        viewPagerDetail.setAdapter(detailPagerAdapter);
        viewPagerDetail.setCurrentItem(currentViewIndex);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the stop call in onResume; the timer runs only while this activity is
        // paused.
        PHCommon.startActivityTransitionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PHCommon.stopActivityTransitionTimer();

        // Runs on every resume, so changes saved in DetailEditActivity are picked up when the user
        // comes back.
        initMainView();
    }

    private void initMainView() {

        // Hides the pager entirely when the table has no rows, so no empty page is shown.
        if(readDBCount() > 0){
            viewPagerDetail.setVisibility(View.VISIBLE);
        }else{
            viewPagerDetail.setVisibility(View.GONE);
        }

        // Because getItemPosition returns POSITION_NONE, this makes the pager treat every page as
        // changed and lay itself out again against the fresh row count.
        detailPagerAdapter.notifyDataSetChanged();

    }


    /**
     * Passes the current page index so the edit screen opens the same row; the right-in/left-out
     * animation mirrors the left-in/right-out used when going back to the list.
     */
    private void goEdit() {

        Intent intent = new Intent(DetailActivity.this, DetailEditActivity.class);
        intent.putExtra("position",currentViewIndex);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Moves one page toward older readings with a smooth scroll. Example: on index 4 of 5 rows,
     * the index becomes 5, is clamped to 4, and the pager stays put.
     */
    public void goNextPage(){
        currentViewIndex++;
        int nViewTotal = readDBCount();
        // Clamped against the live row count, so the index can't run past the last page.
        if(currentViewIndex >= nViewTotal){
            currentViewIndex = nViewTotal - 1;
        }
        viewPagerDetail.setCurrentItem(currentViewIndex, true);
    }

    /**
     * Moves one page toward newer readings, stopping at index 0, the newest row.
     */
    public void goPrevPage(){
        currentViewIndex--;
        if(currentViewIndex < 0){
            currentViewIndex = 0;
        }

        viewPagerDetail.setCurrentItem(currentViewIndex, true);
    }

    /**
     * Reloads the row count into the field and reports whether any rows are left; the delete
     * handler uses it to choose between refreshing the pager and leaving the screen.
     */
    private boolean refreshPagingInfo(){
        nViewTotal = readDBCount();

        if(nViewTotal > 0){
            return true;
        }
        return false;
    }

    /**
     * Creates one DetailFragment per row; each fragment gets only its position and so reads the
     * row data on its own.
     */
    private class DetailPagerAdapter extends FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Queries the database on each call, so the count always matches the table even
            // straight after a delete.
            return readDBCount();
        }

        @Override
        public Fragment getItem(int position) {
            // The position argument is the fragment's only link to its row: the same offset in the
            // datetime-descending order.
            DetailFragment fragment = new DetailFragment();
            Bundle bund = new Bundle();
            bund.putInt("position", position);
            fragment.setArguments(bund);

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone lets notifyDataSetChanged remove and re-create pages,
            // which a delete needs, since the rows after it shift down one index.
            return POSITION_NONE;
        }
    }

    // 하단 버튼 (메일, SMS, 삭제)
    private View.OnClickListener onActionBottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_email:
                    // Shows the attachment-format picker; the chosen list position is passed to
                    // the click handler below.
                    PHLib.onPopSelect("",
                            PHCommon.getAttatchOptions(),
                            DetailActivity.this,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int pos) {
                                    dialog.cancel();
                                    // Position 1 picks PDF and position 2 picks Excel; every other
                                    // position, including 0, falls through to CSV.
                                    if(pos == 1) {
                                        sendEmail("PDF");
                                    } else if(pos == 2) {
                                        sendEmail("EXCEL");
                                    } else {
                                        sendEmail("CSV");
                                    }

                                }
                            });
                    break;
                case R.id.button_sms:
                    sendSMS();
                    break;
                case R.id.button_delete:
                    // Asks for confirmation first, because the row is removed from the database at
                    // once and cannot be restored from this screen.
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(DetailActivity.this);

                    alertBuilder
                            .setMessage(R.string.DELETEMESSAGE)
                            .setCancelable(false)
                            .setPositiveButton(R.string.YES,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {

                                            // Deletes the row at the current offset, so it must
                                            // run before the index is moved.
                                            deleteDB(currentViewIndex);

                                            // Steps the index away from the deleted page: forward
                                            // when the first page was deleted, back otherwise.
                                            // Example: deleting index 3 leaves the index at 2.
                                            if(currentViewIndex == 0) {
                                                currentViewIndex++;
                                            }else{
                                                currentViewIndex--;
                                            }

                                            // A non-empty table rebuilds all pages through
                                            // POSITION_NONE; the index then follows the page the
                                            // pager shows, so the actions act on that record.
                                            if(refreshPagingInfo()){
                                                viewPagerDetail.getAdapter().notifyDataSetChanged();
                                                currentViewIndex = viewPagerDetail.getCurrentItem();
                                            }else{
                                                // No rows remain, so the screen closes instead of
                                                // showing an empty pager.
                                                onBackPressed();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.NO,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {

                                        }
                                    });

                    AlertDialog alert = alertBuilder.create();
                    alert.setTitle(getResources().getString(R.string.DELETEDialogTitle));
                    alert.show();
                    break;
            }
        }
    };

    /**
     * Builds a plain-text summary of the current reading (name, date, result, event, comment, then
     * a blank line) and sends it to the phone number saved in preferences.
     */
    public void sendSMS(){

        SharedPreferences pref = getSharedPreferences("GMATESMART", 0);

        // "00000000" is the default for a missing number and is checked further down as meaning
        // "not set".
        String userPhoneNumber = pref.getString("PhoneNumber","00000000");
        String strName = pref.getString("UserName","");
        String user = getString(R.string.NAMESTR) + " : " + strName + "\n";
        long dateTime = PHCommon.getDBdateTime(currentViewIndex, DetailActivity.this);
        String date = android.text.format.DateUtils.formatDateTime(
                this,
                dateTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);
        user += getString(R.string.DATE) + " : " + date + "\n";

        String unitString = pref.getString("userUnit", "mg/dL");
        String glc = "";

        // Stored readings are converted for mmol/L users by dividing by 18 and rounding to one
        // decimal; for example "180" gives 10.0. Any other unit uses the stored string unchanged.
        if(unitString.equals("mmol/L")) {
            float actualgv = Integer.parseInt(PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this))/18.0f;
            glc = String.format("%.1f", actualgv);
        }else{
            glc = PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this);
        }

        user += getString(R.string.RESULT) + " : " + glc + " " + unitString + "\n";


        String event = PHCommon.getDBString(currentViewIndex, 3, DetailActivity.this);

        // Turns the stored event code into its localized label; a code not listed here is sent
        // unchanged.
        if(event.equals("PREMEAL")) {
            event = getString(R.string.PREMEAL);
        }else if(event.equals("POSTMEAL")){
            event = getString(R.string.POSTMEAL);
        }else if(event.equals("EXERCISE")){
            event = getString(R.string.EXERCISE);
        }else if(event.equals("STRESS")){
            event = getString(R.string.STRESS);
        }else if(event.equals("MEDICINE")){
            event = getString(R.string.MEDICINE);
        }else if(event.equals("CONTROL")){
            event = getString(R.string.CONTROLTEST);
        }

        user += getString(R.string.EVENT) + " : " + event + "\n";

        String commant = PHCommon.getDBString(currentViewIndex, 4, DetailActivity.this);
        user += getString(R.string.COMMANT) + " : " + commant + "\n\n";

        Log.e("My Tag", "message : " + user);


        // Both the default placeholder and an empty number stop the send and show the failure
        // toast.
        if("00000000".equals(userPhoneNumber)){
            Toast.makeText(DetailActivity.this, getResources().getString(R.string.SMS_Trans_Fail),Toast.LENGTH_SHORT).show();
        }else if(userPhoneNumber.length() == 0) {
            Toast.makeText(DetailActivity.this, getResources().getString(R.string.SMS_Trans_Fail),Toast.LENGTH_SHORT).show();
        } else if (user.length() == 0) {
            // Message shown when the composed text is empty.
            Toast.makeText(DetailActivity.this, "\uba54\uc138\uc9c0\ub97c \uae30\uc785\ud574 \uc8fc\uc138\uc694.",Toast.LENGTH_SHORT).show();
        } else {
            // Set just before the message is handed off, on the same path that shows the success
            // toast.
            PHCommon.bBlockBackgroudMode = true;
            PHLib.sendLMS(userPhoneNumber , user);
            Toast.makeText(DetailActivity.this, getResources().getString(R.string.SMS_Trans_Success), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds three versions of the current reading from the same values: a plain-text mail body,
     * an HTML body for the PDF, and CSV rows. It writes the file and opens a send chooser with the
     * file attached. The attatchFormat argument is "PDF", "EXCEL" or anything else for CSV.
     */
    public void sendEmail(final String attatchFormat) {
        PHCommon.bBlockBackgroudMode = true;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");


        SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
        String strName = pref.getString("UserName", "");
        String mailAddress = pref.getString("emailAddress", "");
        String localeName = getResources().getConfiguration().locale.getLanguage();

        // Used as the mail subject, as the HTML title and as the stem of the attachment file name.
        String strReportName = getString(R.string.SMSTITLE) + " - " + strName;
        String strReportRow = "<div class='title'>" + strReportName + "</div><br/><br/>";

        // bodyText: 메일 본문(텍스트), bodyHtml: PDF 본문(HTML)
        String bodyText = getString(R.string.NAMESTR) + " : " + strName + "\n";
        String bodyHtml = strReportRow + "<div class='name'>" + getString(R.string.NAMESTR) + " : " + strName + "</div>";

        bodyHtml = bodyHtml + "<div class='name'>" + getString(R.string.MODEL) + " : " + Build.MODEL + "</div>";
        bodyHtml = bodyHtml + "<div class='name'>" + getString(R.string.DEVICENAME) + " : " + Build.DEVICE + "</div><br/>";

        String date = null;
        long currentDateTime = PHCommon.getDBdateTime(currentViewIndex, DetailActivity.this);
        date = android.text.format.DateUtils.formatDateTime(
                this,
                currentDateTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_ABBREV_ALL);

        bodyText = bodyText + getString(R.string.DATE) + " : " + date + "\n";
        bodyHtml = bodyHtml + "<div class='date'>" + getString(R.string.DATE) + " : " + date + "</div>";

        String measurementGV = null;
        String measurementGVText = null;
        String unitString = pref.getString("userUnit", "mg/dL");
        if(unitString.equals("mmol/L")) {
            float actualgv = Integer.parseInt(PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this))/18.0f;
            measurementGV = String.format("%.1f", actualgv);
        }else{
            measurementGV = PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this);
        }

        bodyText = bodyText + getString(R.string.RESULT) + " : " + measurementGV + " " + unitString + "\n";
        // Each HTML variable below extends the one before it (bodyHtml, then measurementGVText,
        // then measurementEventText, then commentHtml), so commentHtml carries the whole report.
        measurementGVText = bodyHtml + "<div class='glucose'>" + getString(R.string.RESULT) + " : " + measurementGV + " " + unitString + "</div>";

        String measurementEvent = null;
        String measurementEventText = null;
        measurementEvent = PHCommon.getDBString(currentViewIndex, 3, DetailActivity.this);
        measurementEvent = PHCommon.getEventString(measurementEvent);

        bodyText = bodyText + getString(R.string.EVENT) + " : " + measurementEvent + "\n";
        measurementEventText = measurementGVText + "<div class='event'>" + getString(R.string.EVENT) + " : " + measurementEvent + "</div>";

        String measurementComment = PHCommon.getDBString(currentViewIndex, 4, DetailActivity.this);
        String commentText;
        commentText = bodyText + getString(R.string.COMMANT) + " : " + measurementComment + "\n\n";
        // commentText is the finished plain-text body and commentHtml is the finished HTML handed
        // to the PDF generator.
        String commentHtml = measurementEventText + "<div class='comment'><p>" + getString(R.string.COMMANT) + " : " + measurementComment + "</p></div><br/>";

        String userDateFormat = null;
        // Spanish locales get day first (for example 25_12_2023 style) and all other locales get
        // year first.
        if(localeName.equals("es")){ //스페인어
            userDateFormat = DateFormat.format("dd_MM_yyyy", currentDateTime).toString().toUpperCase();
        } else {
            userDateFormat = DateFormat.format("yyyy_MM_dd", currentDateTime).toString().toUpperCase();
        }

        String fileName = null;

        // The file name depends only on the title and the user name, so each export of the same
        // format replaces the previous file in the cache folder.
        if(attatchFormat.equals("PDF")) {
            fileName = getString(R.string.SMSTITLE) + " - " + strName + ".pdf";
        } else if(attatchFormat.equals("EXCEL")) {
            fileName = getString(R.string.SMSTITLE) + " - " + strName + ".xls";
        } else {
            fileName = getString(R.string.SMSTITLE) + " - " + strName + ".csv";
        }

        // Four label,value rows describe the report; the last ends with an extra newline so that a
        // blank line separates them from the table.
        String strCSVRow1 = getString(R.string.TITLE) + "," + getString(R.string.SMSTITLE) + " - " + strName + "\n";
        String strCSVRow2 = getString(R.string.NAMESTR) + "," + strName + "\n";
        String strCSVRow3 = getString(R.string.MODEL) + "," + Build.MODEL + "\n";
        String strCSVRow4 = getString(R.string.DEVICENAME) + "," + Build.DEVICE + "\n\n";

        String dateHeader = getString(R.string.DATE);
        String timeHeader = getString(R.string.TIME);
        String resultHeader = getString(R.string.RESULT) + "(" + pref.getString("userUnit", "mg/dL") + ")";
        String eventHeader = getString(R.string.EVENT);
        String commentHeader = getString(R.string.COMMANT);

        // The attachment stays in the app's private cache; the mail app reads it through the FileProvider.
        String cachePath = getCacheDir().getAbsolutePath();
        // mkdirs is called only when the folder is missing; a later run reuses the folder.
        String path = cachePath + "/GmateSMART";
        File glcDir = new File(path);
        if(!glcDir.isDirectory())
            glcDir.mkdirs();

        File file = new File(glcDir, fileName);
        try {

            // createNewFile returns false if the file already exists, but the FileOutputStream on
            // the next line truncates it either way, so old contents never survive.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.append(strCSVRow1 + strCSVRow2 + strCSVRow3 +strCSVRow4);

            // The first column header is empty; that column holds the running number "1" in the
            // single data row.
            osw.append(","+ dateHeader+ "," + timeHeader + "," + resultHeader + "," + eventHeader + "," + commentHeader + "\n");
            String strTime = android.text.format.DateUtils.formatDateTime(this, currentDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
            // Every field is quoted, and double quotes inside the comment are doubled by the usual
            // CSV rule, so a comment like say "hi" is written as "say ""hi""".
            osw.append("\"1\",\""+ date + "\",\""+ strTime + "\",\""+ measurementGV + "\",\""+ measurementEvent + "\",\""+ String.valueOf(measurementComment).replace("\"", "\"\"") + "\"\n");
            osw.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The recipient comes from preferences and may be an empty string when no address was
        // saved.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress} );
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, strReportName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, commentText);

        Uri emailUri;

        // The CSV written above is the attachment only for the CSV choice; for PDF and Excel the
        // same File is handed on, and generateExcel reopens it with a new stream, which truncates
        // it and writes only the workbook.
        if(attatchFormat.equals("PDF")) {

            PHPDF.generatePDF(file,commentHtml,DetailActivity.this);

        } else if(attatchFormat.equals("EXCEL")) {

            generateExcel(file);

        }

        // getUriForFile throws IllegalArgumentException unless this authority matches a declared
        // provider whose paths cover the GmateSMART cache folder.
        emailUri = FileProvider.getUriForFile(DetailActivity.this, getPackageName()+".provider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
        startActivity(emailIntent);
    }

    /**
     * 엑셀 내보내기
     * @param file
     */
    private void generateExcel(File file) {
        // Writes a one-sheet legacy .xls workbook through Apache POI HSSF: metadata rows 0 to 3,
        // an empty row 4, column headers in row 5 and the current reading in row 6, so the layout
        // matches the CSV.
        SharedPreferences pref = getSharedPreferences("GMATESMART", 0);
        String strName = pref.getString("UserName", "");


        try {

            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            Workbook wb = new HSSFWorkbook();
            Cell cell = null;
            Sheet sheet = null;

            sheet = wb.createSheet("Result");

            // 엑셀파일타이틀(헤더)
            Row row = sheet.createRow(0);
            cell = row.createCell(0);
            cell.setCellValue(getString(R.string.TITLE));
            cell = row.createCell(1);
            cell.setCellValue(getString(R.string.SMSTITLE));
            cell = row.createCell(2);
            cell.setCellValue(strName);

            // RowIndex = 1
            row = sheet.createRow(1);

            // Cellindex = 0
            cell = row.createCell(0);
            cell.setCellValue(getString(R.string.NAMESTR));
            // Cellindex = 1
            cell = row.createCell(1);
            cell.setCellValue(strName);

            row = sheet.createRow(2);
            cell = row.createCell(0);
            cell.setCellValue(getString(R.string.MODEL));
            cell = row.createCell(1);
            cell.setCellValue(Build.MODEL);

            row = sheet.createRow(3);
            cell = row.createCell(0);
            cell.setCellValue(getString(R.string.DEVICENAME));
            cell = row.createCell(1);
            cell.setCellValue(Build.DEVICE);

            row = sheet.createRow(4);

            row = sheet.createRow(5);

            cell = row.createCell(0);
            cell.setCellValue("");
            cell = row.createCell(1);
            cell.setCellValue(getString(R.string.DATE));
            cell = row.createCell(2);
            cell.setCellValue(getString(R.string.TIME));
            cell = row.createCell(3);
            // The unit in the header comes from PHCommon.getUniSetInfo, not from the userUnit
            // preference used in sendEmail and sendSMS; the same call decides the conversion
            // below.
            cell.setCellValue(getString(R.string.RESULT) + "(" + PHCommon.getUniSetInfo() + ")");
            cell = row.createCell(4);
            cell.setCellValue(getString(R.string.EVENT));
            cell = row.createCell(5);
            cell.setCellValue(getString(R.string.COMMANT));

            long dateTime = PHCommon.getDBdateTime(currentViewIndex,DetailActivity.this);
            // 측정일자
            String measurementDate = android.text.format.DateUtils.formatDateTime(this,  dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
            // Uppercasing makes the AM/PM marker consistent, for example 02:05:09 PM.
            String measurementTime = DateFormat.format("hh:mm:ss a", dateTime).toString().toUpperCase();

            String measurementGV = null;

            // Same rule as the other paths: mmol/L divides the stored reading by 18 and keeps one
            // decimal.
            if(PHCommon.getUniSetInfo().equals("mmol/L")) {
                float actualgv = Integer.parseInt(PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this))/18.0f;
                measurementGV = String.format("%.1f", actualgv);
            }else{
                measurementGV = PHCommon.getDBString(currentViewIndex, 2, DetailActivity.this);
            }
            String measurementEvent = PHCommon.getDBString(currentViewIndex, 3, DetailActivity.this);
            measurementEvent = PHCommon.getEventString(measurementEvent);

            String measurementComment = PHCommon.getDBString(currentViewIndex, 4, DetailActivity.this);

            row=sheet.createRow(6);
            cell = row.createCell(0);
            cell.setCellValue(String.format("%d", 1));
            cell = row.createCell(1);
            cell.setCellValue(measurementDate);
            cell = row.createCell(2);
            cell.setCellValue(measurementTime);
            cell = row.createCell(3);
            cell.setCellValue(measurementGV);
            cell = row.createCell(4);
            cell.setCellValue(measurementEvent);
            cell = row.createCell(5);
            cell.setCellValue(measurementComment);

            // wb.write serializes the whole workbook at once; the stream is closed here only when
            // no IOException was thrown earlier.
            wb.write(fos);
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * DB Count 검색
     * @return count
     */
    int readDBCount() {
        // Selects every row of glcTable newest first and returns the cursor's row count; deleteDB
        // runs the same query, so an index points to the same row in both.
        glcHelper = new SmartDBHelper(DetailActivity.this);
        SQLiteDatabase db = glcHelper.getReadableDatabase();
        String key = "SELECT " +
                "date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum " +
                "FROM glcTable order by datetime desc";

        Cursor cursor = db.rawQuery(key, null);

        int count = cursor.getCount();

        cursor.close();
        // The database is opened and closed on each call, so no connection is held between pager
        // queries.
        glcHelper.close();

        return count;
    }

    /**
     * DB 삭제
     * @param index
     */
    public void deleteDB(int index){
        // Finds the row at the given offset in the newest-first order and deletes it by its
        // datetime value.
        glcHelper = new SmartDBHelper(DetailActivity.this);
        SQLiteDatabase db = glcHelper.getWritableDatabase();
        String key = "SELECT " +
                "date, time,glc ,commantimage , commant , datetime, unit ,advalue , tempvalue ,fwver , serialnum " +
                "FROM glcTable order by datetime desc";

        Cursor cursor = db.rawQuery(key, null);
        // A new cursor sits before the first row, so moving index + 1 lands on row index; for
        // example index 0 moves 1 step to the newest row. An offset past the end makes move return
        // false, and nothing is deleted.
        boolean move = cursor.move(index + 1);
        long timeKey = 0;
        if(move){
            // Column 5 of the select list is datetime.
            timeKey = cursor.getLong(5);
            // SQLite column names are case-insensitive, so "dateTime" matches the datetime column;
            // every row whose datetime equals the key is deleted.
            String stDel = "dateTime=" + Long.toString(timeKey);

            db.delete(SmartDBHelper.DB_TABLE, stDel, null);
        }
        cursor.close();
        glcHelper.close();
    }

    /**
     * Opens or creates GMATESMARTDB.db; the activity uses it only for glcTable reads and deletes.
     */
    class SmartDBHelper extends SQLiteOpenHelper {
        public static final int DB_VERSION = 1;
        public static final String DB_NAME = "GMATESMARTDB.db";
        public static final String DB_TABLE = "glcTable";

        public SmartDBHelper(Context context){
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * SQLiteOpenHelper calls this only when the database file is first created; datetime is
         * the only REAL column and the one that orders and identifies rows here.
         */
        @Override
        public void onCreate(SQLiteDatabase db){
            StringBuilder sbCreateTab = new StringBuilder();
            sbCreateTab.append("CREATE TABLE ");
            sbCreateTab.append(DB_TABLE);
            sbCreateTab.append(" ( _id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sbCreateTab.append("date TEXT, ");
            sbCreateTab.append("time TEXT,");
            sbCreateTab.append("glc TEXT,");
            sbCreateTab.append("commantimage TEXT,");
            sbCreateTab.append("commant TEXT,");

            sbCreateTab.append("datetime REAL,");
            sbCreateTab.append("unit TEXT,");
            sbCreateTab.append("advalue TEXT,");
            sbCreateTab.append("tempvalue TEXT,");
            sbCreateTab.append("fwver TEXT,");
            sbCreateTab.append("serialnum TEXT);");
            db.execSQL(sbCreateTab.toString());

        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int
                newVersion){
            // Raising DB_VERSION drops glcTable and recreates it empty, so every stored reading is
            // lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }
}
