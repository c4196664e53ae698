/*
 * Stores the chosen search category id and its display name as strings in the default shared
 * preferences, under search_category and search_category_name. setCategoryId resets the name to
 * the empty-category message, so setCategoryName has to run afterwards with the entry arrays to
 * store a real label.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.alvelor.booklog.app.R;

public class SearchCategoryManager {
	public static final String DEFAULT_SEARCH_CATEGORY = "-1";

	/**
	 * The id is saved as text and parsed here. The default "-1" gives -1, and a stored value that
	 * is not a number throws NumberFormatException.
	 */
	public static int getCategoryId(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String categoryId = prefs.getString("search_category", DEFAULT_SEARCH_CATEGORY);
		return Integer.valueOf(categoryId);
	}

	public static void setCategoryId(Activity activity, int categoryId) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("search_category", String.valueOf(categoryId));
		editor.putString("search_category_name", activity.getString(R.string.message_empty_category));
		editor.commit();
	}

	public static String getCategoryName(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String categoryName = prefs.getString("search_category_name", activity.getString(R.string.message_empty_category));

		return categoryName;
	}

	public static void setCategoryName(Activity activity, String[] entries, String[] entryvalues) {
		SharedPreferences prefs = getDefaultSettings(activity);

		String categoryId = prefs.getString("search_category", DEFAULT_SEARCH_CATEGORY);
		String categoryName = "";
		// The loop has no break, so if a value repeats, the last match wins. entries must be at
		// least as long as entryvalues.
		for (int i = 0; i < entryvalues.length; i++) {
			if (categoryId.equals(entryvalues[i])) {
				categoryName = entries[i];
			}
		}
		// When no value matches, the empty-category message is stored instead of an empty name.
		if (categoryName.length() == 0) {
			categoryName = activity.getString(R.string.message_empty_category);
		}

		SharedPreferences.Editor editor = getDefaultSettings(activity).edit();
		editor.putString("search_category_name", categoryName);
		editor.commit();
	}

	private static SharedPreferences getDefaultSettings(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}
}
