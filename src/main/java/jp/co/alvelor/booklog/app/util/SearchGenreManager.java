/*
 * Keeps the search genre id as a string under search_genre in the default shared preferences. Its
 * label is found by the matching index in the genre resource arrays.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import jp.co.alvelor.booklog.app.R;

public class SearchGenreManager {
	public static final String DEFAULT_SEARCH_GENRE = "-1";

	/**
	 * Parses the stored string, so the default "-1" gives -1.
	 */
	public static int getGenreId(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		String genreId = prefs.getString("search_genre", DEFAULT_SEARCH_GENRE);
		return Integer.valueOf(genreId);
	}

	public static void setGenreId(Activity activity, int genre) {
		SharedPreferences prefs = getDefaultSettings(activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("search_genre", String.valueOf(genre));
		editor.commit();
	}

	public static String getGenreName(Activity activity) {
		SharedPreferences prefs = getDefaultSettings(activity);
		// statusId holds the stored genre id. The first matching index decides the label, and
		// entry 0 is the fallback.
		String statusId = prefs.getString("search_genre", DEFAULT_SEARCH_GENRE);

		Resources res = activity.getResources();
		TypedArray entryvalues = res.obtainTypedArray(R.array.entryvalues_search_genre);
		TypedArray entries = res.obtainTypedArray(R.array.entries_search_genre);
		for (int i = 0; i < entryvalues.length(); i++) {
			if (statusId.equals(entryvalues.getString(i))) {
				return entries.getString(i);
			}
		}
		return entries.getString(0);
	}

	private static SharedPreferences getDefaultSettings(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

}
