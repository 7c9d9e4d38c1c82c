/*
 * Opens the SDK's SQLite file, with a name and version chosen by the caller, and creates its two
 * tables. PRILELOR_UTASK rows carry the task name, content, upload time, a lastContentIndex and a
 * priority. PRILELOR_USER holds a single info text column.
 */
package com.prilelor.core.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own database: PRILELOR_UTASK holds the upload queue, PRILELOR_USER the one row of
 * wrapped user fields.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context, String name, CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS PRILELOR_UTASK ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, taskname TEXT, content TEXT, "
                + "uploadtime INTEGER, lastContentIndex INTEGER, priority INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PRILELOR_USER (info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables and recreates them empty, so queued tasks and the stored
        // user row do not survive a version change.
        db.execSQL("DROP TABLE IF EXISTS PRILELOR_UTASK");
        db.execSQL("DROP TABLE IF EXISTS PRILELOR_USER");
        onCreate(db);
    }
}
