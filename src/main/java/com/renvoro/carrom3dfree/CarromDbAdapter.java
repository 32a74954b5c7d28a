/*
 * Persists string key/value pairs in one SQLite table. open() must run before any read or write,
 * since it sets mDb; addValue upserts by looking the key up first, and getValue with its int and
 * long wrappers reads the value column of the first matching row. close() releases the helper's
 * database.
 */
package com.renvoro.carrom3dfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CarromDbAdapter {

    public static final String KEY_TITLE = "key";
    public static final String KEY_BODY = "value";

    /**
     * The if-not-exists clause lets this run on every open and upgrade without erasing stored
     * rows.
     */
    private static final String DATABASE_CREATE =
            "create table  if not exists keyvalues (_id integer primary key autoincrement, "
                    + "key text not null, value text not null);";

    private static final String DATABASE_NAME = "carromthreed";
    private static final String DATABASE_TABLE = "keyvalues";
    private static final int DATABASE_VERSION = 2;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading only reruns the create statement, so existing rows survive a version bump
            // and no column changes are applied.
            onCreate(db);
        }
    }

    public CarromDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public CarromDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // Runs the create again so the table exists even if the database file was already there
        // without it.
        mDb.execSQL(DATABASE_CREATE);
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Inserts without checking for the key, so direct calls can leave duplicate rows; insert
     * returns the new row id, or -1 on failure.
     */
    public long createKeyValue(String key, String value) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, key);
        initialValues.put(KEY_BODY, value);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteKey(String key) {
        // Removes every row with this key; true when at least one was deleted.
        return mDb.delete(DATABASE_TABLE, KEY_TITLE + "=?", new String[]{key}) > 0;
    }

    public Cursor fetchAllKeys() {
        return mDb.query(DATABASE_TABLE, new String[]{KEY_TITLE, KEY_BODY}, null, null, null, null, null);
    }

    public Cursor fetchKeyCursor(String key) throws SQLException {
        // Distinct query over key and value; moving to the first row lets callers read at once,
        // and an empty result leaves the cursor after last.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[]{KEY_TITLE,
                        KEY_BODY}, KEY_TITLE + "=?", new String[]{key},
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateKey(String key, String value) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, key);
        args.put(KEY_BODY, value);
        // Overwrites every row with this key and returns false when none exist, which is why
        // addValue checks first.
        return mDb.update(DATABASE_TABLE, args, KEY_TITLE + "=?", new String[]{key}) > 0;
    }

    /**
     * Add the value of string key, making up to three attempts on failure
     */
    public void addValue(String key, String value) {
        int itry = 0;
        while (itry < 3) {
            try {
                Cursor cursor = fetchKeyCursor(key);
                // Presence of the key chooses update over insert; the lookup and the write are
                // separate statements.
                boolean noRecordsFound = cursor == null || cursor.isAfterLast();
                if (cursor != null) {
                    cursor.close();
                }
                if (noRecordsFound) {
                    createKeyValue(key, value);
                } else {
                    updateKey(key, value);
                }
                break;
            } catch (Exception ex) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException iex) {
                }
                itry++;
            }
        }
    }

    /**
     * Get the value of string key
     */
    public String getValue(String key) {
        String value = null;
        Cursor cursor = fetchKeyCursor(key);
        if (cursor == null) {
            return null;
        }
        boolean noRecordsFound = cursor == null || cursor.isAfterLast();
        if (noRecordsFound) {
            value = null;
        } else {
            // Column 1 is the value because the query projects key then value; with duplicate rows
            // the first one returned wins.
            value = cursor.getString(1);
        }
        cursor.close();
        return value;
    }

    public int getIntValue(String key) {
        String value = getValue(key);
        // Missing, empty or literal null reads as 0; any other non-numeric text makes parseInt
        // throw NumberFormatException.
        if (value == null || "".equals(value) || "null".equals(value)) {
            return 0;
        } else {
            return Integer.parseInt(value);
        }
    }

    public long getLongValue(String key) {
        String svalue = getValue(key);
        // As with getIntValue, a missing, empty or "null" value reads as 0.
        if (svalue == null || "".equals(svalue) || "null".equals(svalue)) {
            return 0;
        }
        // Non-numeric text throws NumberFormatException here too.
        return Long.parseLong(svalue);
    }
}
