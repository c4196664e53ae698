/*
 * Builds the top menu in code as a preference screen with five groups. The first is a user group
 * listing each stored account plus a setting entry and a sign-up entry. Next come groups for
 * browsing, other links and e-books, and finally an about group that appears only when a version
 * string is available. Every entry that has a click listener sends its click to onPreferenceClick,
 * which branches on the entry's key: fixed keys open another screen, a browser or a dialog, and
 * keys carrying the user prefix select that account and open the bookshelf. The user group is kept
 * in a field so onResume can clear and rebuild it. Each handled click first logs an analytics
 * event through the shared tracker.
 */
package jp.co.alvelor.booklog.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

public class TopActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * Keys that onPreferenceClick compares against; none of them may start with
	 * PREFIX_USER_PREFERENCE, or a click on that entry could be read as an account selection.
	 */
	final private static String PREF_KEY_USER_SETTING = "booklog_user_setting";
	final private static String PREF_KEY_RANKING = "ranking";
	final private static String PREF_KEY_NEW_RELEASE = "new_release";
	final private static String PREF_KEY_PREMIUM = "premium";
	final private static String PREF_KEY_INFORMATION = "information";
	final private static String PREF_KEY_TERMS = "terms";
	final private static String PREF_KEY_RELATED_APPLICATIONS = "related_applications";
	final private static String PREF_KEY_PUBOO = "puboo";
	final private static String PREF_KEY_RECOMMENDED_EBOOKS = "recommended_ebooks";
	final private static String PREF_KEY_APPLICATION_VERSION = "application_version";
	
	/** ユーザ登録画面 */
	final private static String PREF_KEY_SIGNUP = "signup";
	
	/**
	 * キーの先頭に設定する文字列
	 */
	final private static String PREFIX_USER_PREFERENCE = "user_";
		
	/**
	 * Set in createPreferenceScreen and kept so onResume can rebuild the account list in place
	 * without recreating the whole screen.
	 */
	private PreferenceCategory booklogUserCategory = null;
	/**
	 * Shared by onCreate, which obtains it and starts the session, and by onPreferenceClick, which
	 * logs an event on each handled click.
	 */
	GoogleAnalyticsTracker tracker;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Building the screen also fills booklogUserCategory, which onResume needs to be non-null
        // before it refreshes the group.
        setPreferenceScreen(createPreferenceScreen());    

        tracker = GoogleAnalyticsTracker.getInstance();
        // The second argument is the dispatch interval in seconds, so queued hits are sent about
        // every 10 seconds.
        tracker.startNewSession("UA-00000000-0", 10, this);
		tracker.trackPageView("/topActivity");
}

	/**
	 * ユーザ設定のプリファレンス
	 * @return プリファレンス
	 */
	private Preference createUserSettingPreference() {
		Preference userSettingPref = new Preference(this);
		userSettingPref.setKey(TopActivity.PREF_KEY_USER_SETTING);
		userSettingPref.setTitle(R.string.top_pref_title_user);
		userSettingPref.setOnPreferenceClickListener(this);   
		return userSettingPref;
	}
	
    /**
     * ユーザのプリファレンス
     * @param user ユーザ情報
     * @return プリファレンス
     */
    private Preference createUserPreference(BooklogUser user) {
    	Preference userPref = new Preference(this);
    	// The title shows the bare account name, while the prefixed key lets the click handler
    	// tell account entries apart from the fixed entries.
    	userPref.setKey(TopActivity.PREFIX_USER_PREFERENCE + user.getAccount());
    	userPref.setTitle(user.getAccount());
    	userPref.setOnPreferenceClickListener(this);
    	return userPref;
    }
	
	/**
	 * 画面表示時の処理
	 * <br />ユーザ情報を再表示する
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// ユーザ情報を再表示する
		if (booklogUserCategory != null) {
			// onResume also runs right after onCreate, so the group is rebuilt once on first
			// display. Without removeAll, each resume would append a second copy of every entry.
			// Accounts are added before the setting and sign-up entries, matching the order in
			// createPreferenceScreen.
			booklogUserCategory.removeAll();
			setUserPreference();
			setUserSettingPreference();
		}
	}
	
	/**
	 * ユーザ設定に関係するプリファレンス
	 */
	private void setUserSettingPreference() {
		// Called after setUserPreference so that these two entries always sit below the account
		// list.
		booklogUserCategory.addPreference(createUserSettingPreference());
		
		Preference signUpPref = new Preference(this);
		signUpPref.setKey(PREF_KEY_SIGNUP);
		signUpPref.setTitle(R.string.top_pref_title_sign_up);
		signUpPref.setOnPreferenceClickListener(this);
		
		booklogUserCategory.addPreference(signUpPref);
	}

	/**
	 * ユーザに関係するプリファレンス
	 */
	private void setUserPreference() {

		// A null list is skipped and an empty one adds nothing, so the group then holds only the
		// setting and sign-up entries.
		final List<BooklogUser> userList = BooklogUserManager.getAll(this);
		if (userList != null) {
			for (final BooklogUser user : userList) {
				booklogUserCategory.addPreference(createUserPreference(user));
			}
		}
	}
	
	/**
	 * プリファレンス画面生成
	 * @return プリファレンス画面
	 */
	private PreferenceScreen createPreferenceScreen() {
		
		final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

	
		
		/*
		 * ユーザカテゴリ
		 */
		booklogUserCategory = new PreferenceCategory(this);
		booklogUserCategory.setTitle(R.string.top_category_user);
		// Each group is attached to root before it receives entries, because a group hands its
		// preference manager to children when they are added; every group below follows this
		// order.
		root.addPreference(booklogUserCategory);
 
		// ユーザに関するプリファレンス
		this.setUserPreference();
		this.setUserSettingPreference();
		
		
		/*
		 * あつまるカテゴリ
		 */
		final PreferenceCategory meetCategory = new PreferenceCategory(this);
		meetCategory.setTitle(R.string.top_category_meet);
		root.addPreference(meetCategory);
		
		// ランキング
		final Preference rankingPref = new Preference(this);
		rankingPref.setKey(PREF_KEY_RANKING);
		rankingPref.setTitle(R.string.top_pref_title_ranking);
		rankingPref.setOnPreferenceClickListener(this);
		meetCategory.addPreference(rankingPref);
		
		// 新刊
		final Preference newReleasePref = new Preference(this);
		newReleasePref.setKey(PREF_KEY_NEW_RELEASE);
		newReleasePref.setTitle(R.string.top_pref_title_new_release);
		newReleasePref.setOnPreferenceClickListener(this);
		meetCategory.addPreference(newReleasePref);		

		
		/*
		 * その他
		 */
		final PreferenceCategory othersCategory = new PreferenceCategory(this);
		othersCategory.setTitle(R.string.top_category_others);
		root.addPreference(othersCategory);
		
		// プレミアム会員案内
		final Preference premiumPref = new Preference(this);
		premiumPref.setKey(PREF_KEY_PREMIUM);
		premiumPref.setTitle(R.string.top_pref_title_premium);
		premiumPref.setOnPreferenceClickListener(this);
		othersCategory.addPreference(premiumPref);
		
		// お知らせ
		final Preference infoPref = new Preference(this);
		infoPref.setKey(PREF_KEY_INFORMATION);
		infoPref.setTitle(R.string.top_pref_title_information);
		infoPref.setOnPreferenceClickListener(this);
		othersCategory.addPreference(infoPref);
		
		// 利用規約
		final Preference termPref = new Preference(this);
		termPref.setKey(PREF_KEY_TERMS);
		termPref.setTitle(R.string.top_pref_title_terms);
		termPref.setOnPreferenceClickListener(this);
		othersCategory.addPreference(termPref);
		
		// 関連アプリ
		final Preference relatedApplicationsPref = new Preference(this);
		relatedApplicationsPref.setKey(PREF_KEY_RELATED_APPLICATIONS);
		relatedApplicationsPref.setTitle(R.string.top_pref_title_related_applications);
		relatedApplicationsPref.setSummary(R.string.top_pref_summary_related_applications);
		relatedApplicationsPref.setOnPreferenceClickListener(this);
		othersCategory.addPreference(relatedApplicationsPref);
		
		
		/*
		 * 電子書籍カテゴリ
		 */
		final PreferenceCategory ebooksCategory = new PreferenceCategory(this);
		ebooksCategory.setTitle(R.string.top_category_ebook);
		root.addPreference(ebooksCategory);
		
		// 電子書籍サービス
		final Preference pubooPref = new Preference(this);
		pubooPref.setKey(PREF_KEY_PUBOO);
		pubooPref.setTitle(R.string.top_pref_title_puboo);
		pubooPref.setOnPreferenceClickListener(this);
		ebooksCategory.addPreference(pubooPref);
		
		// おすすめ電子書籍
		final Preference recommendedEBooksPref = new Preference(this);
		recommendedEBooksPref.setKey(PREF_KEY_RECOMMENDED_EBOOKS);
		recommendedEBooksPref.setTitle(R.string.top_pref_title_recommended_ebooks);
		recommendedEBooksPref.setOnPreferenceClickListener(this);
		ebooksCategory.addPreference(recommendedEBooksPref);
		
		
		/*
		 * このアプリケーションについてカテゴリ
		 */
		final String appVersion = BooklogUtil.getApplicationVersion(this);
		if (appVersion != null) {
			final PreferenceCategory aboutCategory = new PreferenceCategory(this);
			aboutCategory.setTitle(R.string.top_category_about);
			root.addPreference(aboutCategory);
			
			// アプリケーションバージョン
			final Preference appVersionPref = new Preference(this);
			// This entry gets no click listener, so it only displays the version and no branch in
			// onPreferenceClick handles its key.
			appVersionPref.setKey(PREF_KEY_APPLICATION_VERSION);
			appVersionPref.setTitle(R.string.top_pref_title_application_version);
			appVersionPref.setSummary(appVersion);
			aboutCategory.addPreference(appVersionPref);
		}
		
		return root;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Stays false for any key not matched below, telling the framework the click was not
		// handled.
		boolean result = false;
		
		// Non-null here because every entry given this listener also has a key set.
		final String clickedPrefKey = preference.getKey();
		
		// ユーザ設定ボタン
		if (TopActivity.PREF_KEY_USER_SETTING.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "setting", -1);
			// The setting and sign-up entries build their intents directly, while ranking and new
			// releases go through BooklogUtil.startIntent.
			Intent intent = new Intent(this, BooklogUserActivity.class);
			startActivity(intent);
			result = true;
		}
		// ユーザ登録ボタン
		else if (TopActivity.PREF_KEY_SIGNUP.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "sign_up", -1);
			final Intent intent = new Intent(this, SignupActivity.class);
			startActivity(intent);
			result = true;			
		}
		// ランキング
		else if (TopActivity.PREF_KEY_RANKING.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "ranking", -1);
			BooklogUtil.startIntent(this, RankingActivity.class);
			result = true;
		}
		// 新刊
		else if (TopActivity.PREF_KEY_NEW_RELEASE.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "release", -1);
			BooklogUtil.startIntent(this, ReleaseActivity.class);
			result = true;
		}
		
		// プレミアム会員
		else if (TopActivity.PREF_KEY_PREMIUM.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "premium", -1);
			BooklogUtil.startBrowser("http://reading-log.example/premium", this);
			result = true;
		}
		// お知らせ
		else if (TopActivity.PREF_KEY_INFORMATION.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "information", -1);
			BooklogUtil.startBrowser("http://info.reading-log.example/", this);
			result = true;
		}
		// 利用規約
		else if (TopActivity.PREF_KEY_TERMS.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "terms", -1);
			BooklogUtil.startBrowser("http://reading-log.example/term", this);
			result = true;
		}
		// 関連アプリ
		else if (TopActivity.PREF_KEY_RELATED_APPLICATIONS.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "related_app", -1);
			// Unlike the other link entries, this one shows a dialog instead of opening a browser.
			BooklogUtil.showRelatedApplicationsDialog(this);
			result = true;			
		}
		
		// 電子書籍サービス
		else if (TopActivity.PREF_KEY_PUBOO.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "puboo", -1);
			BooklogUtil.startBrowser("http://p.reading-log.example", this);
			result = true;
		}

		// おすすめ電子書籍
		else if (TopActivity.PREF_KEY_RECOMMENDED_EBOOKS.equals(clickedPrefKey)) {
	        tracker.trackEvent("topActivity", "button", "recommended_ebooks", -1);
			BooklogUtil.startBrowser("http://ebooks.reading-log.example/", this);
			result = true;			
		}
		
		// ユーザ
		else if (clickedPrefKey.startsWith(TopActivity.PREFIX_USER_PREFERENCE)) {
			// replaceFirst takes a regular expression, but the prefix has no special characters,
			// and startsWith has already confirmed it is at the front. For example, "user_alice"
			// becomes "alice".
			final String account = clickedPrefKey.replaceFirst(TopActivity.PREFIX_USER_PREFERENCE, "");
			
			// The chosen account is stored before the bookshelf starts, so the bookshelf can read
			// it. finish then closes this menu so it is not left under the bookshelf.
			BooklogUserManager.setCurrentUserAccount(account ,this);
			final Intent intent = new Intent(this, BookshelfActivity.class);
			startActivity(intent);
			finish();		
			result = true;
		}
		
		return result;
	}
	
}
