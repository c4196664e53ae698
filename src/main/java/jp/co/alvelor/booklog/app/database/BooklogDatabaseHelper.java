/*
 * Opens or creates the local SQLite file at version 1. When the file is first created, it builds
 * the saved-account table from the column constants in BooklogUserDao, so names match between the
 * two classes.
 */
package jp.co.alvelor.booklog.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BooklogDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "booklog.db";

    private static final int DATABASE_VERSION = 1;

    public BooklogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet. The default of 0 means a row
        // inserted without a flag is not the default account.
        db.execSQL("CREATE TABLE " + BooklogUserDao.TABLE_NAME + " "
                + "(" + BooklogUserDao.COLUMN_ACCOUNT + " TEXT PRIMARY KEY,"
                + BooklogUserDao.COLUMN_PASSWORD + " TEXT NOT NULL,"
                + BooklogUserDao.COLUMN_DEFAULT_FLG + " INTEGER default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
