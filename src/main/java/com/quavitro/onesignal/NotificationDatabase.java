/*
 * Stores received notifications in a local SQLite table. getInstance hands out one shared helper
 * per process, and onCreate builds the table with an autoincrement id, type, creation time and
 * payload text. saveNotification inserts one row per call.
 */
package com.quavitro.onesignal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabase extends SQLiteOpenHelper {
    private String tableName = "tablenotifications";
    private static NotificationDatabase instance;

    /**
     * The context passed by the first caller is kept for the life of the instance, and contexts
     * from later calls are ignored.
     */
    public static NotificationDatabase getInstance(Context context){
        if(instance == null)
            instance = new NotificationDatabase(context);
        return instance;
    }

    public NotificationDatabase(Context context) {
        // Schema version 10; onCreate makes the table on a fresh install, onUpgrade does nothing.
        super(context, "QuaviTro_sqflite.db", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + tableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, notificationType INTEGER, createdAt INTEGER, payload TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each call gets the writable database, which creates the table on first use, and adds a new
     * row; saving the same notification twice gives two rows.
     */
    public void saveNotification(int notificationType,long createdAt,String payload){
        ContentValues values = new ContentValues();
        values.put("notificationType",notificationType);
        values.put("createdAt",createdAt);
        values.put("payload",payload);
        SQLiteDatabase database = getWritableDatabase();
        database.insert(tableName,null,values);
    }
}
