/*
 * Fills a list of records from glcTable with readDB and binds one row per record in getView. A
 * row's date header shows only where its formatted day differs from the row above.
 * PinnedHeaderListView asks for the header view once through getPinnedHeaderView, then calls
 * getPinnedHeaderState and configurePinnedHeader with the first visible position on each draw.
 * Tick state lives in the ListItem rather than the row view, so it survives view recycling but is
 * lost whenever readDB runs again.
 */
package com.lorvevan.gmatesmartplus.msp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.HomeActivity;
import com.lorvevan.gmatesmartplus.R;
import com.lorvevan.gmatesmartplus.com.PHCommon;
import com.lorvevan.gmatesmartplus.com.PHLib;
import com.lorvevan.gmatesmartplus.com.SmartDBHelper;
import com.lorvevan.gmatesmartplus.util.PinnedHeaderListView;

import java.util.ArrayList;

/**
 * The Home record list: one row per record of glcTable, newest first, in the order of the common
 * query, so a row's position is the record index that PHCommon.getDBString/getDBdateTime and
 * DetailActivity use. Rows of one day share a date header, shown on the day's first row and
 * pinned at the top of the list. A row's check box ticks it for the Home action menu.
 */
public class PinnedListViewAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderInterface {

    /**
     * Holds only what a row shows; isCheckedConfrim is the tick flag, kept here because row views
     * are recycled across positions.
     */
    public static class ListItem {
        public int glc;
        public long datetime;
        public String event;
        public String commant;
        public boolean isCheckedConfrim;
    }

    public ArrayList<ListItem> items = new ArrayList<ListItem>();
    private final Context mContext;
    private final int mResource;

    public PinnedListViewAdapter(Context context, int resource) {
        mContext = context;
        mResource = resource;
    }

    /** Reloads the records, newest first, and returns how many there are. */
    public int readDB() {
        // Clearing first makes a reload replace the list rather than append to it; fresh ListItems
        // also start unticked.
        items.clear();
        SmartDBHelper helper = new SmartDBHelper(mContext);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Descending datetime order places records of the same day next to each other, which
        // isSectionStart relies on; of the selected columns only indexes 2 to 5 are read below.
        Cursor cursor = db.rawQuery("SELECT date, time,glc ,commantimage , commant , datetime, unit ," +
                "advalue , tempvalue ,fwver , serialnum FROM glcTable order by datetime desc", null);
        while (cursor.moveToNext()) {
            ListItem item = new ListItem();
            item.glc = PHLib.convertToInt(cursor.getString(2));
            // event is taken from the commantimage column (index 3), and getView passes it to
            // PHCommon.getEventString.
            item.event = cursor.getString(3);
            item.commant = cursor.getString(4);
            // DateUtils treats this long as milliseconds, both for the day label and for the time
            // label.
            item.datetime = cursor.getLong(5);
            items.add(item);
        }
        cursor.close();
        helper.close();
        return items.size();
    }

    /**
     * Sections are decided by comparing these strings, so two records share a section exactly when
     * weekday, date and year format alike in the device's local time zone.
     */
    private String getDateText(int position) {
        return DateUtils.formatDateTime(mContext, items.get(position).datetime,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Position 0 always opens a section. For example, records at 09:00 and 07:00 on one day give
     * false for the second, so its header is hidden.
     */
    private boolean isSectionStart(int position) {
        return position == 0 || !getDateText(position).equals(getDateText(position - 1));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a database key, so it shifts after each readDB.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the previous row's state, so every field below, including the
        // header's visibility, is set on each bind.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        final ListItem item = items.get(position);

        TextView section = (TextView) view.findViewById(R.id.textView_ListItem_Date);
        section.setText(getDateText(position));
        // GONE, not INVISIBLE, so a row without a header takes no space for it.
        section.setVisibility(isSectionStart(position) ? View.VISIBLE : View.GONE);

        // For mmol/L the stored value is divided by 18 and shown with one decimal, e.g. 126 gives
        // "7.0"; otherwise the whole number is shown as stored.
        String unit = PHCommon.getUniSetInfo();
        ((TextView) view.findViewById(R.id.textView_ListItem_Time)).setText(
                DateUtils.formatDateTime(mContext, item.datetime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR));
        ((TextView) view.findViewById(R.id.textView_ListItem_Result)).setText(
                unit.equals("mmol/L") ? String.format("%.1f", item.glc / 18.0f) : String.valueOf(item.glc));
        ((TextView) view.findViewById(R.id.textView_ListItem_Unit)).setText(unit);
        ((TextView) view.findViewById(R.id.textView_ListItem_Event)).setText(PHCommon.getEventString(item.event));

        CheckBox check = (CheckBox) view.findViewById(R.id.checkBox_ListItem);
        // Restores the tick from the item, since a reused check box may still show another row's
        // tick.
        check.setChecked(item.isCheckedConfrim);
        // A new listener is set on each bind, capturing this row's item, so a reused check box
        // updates the right record.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext must be a HomeActivity; any other context fails with a
                // ClassCastException on the cast below.
                item.isCheckedConfrim = ((CheckBox) v).isChecked();
                ((HomeActivity) mContext).showActionMenu();
            }
        });
        return view;
    }

    @Override
    public View getPinnedHeaderView(ViewGroup parent) {
        // The header is the same row layout with the row part hidden, so its date text looks like
        // a row's date header.
        View header = LayoutInflater.from(mContext).inflate(mResource, parent, false);
        header.findViewById(R.id.linearLayout_ListItem_Row).setVisibility(View.GONE);
        return header;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Positions outside the list, such as any position of an empty list, hide the header.
        if (position < 0 || position >= items.size()) {
            return PINNED_HEADER_GONE;
        }
        // With days A, A, B and row 1 first visible, row 2 starts a new section, so the header is
        // pushed up as row 1 scrolls off.
        if (position + 1 < items.size() && isSectionStart(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Every row of a section formats to the same day text, so the first visible row's date is its
     * section's header.
     */
    @Override
    public void configurePinnedHeader(View header, int position) {
        ((TextView) header.findViewById(R.id.textView_ListItem_Date)).setText(getDateText(position));
    }
}
