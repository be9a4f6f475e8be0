/*
 * Opens the local SQLite file through the Android open-helper mechanism, creating the person table
 * from Extractor's schema on a fresh install and repairing the table on upgrade. Upgrades are
 * driven by the column list actually present rather than by version numbers: missing columns are
 * added first, then Extractor.cleanResidentRecords merges duplicate person rows. The myDataBase
 * field is closed in close() before the framework's own close. getData runs a free SQL string and
 * reports results and status as two cursors.
 */
package com.teltano.stimart.common.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Represent the database and manage SQL requests.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "DatabaseHelper";
    
    // BDD's name
    private static final String DB_NAME = "suividb.sqlite";
    // If the DB_VERSION < current, onUpgrade() is call (use for DB change).
    // !WARNING! : be careful and test with update not only the first install
    // if 2 changes you have to do ALTER depending on the current version
    protected static final int DB_VERSION = 31;


    Context context;

    public SQLiteDatabase myDataBase;

    // CONSTRUCTOR
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        Log.d(TAG, "constructor");
        this.context = context;
    }

    /**
     * Lets the caller request a specific schema version; a number above the one stored in the file
     * makes the framework call onUpgrade on the next open.
     */
    public DatabaseHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
        Log.d(TAG, "constructor");
        this.context = context;
    }

    @Override
    public synchronized void close() {
        Log.d(TAG, "close");
        if (myDataBase != null) {myDataBase.close();}
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");
        // The create statement already holds conflictId and role, so a fresh install never needs
        // the ALTER statements that onUpgrade uses.
        db.execSQL(Extractor.TABLE_PERSON_CREATE);
        Log.i(TAG, "TABLE_PERSON_CREATE");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade()");
        // oldVersion and newVersion are ignored: the existing column names are read from an
        // unfiltered query, so each ALTER runs only when its column is absent. Example: a table
        // that has conflictId but no role gets only the role ALTER and the following UPDATE.
        boolean exist_conflictId=false, exist_role=false;

        Cursor c = db.query(Extractor.TABLE_PERSON, null, null, null, null, null, null);
        String[] colName = c.getColumnNames();
        for (String name: colName){
            if (name.equals(Extractor.COL_CONFLICT_ID)){
                exist_conflictId=true;
            }else if (name.equals(Extractor.COL_PERSON_ROLE)){
                exist_role=true;
            }
        }
		
        if (!exist_conflictId){
            Log.d(TAG, "ALTER_TABLE_PERSON");
            db.execSQL(Extractor.ALTER_TABLE_PERSON);
            Log.d(TAG, "ALTER_TABLE_PERSON");
        }
        if (!exist_role){
            Log.d(TAG, "ALTER_TABLE_PERSON_FOR_ROLE");
            db.execSQL(Extractor.ALTER_TABLE_PERSON_FOR_ROLE);
            // Must run after the role column is added, since it writes that column; rows whose
            // serverId is '-1' get role 'A' and a null serverId.
            db.execSQL(Extractor.ALTER_TABLE_PERSON_SERVER_ID_ROLE);
            Log.d(TAG, "ALTER_TABLE_PERSON_FOR_ROLE");
        }
        c.close();

        // merge records without serverId and duplicated records
        Extractor.cleanResidentRecords(db);
    }

    /**
     * Returns a two-element list: index 0 holds the result cursor moved to its first row, or null
     * when the query returned no rows (that cursor is closed here); index 1 holds a one-row cursor
     * whose single "mesage" column carries "Success" or the exception message. The caller must
     * close both returned cursors.
     */
    public ArrayList<Cursor> getData(String query) {
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        String[] columns = new String[] { "mesage" };
        ArrayList<Cursor> cursors = new ArrayList<Cursor>(2);
        MatrixCursor statusCursor = new MatrixCursor(columns);
        // Both slots are filled first so that set(0) and set(1) have an element to replace.
        cursors.add(null);
        cursors.add(null);

        try {
            Cursor c = sqlDB.rawQuery(query, null);
            statusCursor.addRow(new Object[] { "Success" });

            cursors.set(1, statusCursor);
            if (c != null && c.getCount() > 0) {
                cursors.set(0, c);
                c.moveToFirst();
            } else if (c != null) {
                c.close();
            }
            return cursors;
        } catch (SQLException sqlEx) {
            Log.d("printing exception", "" + sqlEx.getMessage());
            statusCursor.addRow(new Object[] { "" + sqlEx.getMessage() });
            cursors.set(1, statusCursor);
            return cursors;
        } catch (Exception ex) {
            Log.d("printing exception", "" + ex.getMessage());
            statusCursor.addRow(new Object[] { "" + ex.getMessage() });
            cursors.set(1, statusCursor);
            return cursors;
        }
    }
}
