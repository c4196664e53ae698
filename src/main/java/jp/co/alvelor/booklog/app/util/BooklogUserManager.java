package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.database.BooklogDatabaseHelper;
import jp.co.alvelor.booklog.app.database.BooklogUserDao;

/**
 * Booklogユーザを管理するクラス
 *
 */
public class BooklogUserManager {

	/**
	 * PreferenceのBooklogユーザを識別する名前
	 */
	private static final String PREFERENCE_NAME_BOOKLOG_USER = "PreferenceBooklogUser";
	
	/**
	 * PreferenceのKEY
	 */
	private static final String PREFERENCE_KEY_CURRENT_USER_ACCOUNT = "CURRENT_USER_ACCOUNT";
	
	/**
	 * デフォルトユーザ
	 */
	private static BooklogUser defaultUser = null;
	
	/**
	 * カレントユーザ
	 */
	private static BooklogUser currentUser = null;
	
	/**
	 * 本棚のオーナー
	 */
	private static User bookshelfOwner = null;
	
	/**
	 * 本棚オーナーをセットする
	 * @param user 本棚オーナー
	 */
	public static void setBookshelfOwner(User user) {
		// Held in a static field, so the owner stays set across activities until replaced.
		bookshelfOwner = user;
	}
	
	/**
	 * 本棚のオーナーを取得する
	 * @return 本棚オーナー
	 */
	public static User getBookshelfOwner() {
		return bookshelfOwner;
	}
	
	/**
	 * 書き込み可能なデータベースを取得する
	 * @param activity データベースを作成するアクティビティ
	 * @return データベース
	 */
	private static SQLiteDatabase createDatabase(Activity activity) {
		// Each call opens a new writable database, and the caller must close it.
		BooklogDatabaseHelper dbHelper = new BooklogDatabaseHelper(activity);
		return dbHelper.getWritableDatabase();
	}

	/**
	 * 現在利用中のユーザのアカウント名を取得する
	 * @param activity リクエスト元Activity
	 * @return ユーザアカウント
	 */
	public static String getCurrentUserAccount(Activity activity) {

		SharedPreferences booklogUserPref = 
			BooklogUtil.getSharedPreferences(BooklogUserManager.PREFERENCE_NAME_BOOKLOG_USER, Context.MODE_PRIVATE, activity);
		return booklogUserPref.getString(BooklogUserManager.PREFERENCE_KEY_CURRENT_USER_ACCOUNT, null); 
	}
	

	/**
	 * ユーザアカウントを設定する
	 * @param account 登録アカウント
	 * @param activity リクエスト元Activity
	 */
	public static void setCurrentUserAccount(String account, Activity activity) {
		
		SharedPreferences booklogUserPref = 
			BooklogUtil.getSharedPreferences(BooklogUserManager.PREFERENCE_NAME_BOOKLOG_USER, Context.MODE_PRIVATE, activity);
		SharedPreferences.Editor editor = booklogUserPref.edit();
		editor.putString(BooklogUserManager.PREFERENCE_KEY_CURRENT_USER_ACCOUNT, account);
		
		// commit writes synchronously. A null account removes the key, so getCurrentUserAccount
		// then returns null.
		editor.commit();
	}
	
	/**
	 * 現在利用中のBooklogユーザ
	 * @param activity 要求元Activity
	 * @return BooklogUser
	 */
	public static BooklogUser getCurrent(Activity activity) {
		
        // Cached for the process. The preference and database are read only while currentUser is
        // null, which setDefault and deleteAllUserAccount bring about.
        if (currentUser == null) {
        	/* Preference に値があれば、Preference から取得 */
        	String currentUserAccount = getCurrentUserAccount(activity);
        	if (currentUserAccount != null) {
        		// If the stored account has no matching row, the result is null and the lookup
        		// repeats on the next call.
        		currentUser = getByAccount(currentUserAccount, activity);
        	} else {
        	/* Preference に値がなければ、デフォルトユーザを取得して、Preference にセット */
	        	currentUser = getDefault(activity);
	        	if (currentUser != null) {
	        		setCurrentUserAccount(currentUser.getAccount(), activity);
	        	}
        	}
        }
		return currentUser;
	}
	
	/**
	 * デフォルトのBooklogユーザを取得する
	 * @param activity デフォルトユーザを要求するアクティビティ
	 * @return デフォルトのBooklogユーザ
	 */
	public static BooklogUser getDefault(Activity activity) {
		
		// A null result is not cached, so the database is queried again on the next call.
		if (defaultUser == null) {
			SQLiteDatabase db = BooklogUserManager.createDatabase(activity);
			BooklogUserDao userDao = new BooklogUserDao(db);
			defaultUser = userDao.findDefault();
			db.close();
		}
		return defaultUser;
	}
	
	/**
	 * ユーザ情報を登録する
	 * @param user 登録するユーザ
	 * @return true = 登録成功, false = 登録失敗
	 */
	public static boolean setDefault(BooklogUser user, Activity activity) {
		boolean returnFlag = false;
		
		// 全てのユーザ情報を削除
		SQLiteDatabase db = BooklogUserManager.createDatabase(activity);
		BooklogUserDao userDao = new BooklogUserDao(db);
		// Cleared first so the next getCurrent reloads from the preference and database.
		currentUser = null;
		userDao.deleteAll();
		db.close();
		
		// ユーザ情報を登録
		db = BooklogUserManager.createDatabase(activity);
		BooklogUserDao insertDao = new BooklogUserDao(db);
		long result = insertDao.insert(user);
		db.close();
		
		// An insert result of -1 counts as failure. The earlier rows are already deleted by then,
		// and defaultUser keeps its previous value. On success the new user becomes the current
		// one, so the preference no longer names a deleted account.
		if ( result != -1 ) {
			defaultUser = user;
			setCurrentUserAccount(user.getAccount(), activity);
			returnFlag = true;
		}
		return returnFlag;
	}
	
	/**
	 * 全てのBooklogユーザを取得する
	 * @param activity 全てのユーザを要求するアクティビティ
	 * @return 全てのBooklogユーザ
	 */
	public static List<BooklogUser> getAll(Activity activity) {
		SQLiteDatabase db = BooklogUserManager.createDatabase(activity);
		BooklogUserDao userDao = new BooklogUserDao(db);
		List<BooklogUser> userList = userDao.findAll();
		db.close();
		return userList;
	}
	
	/**
	 * Booklogアカウント名によってブクログユーザを取得する
	 * @param account アカウント名
	 * @param activity 要求をするアクティビティ
	 */
	public static BooklogUser getByAccount(String account, Activity activity) {
		
		SQLiteDatabase db = BooklogUserManager.createDatabase(activity);
		BooklogUserDao userDao = new BooklogUserDao(db);
		BooklogUser user = userDao.findByAccount(account);
		db.close();
		return user;
	}
	

	/**
	 * 全てのユーザを削除する
	 * @param activity 要求するアクティビティ 
	 */
	public static void deleteAllUserAccount(Activity activity) {

		SQLiteDatabase db = BooklogUserManager.createDatabase(activity);
		BooklogUserDao userDao = new BooklogUserDao(db);
		userDao.deleteAll();
		db.close();

		/* default ユーザ と current ユーザ をクリア */
		defaultUser = null;
		currentUser = null;
		
		/* preference の値をクリア */
		setCurrentUserAccount(null, activity);
	}
}
