package com.teltano.esouvenirs.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The stimart database (same file and version) with the session, sessionSheet and sheet tables.
 */
public class DatabaseHelper extends com.teltano.stimart.common.dao.DatabaseHelper {

    public DatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The parent's tables first, then the three of this app; onCreate runs only when the
        // database file is first created.
        super.onCreate(db);
        db.execSQL(ExtractorEsouvenirs.TABLE_SESSION_CREATE);
        db.execSQL(ExtractorEsouvenirs.TABLE_SESSION_SHEET_CREATE);
        db.execSQL(ExtractorEsouvenirs.TABLE_SHEET_CREATE);
    }
}
