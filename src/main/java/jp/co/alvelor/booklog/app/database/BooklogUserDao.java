/*
 * Converts rows of the saved-account table to BooklogUser objects and back, through a
 * SQLiteDatabase handed in by the caller, who keeps ownership because no method here closes it.
 * Account is the primary key. The default flag is stored as 1 or 0 and read back as true only for
 * 1. The two single-row lookups share one private query routine, while findAll walks every row.
 */
package jp.co.alvelor.booklog.app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.alvelor.booklog.app.bean.BooklogUser;

public class BooklogUserDao {

    public static final String TABLE_NAME = "user";

    public static final String COLUMN_ACCOUNT = "account";

    public static final String COLUMN_PASSWORD = "password";

    public static final String COLUMN_DEFAULT_FLG = "default_flg";

    public static final String[] COLUMNS = new String[] {
            COLUMN_ACCOUNT,
            COLUMN_PASSWORD,
            COLUMN_DEFAULT_FLG,
            };

    private SQLiteDatabase db = null;

    public BooklogUserDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when the account already
     * exists as the primary key.
     */
    public long insert(BooklogUser user) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCOUNT, user.getAccount());
        values.put(COLUMN_PASSWORD, user.getPassword());
        values.put(COLUMN_DEFAULT_FLG, user.isDefault() ? 1 : 0);
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Matches on account and rewrites only password and flag, returning the number of rows
     * changed: 0 when no such account exists. Setting a default here does not clear the flag on
     * other rows.
     */
    public int update(BooklogUser user) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PASSWORD, user.getPassword());
        values.put(COLUMN_DEFAULT_FLG, user.isDefault() ? 1 : 0);
        String whereClause = COLUMN_ACCOUNT + " = ?";
        return db.update(TABLE_NAME, values, whereClause,
                new String[] { String.valueOf(user.getAccount()) });
    }

    public BooklogUser findByAccount(String account) {
        String selection = COLUMN_ACCOUNT + " = ?";
        return find(selection, new String[] { String.valueOf(account) });
    }

    /**
     * Because old flags are not cleared, several rows can carry the flag. The query has no order,
     * so which flagged row comes back is not fixed.
     */
    public BooklogUser findDefault() {
        String selection = COLUMN_DEFAULT_FLG + " = 1";
        return find(selection, null);
    }

    /**
     * Reads only the first row and takes columns by position 0 to 2, which relies on the order of
     * COLUMNS. Returns null when nothing matches.
     */
    private BooklogUser find(String selection, String[] selectionArgs) {
        Cursor cursor = db.query(
                TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
        if (cursor.moveToNext()) {
            BooklogUser user = new BooklogUser();
            user.setAccount(cursor.getString(0));
            user.setPassword(cursor.getString(1));
            user.setDefault(cursor.getInt(2) == 1);
            cursor.close();
            return user;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Default rows come first, then accounts ascending, so rows (b,0), (a,1), (c,0) come back as
     * a, b, c. An empty table gives an empty list, never null.
     */
    public List<BooklogUser> findAll() {
        Cursor cursor = db.query(
                TABLE_NAME, COLUMNS, null, null, null, null,
                COLUMN_DEFAULT_FLG + " desc, " + COLUMN_ACCOUNT);
        List<BooklogUser> userList = new ArrayList<BooklogUser>(cursor.getCount());
        while (cursor.moveToNext()) {
            BooklogUser user = new BooklogUser();
            user.setAccount(cursor.getString(0));
            user.setPassword(cursor.getString(1));
            user.setDefault(cursor.getInt(2) == 1);
            userList.add(user);
        }
        if (cursor != null) {
            cursor.close();
        }
        return userList;
    }

    public int deleteAll() {
        return db.delete(TABLE_NAME, null, null);
    }

    /**
     * Account is the primary key, so the count returned is 0 or 1. String.valueOf turns a null
     * account into the text "null".
     */
    public int delete(String account) {
        String whereClause = COLUMN_ACCOUNT + " = ?";
        return db.delete(TABLE_NAME, whereClause, new String[] { String.valueOf(account) });
    }

}
