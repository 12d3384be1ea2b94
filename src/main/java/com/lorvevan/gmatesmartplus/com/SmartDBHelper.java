package com.lorvevan.gmatesmartplus.com;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's glucose record database, shared with the inner SmartDBHelper classes of the screens:
 * same name, version, table and upgrade, so every helper opens the same data.
 */
public class SmartDBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "GMATESMARTDB.db";
    public static final int DB_VERSION = 1;
    public static final String DB_TABLE = "glcTable";

    public SmartDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE glcTable ( _id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT, time TEXT,glc TEXT,commantimage TEXT,commant TEXT,datetime REAL,unit TEXT,advalue TEXT,tempvalue TEXT,fwver TEXT,serialnum TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS glcTable");
        onCreate(db);
    }
}
