/*
 * Stores string values in a "local" SQLite table keyed by namespace and key, through one
 * process-wide instance whose public methods lock on it. Each operation opens its own database and
 * transaction, and closeDB ends the transaction and closes the database. A write therefore commits
 * only if setTransactionSuccessful ran first. setValue reads the current value, then opens a
 * writable database and hands it, with its transaction already begun, to insert or update; those
 * methods own it and close it.
 */
package com.dortatix.framework.services.datastore.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.LogUtil;

public class DataStoreHandler {

    public final DatastoreDBHelper mDatastoreHelper;

    public DataStoreHandler(Context context) {
        this.mDatastoreHelper = new DatastoreDBHelper(context);
    }

    /**
     * Ending the transaction without a prior setTransactionSuccessful rolls it back. Exceptions
     * here are logged and swallowed, so the finally blocks that call this never throw from it.
     */
    private synchronized void closeDB(final SQLiteDatabase db) {
        if (db == null)
            return;

        try {
            db.endTransaction(); //releases locks and closes the transaction
            if (db.isOpen()) {
                db.close();
            }
        } catch (Exception e) {
            String TAG = "[DataStoreHandler] (closeDB)";
            LogUtil.logError(TAG + " Exception: " + e);
        }
    }

    public static DataStoreHandler mInstance;

    /**
     * Creates the single instance lazily on the first call. The context from that first call is
     * the one the helper keeps; contexts passed later are ignored.
     */
    public static synchronized DataStoreHandler getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DataStoreHandler(context);
        return mInstance;
    }

    /**
     * Tries an update first and inserts only when no row matched, returning Modified, Inserted or
     * Error. closeDB always runs in finally, and it commits only on the two success paths.
     */
    private synchronized DBResults insert(SQLiteDatabase db, String namespace, String key, String value) {
        final String TAG = "[DataStoreHandler] (insert)";
        try {
            ContentValues contentValues = new ContentValues(3);
            contentValues.put("namespace", namespace);
            contentValues.put("key", key);
            contentValues.put("value", value);
            // A row already stored with a null value is updated in place rather than duplicated
            int affectedRowsCount = db.update("local", contentValues, "namespace=? AND key=?", new String[]{namespace, key});
            if (affectedRowsCount > 0) {
                db.setTransactionSuccessful();
                return DBResults.Modified;
            }
            // rowId == -1 means something happened with the inserting
            long rowID = db.insert("local", null, contentValues);
            if (rowID != -1) {
                db.setTransactionSuccessful();
                return DBResults.Inserted;
            } else {
                LogUtil.logWarnAlt(TAG + " failed to insert value: " + value + " key: " + key + " namespace: " + namespace);
                return DBResults.Error;
            }

        } catch (Exception e) {
            LogUtil.logError(TAG + " Exception: " + e);
        } finally {
            closeDB(db);
        }

        return DBResults.Error;
    }

    public enum DBResults {
        Inserted, Modified, Error, MissingValues
    }

    /**
     * Returns Modified when at least one row changed. It returns Error otherwise, including when
     * no row matches namespace and key, and the rolled-back transaction leaves the table as it
     * was.
     */
    private synchronized DBResults update(SQLiteDatabase db, String namespace, String key, String value) {
        // Just change the value
        final String TAG = "[DataStoreHandler] (update)";
        try {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put("value", value);
            int affectedRowsCount = db.update("local", contentValues, "namespace=? AND key=?", new String[]{namespace, key});

            // If affectedRowsCount == 0 do nothing since we didn't change anything.
            if (affectedRowsCount > 0) {
                db.setTransactionSuccessful();
                return DBResults.Modified;
            }
        } catch (Exception e) {
            LogUtil.logError(TAG + " Exception: " + e);
        } finally {
            closeDB(db);
        }

        return DBResults.Error;
    }

    /**
     * Returns the first matching row's value, or null. The early return skips
     * setTransactionSuccessful, but the finally block still closes the cursor and the database
     * either way.
     */
    public synchronized String getValue(final String namespace, final String key) {
        final String TAG = "[DataStoreHandler] (getValue)";
        final SQLiteDatabase db = mDatastoreHelper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = null;
        try {
            c = db.query(
                    "local",
                    new String[]{"value"},
                    "namespace=? AND key=?",
                    new String[]{namespace, key},
                    null,
                    null,
                    null);

            // moveToFirst is false for an empty result, so a key that was never stored lands in
            // the else branch and the method returns null.
            if (c != null && c.moveToFirst()) {
                String value = c.getString(0);
                if (value != null) {
                    return value;
                } else {
                    LogUtil.logWarnAlt(TAG + " Cannot find key: " + key + " in namespace: " + namespace);
                }
            } else {
                LogUtil.logWarnAlt(TAG + " cursor is null or empty for key: " + key + " in namespace: " + namespace);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.logError(TAG +" Exception: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
            closeDB(db);
        }

        return null;
    }

    /**
     * Monitors are reentrant, so calling the synchronized getValue here keeps the read and the
     * write under one lock without deadlock. A null read, whether from a missing key, a stored
     * null or an error, routes to insert, whose update-first step still catches an existing row.
     */
    public synchronized DBResults setValue(final String namespace, final String key, final String value) {
        String retrievedValue = getValue(namespace, key);
        // The database and transaction opened here are closed by insert or update, not by this
        // method.
        final SQLiteDatabase db = mDatastoreHelper.getWritableDatabase();
        db.beginTransaction();

        if (retrievedValue == null)
            return insert(db, namespace, key, value);
        else
            return update(db, namespace, key, value);
    }
}
