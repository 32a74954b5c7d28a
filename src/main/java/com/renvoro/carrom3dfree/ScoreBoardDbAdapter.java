package com.renvoro.carrom3dfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Database access helper for the scoreboard table. Defines the basic CRUD
 * operations for game score entries and returns Cursors over the stored rows.
 */
public class ScoreBoardDbAdapter {

	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "scoreboard";
	/**
	 * Raising this makes the helper call onUpgrade, which only re-runs the create statements, so
	 * existing rows and columns are kept as they are.
	 */
	private static final int DATABASE_VERSION = 2;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private static final String DATABASE_NAME = "carromthreed";

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = 
			"create table if not exists scoreboard (_id integer primary key autoincrement, " +
	        "start_date date not null, " +
	        "end_date date not null, " +
		    "teama varchar(32) not null, " +
		    "teamb varchar(32) not null, " +
	        "scorea int not null, " +		
	        "scoreb int not null);"
        ;

		private static final String DATABASE_INDEX1 = 
			    "create index if not exists score_idx on scoreboard(_id);"
			   ;

		/**
		 * Passed as the orderBy argument of query(); with autoincrement ids the highest _id is the
		 * most recent insert, so newest comes first.
		 */
		private static final String SQL_ORDERED = " _id DESC";
		/**
		 * Passed as the limit argument of query(), capping the ordered list at 100 rows.
		 */
		private static final String SQL_LIMIT = " 100";

	/**
	 * Dates are stored as text in this pattern, which sorts in the same order as time.
	 * SimpleDateFormat is not thread-safe, so one adapter should not format from several threads
	 * at once.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_INDEX1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The create statements use "if not exists", so an existing table is left untouched
            // and no columns are added or migrated.
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public ScoreBoardDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the scoreboard database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ScoreBoardDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // Issued on every open so the table exists even if the database file was created without
        // it; when it already exists this does nothing.
        mDb.execSQL(DATABASE_CREATE);
        return this;
    }

    public void close() {
        // Only valid after open(); mDbHelper is null before that.
        mDbHelper.close();
    }

    /**
     * Create a new score entry from the values provided.
     * 
     * @param start_date start time of the game
     * @param end_date end time of the game
     * @param teama name of the first team
     * @param teamb name of the second team
     * @param scorea score of the first team
     * @param scoreb score of the second team
     * @return rowId, -1 if the insert failed, or 0 if an exception occurred
     */
    public long createEntry(Date start_date, Date end_date, String teama, String teamb, int scorea, int scoreb) {
        // A single attempt is made. On any exception the calling thread sleeps one second and 0 is
        // returned, which differs from insert's -1 failure value. Autoincrement ids start at 1, so
        // 0 never names a real row.
        int attempt;
        for (attempt = 0; attempt < 1; attempt++) {
            try {
                ContentValues initialValues = new ContentValues();
                // A null date makes format throw, which ends in the catch below and a return of 0.
                initialValues.put("start_date", dateFormat.format(start_date));
                initialValues.put("end_date", dateFormat.format(end_date));
                initialValues.put("teama", teama);
                initialValues.put("teamb", teamb);
                initialValues.put("scorea", scorea);
                initialValues.put("scoreb", scoreb);
                return mDb.insert(DATABASE_TABLE, null, initialValues);
            }
            catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }
            }
        }
        return 0;
    }

	/**
     * Delete the entry with the given rowId
     * 
     * @param rowId id of entry to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteKey(int rowId) {

        // rowId is an int, so concatenating it into the where clause needs no quoting.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteAllScores() {
    	// Returns false when the table was already empty.
    	return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    /**
     * Return a Cursor over the list of all entries in the database
     * 
     * @return Cursor over all entries
     */
    public Cursor fetchAllKeys() {
        // No ordering and no limit. It returns end_date, not start_date.
        return mDb.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, "end_date", "teama", "teamb", "scorea", "scoreb" }, null, null, null, null, null);                
    }

    /**
     * Return a Cursor positioned at the entry that matches the given rowId
     * 
     * @param rowId id of entry to retrieve
     * @return Cursor positioned to matching entry, if found
     * @throws SQLException if entry could not be found/retrieved
     */
    public Cursor fetchKeyCursor(int rowId) throws SQLException {
        // A distinct lookup on the primary key yields at most one row. When nothing matches,
        // moveToFirst returns false and an empty cursor is returned without an exception.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
        		KEY_ROWID, "start_date", "teama", "teamb", "scorea", "scoreb" }, KEY_ROWID + "=" + rowId, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor over the latest 100 entries, newest first
     * 
     * @return Cursor over the latest entries
     */
    public Cursor fetchAllScoresOrdered() {
        return mDb.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
                "end_date", 
                "teama", 
                "teamb", 
                "scorea", 
                "scoreb" }, null, null, null, null, SQL_ORDERED, SQL_LIMIT);        
    }

    /**
     * Update the entry using the details provided. The entry to be updated is
     * specified using the rowId, and it is altered to use the end date, team
     * names and scores passed in
     * 
     * @param rowId id of entry to update
     * @param end_date end time of the game
     * @param teama name of the first team
     * @param teamb name of the second team
     * @param scorea score of the first team
     * @param scoreb score of the second team
     * @return true if the entry was successfully updated, false otherwise
     */
    public boolean updateKey(int rowId, Date end_date, String teama, String teamb, int scorea, int scoreb) {
        ContentValues args = new ContentValues();
        args.put("end_date", dateFormat.format(end_date));
        args.put("teama", teama);
        args.put("teamb", teamb);
        args.put("scorea", scorea);
        args.put("scoreb", scoreb);

        // start_date is not changed. Returns false when no row has this rowId.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    int getMaxId() {
    	 int ret = 0;
         // An aggregate without GROUP BY always returns exactly one row, so the loop reads a
         // single value.
         Cursor c = mDb.rawQuery("SELECT MAX(_id) AS max_id FROM " + DATABASE_TABLE, null); 

         if (c.moveToFirst()) {
             do {
            	 ret = c.getInt(0);
             } while(c.moveToNext());
         }
         c.close();
         return ret;
    }
	
}
