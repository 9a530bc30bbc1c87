package com.dortatix.framework.services.datastore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the data store database, whose table "local" holds namespaced string values.
 */
public class DatastoreDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "datastore.db";
    public static final int DATABASE_VERSION = 1;

    public DatastoreDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE local (namespace TEXT, key TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
