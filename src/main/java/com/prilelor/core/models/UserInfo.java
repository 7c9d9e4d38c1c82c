package com.prilelor.core.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prilelor.core.utility.DBHelper;
import com.prilelor.core.utility.DataWrap;
import com.prilelor.core.utility.ExceptionUtility;

/**
 * Keeps at most one stored row of wrapped user fields in PRILELOR_USER, already formatted for
 * appending to the upload header.
 */
public class UserInfo {

    // Key used to wrap the user fields
    private static final String WRAP_KEY = "YOUR_AES_KEY_16B";

    // 获取用户信息
    public static String getUserInfo(Context context) {
        String userinfo = "";
        try {
            DBHelper dbhelper = new DBHelper(context, "prilelor", null,
                    4);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.query("PRILELOR_USER", null, null, null, null, null,
                    null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    userinfo = cursor.getString(cursor.getColumnIndex("info"));
                }
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            return "";
        }
        return userinfo;
    }

    /**
     * Deleting before inserting, in one transaction, keeps a single row. A null userId or pt is
     * wrapped as the text "null".
     */
    public synchronized static void setUserInfo(Context context, String userId,
                                                String pt) {
        try {
            String userinfo = "&49="
                    + DataWrap.wrap(WRAP_KEY,
                    String.valueOf(userId))
                    + "&50="
                    + DataWrap.wrap(WRAP_KEY,
                    String.valueOf(pt));
            DBHelper dbhelper = new DBHelper(context, "prilelor", null,
                    4);
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            db.beginTransaction();
            try {
                db.delete("PRILELOR_USER", null, null);
                ContentValues values = new ContentValues();
                values.put("info", userinfo);
                if (db.insert("PRILELOR_USER", null, values) != -1) {
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
            db.close();
        } catch (Exception ex) {
            ExceptionUtility.LogException(context, ex);
        }
    }
}
