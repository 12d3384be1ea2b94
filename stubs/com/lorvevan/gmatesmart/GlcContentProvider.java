/*
 * Stand-in for the content provider of the maker's older apps (com.lorvevan.gmatesmart and
 * com.lorvevan.gmateon), other programs that hand their records over to this app. It serves the
 * rows of its own glcTable under the authority it is registered with (StringUtils.SMART_AUTHORITY
 * or ON_AUTHORITY), path StringUtils.PATH_GET, with the columns in the order HomeActivity reads
 * them; rows get there through insert(). README.md ("Stand-ins") says how a run registers it.
 */
package com.lorvevan.gmatesmart;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lorvevan.gmatesmartplus.util.StringUtils;

public class GlcContentProvider extends ContentProvider {

    /** The columns in the order the importing app reads them by index. */
    static final String[] COLUMNS = {StringUtils.DATE, StringUtils.TIME, StringUtils.GLC, StringUtils.COMMANTIMAGE,
            StringUtils.COMMANT, StringUtils.DATETIME, StringUtils.UNIT, StringUtils.ADVALUE, StringUtils.TEMPVALUE,
            StringUtils.FWVER, StringUtils.SERIALNUM};

    private String authority;
    private SQLiteOpenHelper helper;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        // One database per authority, so the two older apps keep their own records.
        helper = new SQLiteOpenHelper(getContext(), authority + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + StringUtils.TABLENAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + StringUtils.DATE + " TEXT, " + StringUtils.TIME + " TEXT, " + StringUtils.GLC + " TEXT, "
                        + StringUtils.COMMANTIMAGE + " TEXT, " + StringUtils.COMMANT + " TEXT, " + StringUtils.DATETIME + " REAL, "
                        + StringUtils.UNIT + " TEXT, " + StringUtils.ADVALUE + " TEXT, " + StringUtils.TEMPVALUE + " TEXT, "
                        + StringUtils.FWVER + " TEXT, " + StringUtils.SERIALNUM + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private void checkUri(Uri uri) {
        if (!authority.equals(uri.getAuthority()) || !StringUtils.PATH_GET.equals(uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        return helper.getReadableDatabase().query(StringUtils.TABLENAME, projection == null ? COLUMNS : projection,
                selection, selectionArgs, null, null, sortOrder == null ? StringUtils.DATETIME + " DESC" : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.dir/vnd." + authority + "." + StringUtils.TABLENAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = helper.getWritableDatabase().insert(StringUtils.TABLENAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        return helper.getWritableDatabase().delete(StringUtils.TABLENAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        return helper.getWritableDatabase().update(StringUtils.TABLENAME, values, selection, selectionArgs);
    }
}
