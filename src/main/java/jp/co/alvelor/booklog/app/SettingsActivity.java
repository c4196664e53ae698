/*
 * Builds the settings screen in code and reacts to changes in two list preferences while the
 * screen is in the foreground. A bookshelf design change sets a flag and refreshes that entry's
 * summary. A public/private change depends on the owner's plan. With plan 0, choosing private
 * opens a page in the browser and reverts the entry. With any other plan, the choice is sent by a
 * SettingShelfRequestThread, whose reply comes back through shelfEditHandler. The handler then
 * updates the cached owner's shelf flag and the entry, marks the bookshelf for reload, and closes
 * the progress dialog.
 */
package jp.co.alvelor.booklog.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.SettingsManager;
import jp.co.alvelor.booklog.app.worker.SettingShelfRequestThread;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The worker echoes this tag back under "handle_key"; the handler acts on the result only when
	 * the tag matches.
	 */
	private static final int HANDLE_KEY_SETTING_SHELF = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setPreferenceScreen(createPreferenceScreen());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A shelf public flag of 0 means private, and any other value means public, so the list's
	 * initial choice follows the owner's shelf rather than the earlier stored value.
	 */
	private PreferenceScreen createPreferenceScreen() {
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

		// 本棚に関する設定
		PreferenceCategory booklogSettingsCategory = new PreferenceCategory(this);
		booklogSettingsCategory.setTitle(R.string.title_booklog_settings);
		root.addPreference(booklogSettingsCategory);

		// 本棚デザイン
		ListPreference bookshelfDesignPref = new ListPreference(this);
		bookshelfDesignPref.setDialogTitle(R.string.dialog_title_bookshelf_design);
		bookshelfDesignPref.setEntries(R.array.entries_bookshelf_design);
		bookshelfDesignPref.setEntryValues(R.array.entryvalues_bookshelf_design);
		bookshelfDesignPref.setKey("bookshelf_design");// SharedPreference のキー
		bookshelfDesignPref.setTitle(R.string.settings_title_bookshelf_design);
		bookshelfDesignPref.setSummary(SettingsManager.getBookshelfDesignName(this));
		bookshelfDesignPref.setDefaultValue("simple"); // 初期値
		booklogSettingsCategory.addPreference(bookshelfDesignPref);

		// 本棚公開・非公開
		ListPreference bookshelfPublicPref = new ListPreference(this);
		bookshelfPublicPref.setDialogTitle(R.string.dialog_title_bookshelf_public);
		bookshelfPublicPref.setEntries(R.array.entries_bookshelf_public);
		bookshelfPublicPref.setEntryValues(R.array.entryvalues_bookshelf_public);
		bookshelfPublicPref.setKey("bookshelf_public");// SharedPreference のキー
		bookshelfPublicPref.setTitle(R.string.settings_title_bookshelf_public);
		// 本棚の公開設定によって表示を変える
		String summary = getString(R.string.search_secret_public);
		String value = "public";
		if (BooklogUserManager.getBookshelfOwner().getShelf().getPublic() == 0) {
			summary = getString(R.string.search_secret_private);
			value = "private";
		}
		bookshelfPublicPref.setSummary(summary);
		bookshelfPublicPref.setDefaultValue(value); // 初期値
		booklogSettingsCategory.addPreference(bookshelfPublicPref);
		// This writes the owner's state into the stored preference. It runs from onCreate, before
		// onResume registers the listener, so seeding the value does not start a request.
		bookshelfPublicPref.setValue(value);

		return root;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key) {
		// Records that the design changed, then rereads the design name so the summary matches the
		// new choice.
		if ("bookshelf_design".equals(key)) {
			SettingsManager.setBookshelfDesignChanged(true, this);
			this.resetElementValue();
		} else if ("bookshelf_public".equals(key)) {
			// プランによって処理を切り替える
			if (BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
				if (sharedpreferences.getString(key, null).equals("private")) {
					// 0 の場合はURL表示のみ
					BooklogUtil.startBrowser("http://shelf-service.example/premium", this);
					this.setSummaryAndValue(BooklogUserManager.getBookshelfOwner().getShelf().getPublic());
				}
			} else {
				BooklogUtil.showProgressDialog(R.string.message_please_wait, this);
				// "public" is sent as an empty secret and "private" as "1". The progress dialog
				// stays up until the handler closes it.
				String secret = null;
				if (sharedpreferences.getString(key, null).equals("public")) {
					secret = "";
				} else if (sharedpreferences.getString(key, null).equals("private")) {
					secret = "1";
				}
				// The worker posts its reply to shelfEditHandler tagged with
				// HANDLE_KEY_SETTING_SHELF.
				SettingShelfRequestThread thread = new SettingShelfRequestThread(secret, this.shelfEditHandler, HANDLE_KEY_SETTING_SHELF, this);
				thread.start();
			}
		}
	}

	private void resetElementValue() {
		ListPreference bookshelfDesignPref = (ListPreference) super.findPreference("bookshelf_design");
		bookshelfDesignPref.setSummary(SettingsManager.getBookshelfDesignName(this));
	}

	/**
	 * 本棚公開・非公開を変更します。
	 * 
	 * @param shelf_public
	 */
	private void changeShelfPublic(int shelf_public) {
		// Updates the cached owner first, so the later screen rebuild and setSummaryAndValue agree
		// with the new state.
		BooklogUserManager.getBookshelfOwner().getShelf().setPublic(shelf_public);
		this.setSummaryAndValue(shelf_public);
	}

	/**
	 * 本棚公開・非公開の要約文、値を変更します。
	 * 
	 * @param shelf_public
	 */
	private void setSummaryAndValue(int shelf_public) {
		// 0 maps to private and anything else to public; for example, 1 gives the "public" summary
		// and value. setValue also stores the value under "bookshelf_public".
		String summary = getString(R.string.search_secret_public);
		String value = "public";
		if (shelf_public == 0) {
			summary = getString(R.string.search_secret_private);
			value = "private";
		}
		ListPreference bookshelfPublicPref = (ListPreference) super.findPreference("bookshelf_public");
		bookshelfPublicPref.setSummary(summary);
		bookshelfPublicPref.setDefaultValue(value); // 初期値
		bookshelfPublicPref.setValue(value);
	}

	/**
	 * Created while the activity is constructed, so messages are handled on the main thread, where
	 * touching preferences and dialogs is allowed.
	 */
	private Handler shelfEditHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int handleKey = bundle.getInt("handle_key");
			switch (handleKey) {
			case HANDLE_KEY_SETTING_SHELF:
				Object responseObj = bundle.get("setting_shelf_result");
				if (responseObj instanceof BooklogResult) {
					// The request echoes the secret it sent: "1" means the shelf is now private
					// (flag 0), and anything else means public (flag 1).
					if (bundle.get("shelf_secret").toString().equals("1")) {
						changeShelfPublic(0);
					} else {
						changeShelfPublic(1);
					}
				} else {
					BooklogUtil.checkErrorResponseObject(responseObj, SettingsActivity.this);
				}
			}
			// These two steps run for every message, on success or error and whatever its key.
			SettingsManager.setRequestBookshelfReload(true, SettingsActivity.this);
			BooklogUtil.closeProgressDialog(SettingsActivity.this);
		}
	};
}
