/*
 * Keeps the search status filter as a string id in the default shared preferences. It turns that
 * id into a display name through two resource arrays, entryvalues and entries, which share
 * indices.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import jp.co.alvelor.booklog.app.R;

public class SearchConditionManager {
	public static final String DEFAULT_SEARCH_CONDITION_STATUS = "-1";

	public static int getStatusId(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String status = prefs.getString("search_condition_status", DEFAULT_SEARCH_CONDITION_STATUS);
		// Stored as text; the default "-1" parses to -1.
		return Integer.valueOf(status);
	}

	public static void setStatusId(Activity activity, int status) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("search_condition_status", String.valueOf(status));
		editor.commit();
	}

	public static String getStatusName(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String statusId = prefs.getString("search_condition_status", DEFAULT_SEARCH_CONDITION_STATUS);

		Resources res = activity.getResources();
		TypedArray entryvalues = res.obtainTypedArray(R.array.entryvalues_search_condition_status);
		TypedArray entries = res.obtainTypedArray(R.array.entries_search_condition_status);
		for (int i = 0; i < entryvalues.length(); i++) {
			if (statusId.equals(entryvalues.getString(i))) {
				return entries.getString(i);
			}
		}
		// If no value matches, the label at index 0 is returned, so an unknown id shows the same
		// label as the first entry.
		return entries.getString(0);
	}

	private static SharedPreferences getDefaultSettings(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

}
