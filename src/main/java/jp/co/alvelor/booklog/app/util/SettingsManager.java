/*
 * Reads and writes app settings in the default shared preferences. The bookshelf design can be
 * looked up as a display label or as a drawable resource id. Three boolean flags let one screen
 * signal another. Each setter writes with commit, so the value is on disk before the setter
 * returns. A flag that was never written reads as false, and it stays true until its setter is
 * called with false.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.alvelor.booklog.app.R;

public class SettingsManager {
	public static final String BOOKSHELF_DESIGN_SIMPLE = "simple";
	public static final String BOOKSHELF_DESIGN_VINTAGE = "vintage";

	public static final String BOOKSHELF_PUBLIC = "public";
	public static final String BOOKSHELF_PRIVATE = "private";

	public static final String DEFAULT_BOOKSHELF_DESIGN = BOOKSHELF_DESIGN_SIMPLE;

	/**
	 * Built on the first getBookshelfDesign call and reused afterwards. It maps each stored design
	 * key to its shelf drawable.
	 */
	private static Map<String, Integer> bookshelfDesignIds = null;

	private static void createBookshelfDesignIds(Activity activity) {
		bookshelfDesignIds = new HashMap<String, Integer>(2);
		bookshelfDesignIds.put(BOOKSHELF_DESIGN_SIMPLE, R.drawable.shelf_simple);
		bookshelfDesignIds.put(BOOKSHELF_DESIGN_VINTAGE, R.drawable.shelf_vintage);
	}

	/**
	 * Turns the stored key into its label by the matching index in the two resource arrays. If no
	 * value matches, the raw stored key is returned, not a fallback label.
	 */
	public static String getBookshelfDesignName(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String bookshelfDesign = prefs.getString("bookshelf_design", DEFAULT_BOOKSHELF_DESIGN);
		Resources res = activity.getResources();
		TypedArray entryvalues = res.obtainTypedArray(R.array.entryvalues_bookshelf_design);
		TypedArray entries = res.obtainTypedArray(R.array.entries_bookshelf_design);
		for (int i = 0; i < entryvalues.length(); i++) {
			if (bookshelfDesign.equals(entryvalues.getString(i))) {
				bookshelfDesign = entries.getString(i);
				break;
			}
		}

		return bookshelfDesign;
	}

	public static int getBookshelfDesign(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String bookshelfDesign = prefs.getString("bookshelf_design", DEFAULT_BOOKSHELF_DESIGN);
		if(bookshelfDesignIds == null){
			createBookshelfDesignIds(activity);
		}
		// A stored key other than "simple" or "vintage" falls back to the simple shelf drawable.
		return bookshelfDesignIds.containsKey(bookshelfDesign) ? bookshelfDesignIds.get(bookshelfDesign).intValue() :
					bookshelfDesignIds.get(DEFAULT_BOOKSHELF_DESIGN).intValue();
	}

	public static void setBookshelfDesignChanged(boolean isChanged, Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("bookshelf_design_changed", isChanged);
		editor.commit();
	}

	public static boolean isBookshelfDesignChanged(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		return prefs.getBoolean("bookshelf_design_changed", false);
	}

	/**
	 * getRequestBookshelfReload returns false until this is called with true.
	 */
	public static void setRequestBookshelfReload(boolean reload, Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("bookshelf_reload", reload);
		editor.commit();
	}

	public static boolean getRequestBookshelfReload(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		return prefs.getBoolean("bookshelf_reload", false);
	}

	public static void setAccountChanged(boolean isChanged, Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("booklog_account_changed", isChanged);
		editor.commit();
	}

	public static boolean isAccountChanged(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		return prefs.getBoolean("booklog_account_changed", false);
	}

	private static SharedPreferences getDefaultSettings(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

}
