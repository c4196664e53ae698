/*
 * Builds a preference screen of three list choices for narrowing a book search: genre, category
 * and status, each persisted under its own key by the preference framework. onCreate takes the
 * category list passed in the intent, appends two fixed entries and flattens the list into
 * parallel name and id arrays before the screen is built from them. While the activity is in the
 * foreground it listens for preference changes. A change to any of the three keys rewrites all
 * three summaries from the search managers, and a category change first stores the chosen
 * category's name.
 */
package jp.co.alvelor.booklog.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.app.util.SearchCategoryManager;
import jp.co.alvelor.booklog.app.util.SearchConditionManager;
import jp.co.alvelor.booklog.app.util.SearchGenreManager;

public class MultipleSearchConditionActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	/**
	 * Category list received from the caller plus the two fixed entries appended in onCreate; its
	 * order fixes the order of both arrays below.
	 */
	List<Category> categories;
	/**
	 * Display names shown as the category choices; index i names the id at categoryKeyArray[i].
	 */
	String[] categoryNameArray;
	/**
	 * Category ids stored as the preference value; parallel to categoryNameArray, so both must be
	 * filled from the same list in the same order.
	 */
	String[] categoryKeyArray;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
		tracker.trackPageView("/multipleSearchConditionActivity");
		categories = new ArrayList<Category>();
		Intent intent = getIntent();
		if (intent != null) {
			// Replaces the empty list with the list carried by the intent, so the two fixed
			// entries below are appended after the caller's categories.
			categories = (List<Category>) intent
					.getSerializableExtra("categories");
		}

		// Two fixed choices follow the caller's categories, with ids "0" and "-1"; for example,
		// three passed categories give arrays of length five, with these two at indexes 3 and 4.
		Category category = new Category();
		category.setName(getString(R.string.search_condition_status_no_settings));
		category.setId("0");
		categories.add(category);

		category = new Category();
		category.setName(getString(R.string.search_condition_status_all_books));
		category.setId("-1");
		categories.add(category);

		categoryNameArray = new String[categories.size()];
		categoryKeyArray = new String[categories.size()];

		for (int i = 0; i < categories.size(); i++) {
			categoryNameArray[i] = categories.get(i).getName();
			categoryKeyArray[i] = categories.get(i).getId();
		}

		// The arrays must be filled before this call because the category preference takes them as
		// its entries and values.
		setPreferenceScreen(createPreferenceScreen());
	}

	private PreferenceScreen createPreferenceScreen() {
		PreferenceScreen root = getPreferenceManager()
				.createPreferenceScreen(this);

		PreferenceCategory booklogSettingsCategory = new PreferenceCategory(
				this);
		booklogSettingsCategory.setTitle(R.string.title_narrow_down);
		root.addPreference(booklogSettingsCategory);

		// Search Genre
		ListPreference genrePreference = new ListPreference(this);
		genrePreference.setDialogTitle(R.string.dialog_title_search_genre);
		genrePreference.setEntries(R.array.entries_search_genre);
		genrePreference.setEntryValues(R.array.entryvalues_search_genre);
		genrePreference.setKey("search_genre");
		genrePreference.setTitle(R.string.settings_title_search_genre);
		// Summaries are read once here; resetElementValue refreshes them after later changes.
		genrePreference.setSummary(SearchGenreManager.getGenreName(this));
		// Each of the three preferences defaults to "-1"; for the category list that is the id
		// given to the all-books entry added in onCreate.
		genrePreference.setDefaultValue("-1");
		booklogSettingsCategory.addPreference(genrePreference);

		// Search category
		ListPreference categoryPreference = new ListPreference(this);
		categoryPreference.setDialogTitle(R.string.dialog_title_search_category);
		// Entries and values come from the arrays built in onCreate rather than from resources,
		// because the categories arrive at run time.
		categoryPreference.setEntries(categoryNameArray);
		categoryPreference.setEntryValues(categoryKeyArray);
		categoryPreference.setKey("search_category");
		categoryPreference.setTitle(R.string.settings_title_search_category);
		categoryPreference.setSummary(SearchCategoryManager.getCategoryName(this));
		categoryPreference.setDefaultValue("-1");
		booklogSettingsCategory.addPreference(categoryPreference);

		// Search condition status
		ListPreference statusPreference = new ListPreference(this);
		statusPreference
				.setDialogTitle(R.string.dialog_title_search_condition_status);
		statusPreference.setEntries(R.array.entries_search_condition_status);
		statusPreference
				.setEntryValues(R.array.entryvalues_search_condition_status);
		statusPreference
				.setKey("search_condition_status");
		statusPreference.setTitle(R.string.settings_title_search_condition_status);
		statusPreference.setSummary(SearchConditionManager.getStatusName(this));
		statusPreference.setDefaultValue("-1");
		booklogSettingsCategory.addPreference(statusPreference);

		return root;
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Listen for preference changes while visible
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop listening for preference changes while paused
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
    	// Store the name of the selected category
    	if ("search_category".equals(key)) {
			// Runs before the summary refresh below, so getCategoryName is called only after the
			// new name has been stored from the two parallel arrays.
			SearchCategoryManager.setCategoryName(this,
					categoryNameArray, categoryKeyArray);
		}

    	if ("search_condition_status".equals(key)
    			|| "search_category".equals(key)
				|| "search_genre".equals(key)) {
			// Refreshes all three summaries, not just the changed one, since one method serves
			// every key.
			resetElementValue();
		}
	}

	/**
	 * Looks each preference up by the key set in createPreferenceScreen; if a key string differs
	 * between the two places, the lookup here returns null.
	 */
	private void resetElementValue() {
    	// Status
    	ListPreference statusPreference = (ListPreference) super
				.findPreference("search_condition_status");
    	statusPreference.setSummary(SearchConditionManager.getStatusName(this));
    	
    	// Category
    	ListPreference categoryPreference = (ListPreference) super
				.findPreference("search_category");
    	categoryPreference.setSummary(SearchCategoryManager.getCategoryName(this));
    	
    	// Genre
    	ListPreference genrePreference = (ListPreference) super
				.findPreference("search_genre");
    	genrePreference.setSummary(SearchGenreManager.getGenreName(this));
	}
}
