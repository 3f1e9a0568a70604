/*
 * Creates and maintains a local SQLite settings database with three tables: allowed certificates,
 * FCM registrations and stored FCM notifications. On any version change, upward or downward,
 * legacy gcm_ tables are renamed to their fcm_ names if present. All three tables are then dropped
 * and recreated, so existing rows are discarded.
 */
package com.torberex.gma.core.db.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torberex.gma.core.android.Log;

public class SettingsDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "settings.db";
    public static final int DATABASE_VERSION = 1;

    public SettingsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        Log.v("public SettingsDbHelper(context='", context, "')");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.v("public void onCreate(db='", db, "')");

        db.execSQL("CREATE TABLE allowed_certificates (_id INTEGER PRIMARY KEY,name TEXT,domain TEXT )");
        db.execSQL("CREATE TABLE fcm_registrations (_id INTEGER PRIMARY KEY,project_id INT,reg_token TEXT,app_version INT )");
        db.execSQL("CREATE TABLE fcm_notifications (_id INTEGER AUTO_INCREMENT PRIMARY KEY,push_type INT,push_from TEXT,push_notif TEXT )");
    }

    private boolean checkGCMDB(SQLiteDatabase db, String tableName) {
        Log.v("private boolean checkGCMDB(db='", db, "', tableName='", tableName, "')");

        boolean isExist = false;

        // sqlite_master lists the database's tables, so any row with this name means the table
        // exists; the name is bound as a parameter.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExist = true;
            }
            cursor.close();
        }
        return isExist;
    }

    public void migrateGCMToFCM(SQLiteDatabase db, String oldName, String newName) {

        if (checkGCMDB(db, oldName)) {
            // Skipped when the old table is absent, so an upgrade from a database without it does
            // not fail on the ALTER.
            db.execSQL("ALTER TABLE " + oldName + " RENAME TO " + newName);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrateGCMToFCM(db, "gcm_registrations", "fcm_registrations");
        migrateGCMToFCM(db, "gcm_notifications", "fcm_notifications");
        db.execSQL("DROP TABLE IF EXISTS allowed_certificates");
        db.execSQL("DROP TABLE IF EXISTS fcm_registrations");
        db.execSQL("DROP TABLE IF EXISTS fcm_notifications");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
