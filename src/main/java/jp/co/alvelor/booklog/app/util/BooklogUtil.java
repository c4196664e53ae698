/*
 * Gathers static helpers that the app's activities share: toasts, option menus, confirmation and
 * detail dialogs, launching a browser, the store, a barcode scanner or speech recognition, and
 * turning status, genre and rating codes into display text. Lookup tables and screen metrics are
 * built lazily from the first Activity passed in, then kept in static fields for the life of the
 * process. Activities register through the set*Activity methods so that other screens can forward
 * book changes to them; until one registers, those forwarders do nothing and return false. Only
 * one progress dialog and one book image dialog are tracked at a time: each show method replaces
 * the current one, and the close or clear method dismisses it and nulls its fields.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.Genre;
import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.BookReviewActivity;
import jp.co.alvelor.booklog.app.BookshelfActivity;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.RankingActivity;
import jp.co.alvelor.booklog.app.ReleaseActivity;
import jp.co.alvelor.booklog.app.SearchResultActivity;
import jp.co.alvelor.booklog.app.widget.OnBookRegistrationCheckedChangeListener;
import jp.co.alvelor.booklog.util.StringUtil;

public class BooklogUtil {

	/**
	 * Ids passed to Menu.add in createDefaultOptionsMenu; the offsets 0 to 11 from Menu.FIRST are
	 * all distinct, so a selected item id identifies exactly one entry even though the offsets are
	 * not in declaration order.
	 */
	public static final int OPTION_MENU_ITEM_ID_SEARCH = Menu.FIRST;
	public static final int OPTION_MENU_ITEM_ID_BARCODE = Menu.FIRST + 1;
	public static final int OPTION_MENU_ITEM_ID_MY_BOOKSHELF = Menu.FIRST + 2;
	public static final int OPTION_MENU_ITEM_ID_RANKING = Menu.FIRST + 3;
	public static final int OPTION_MENU_ITEM_ID_NEW_RELEASE = Menu.FIRST + 4;
	public static final int OPTION_MENU_ITEM_ID_SETTINGS = Menu.FIRST + 6;
	public static final int OPTION_MENU_ITEM_ID_LOGOUT = Menu.FIRST + 5;
	public static final int OPTION_MENU_ITEM_ID_INFORMATION = Menu.FIRST + 7;
	public static final int OPTION_MENU_ITEM_ID_TERMS = Menu.FIRST + 8;
	public static final int OPTION_MENU_ITEM_ID_RELATED_APPLICATIONS = Menu.FIRST + 9;
	public static final int OPTION_MENU_ITEM_ID_PREMIUM = Menu.FIRST + 10;
	public static final int OPTION_MENU_ITEM_ID_SECONDARY_USE = Menu.FIRST + 11;

	/**
	 * Row positions in the longer buy menu; showBuyDialog compares the clicked index against them,
	 * so they must follow the item order of that array resource.
	 */
	private static final int BUY_DIALOG_MENU_INDEX_RAKUTEN = 0;
	private static final int BUY_DIALOG_MENU_INDEX_AMAZON = 1;

	private static final String NOTIFICATION_CONTENT_TITLE_BOOKLOG = "booklog";

	/**
	 * One table per genre family for getBookEditStatusText, each filled on its first call and
	 * never rebuilt, so the texts keep the language of the resources seen on that first call.
	 */
	private static Map<Integer, String> bookEditStatusTextMap = null;
	private static Map<Integer, String> bookEditDVDStatusTextMap = null;
	private static Map<Integer, String> bookEditMusicStatusTextMap = null;
	private static Map<Integer, String> bookEditGameStatusTextMap = null;

	/**
	 * -1 marks a value not yet read; getDisplayWidth and getDisplayHeight fill these once from the
	 * default display and then reuse them, even after a rotation.
	 */
	private static int displayWidth = -1;
	private static int displayHeight = -1;

	/**
	 * Lazy tables for getStatusText and getStatus, getGenreText, getRatingText and getGenreValue;
	 * each stays null until the first call of its getter.
	 */
	private static Map<Integer, String> statusTextMap = null;
	private static Map<Integer, String> genreTextMap = null;
	private static List<String> ratingTextList = null;
	private static Map<String, String> genreValues = null;

	/**
	 * Screens registered through the set*Activity methods; each field holds its activity until
	 * another set call overwrites it, and the forwarding helpers below act only while it is
	 * non-null.
	 */
	private static BookshelfActivity bookshelfActivity = null;
	private static RankingActivity rankingActivity = null;
	private static ReleaseActivity releaseActivity = null;
	private static SearchResultActivity searchResultActivity = null;

	public static final String INTENT_ACTION_BARCODE_SCANNER = "com.google.zxing.client.android.SCAN";
	public static final String PACKAGE_NAME_VOICE_SEARCH = "com.google.android.voicesearch";
	public static final String PACKAGE_NAME_BARCODE_SCANNER = "com.google.zxing.client.android";

	/**
	 * The one progress dialog currently shown by showProgressDialog, or null when none is shown.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Screen size class picked once by getResolution and reused afterwards.
	 */
	private static Resolution resolution = null;

	/**
	 * The open book image dialog together with the book and bitmap it was built from, kept so
	 * redrawBookImageDialog can rebuild it; clearBookImageDialog nulls all three.
	 */
	private static AlertDialog bookImageDialog = null;
	private static Book bookForBookImageDialog = null;
	private static Bitmap bookImageForBookImageDialog = null;

	public static void setSearchResultActivity(SearchResultActivity activity) {
		searchResultActivity = activity;
	}

	/**
	 * Forwards the ownership flag by ASIN to the registered search result screen; with no screen
	 * registered the call is silently dropped.
	 */
	public static void setHavingFromSearchResult(Book book, boolean check) {
		if(searchResultActivity != null) {
			searchResultActivity.setHaving(book.getAsin(), check);
		}
	}

	public static void refreshSearchResultView() {
		if(searchResultActivity != null) {
			searchResultActivity.refreshListView();
		}
	}

	public static void setBookshelfActivity(BookshelfActivity activity) {
		bookshelfActivity = activity;
	}

	/**
	 * Returns the bookshelf's own result, or false when no bookshelf is registered, so a false
	 * result can mean either case.
	 */
	public static boolean replaceBookFromBookshelf(Book book) {
		if(bookshelfActivity != null) {
			return bookshelfActivity.replaceBookFromBookshelf(book);
		}
		return false;
	}

	/**
	 * Same forwarding rule as replaceBookFromBookshelf; sortIndex is passed through unchanged.
	 */
	public static boolean insertBookToBookshelf(Book book, int sortIndex) {
		if(bookshelfActivity != null) {
			return bookshelfActivity.insertBookToBookshelf(book, sortIndex);
		}
		return false;
	}

	public static boolean deleteBookFromBookshelf(Book book) {
		if(bookshelfActivity != null) {
			return bookshelfActivity.deleteBookFromBookshelf(book);
		}
		return false;
	}

	public static void setRankingActivity(RankingActivity activity) {
		rankingActivity = activity;
	}

	public static void setReleaseActivity(ReleaseActivity activity) {
		releaseActivity = activity;
	}

	/**
	 * Returns false when no ranking screen is registered, otherwise whatever the ranking screen
	 * reports.
	 */
	public static boolean setHavingFromRankingBook(Book book, boolean check) {
		if(rankingActivity != null) {
			return rankingActivity.setHaving(book.getAsin(), check);
		}
		return false;
	}

	/**
	 * Each showToast overload ends in the three-argument form; the two shorter ones use
	 * Toast.LENGTH_SHORT.
	 */
	public static void showToast(int resId, Activity activity) {
		showToast(activity.getText(resId).toString(), activity);
	}

	public static void showToast(String message, Activity activity) {
		showToast(activity, message, Toast.LENGTH_SHORT);
	}

	/**
	 * The toast is built on the application context rather than on the activity itself.
	 */
	public static void showToast(Activity activity, String message, int duration) {
		Toast.makeText(activity.getApplicationContext(), message, duration).show();
	}

	/**
	 * Takes the first creator group that has any value, in the order author, director (falling
	 * back to actor), artist, creator. Within a group the ready-made string wins, and a null or
	 * empty one falls back to joining the list with commas; for example, author string null and
	 * author list ["A","B"] gives "A,B". With no group present the result is null.
	 */
	public static String getAuthor(Book book) {

		String bookText = null;

		// 著者文字列検索
		if(book.getAuthorString() != null || book.getAuthorList().size() > 0) {

			// DVDの監督以外の形式のもの
			bookText = book.getAuthorString();
			if(StringUtil.isNullOrEmpty(bookText)) {
				bookText = StringUtil.implode(",", book.getAuthorList());
			}
		} else if(book.getDirectorString() != null || book.getDirectorList().size() > 0) {

			bookText = book.getDirectorString();
			if(StringUtil.isNullOrEmpty(bookText)) {
				bookText = StringUtil.implode(",", book.getDirectorList());
			}

			// Director data that yields an empty string switches to actors; for example, director
			// string "" with an empty director list and actor list ["C"] gives "C".
			if(bookText == null || bookText.length() == 0) {

				bookText = book.getActorString();
				if(StringUtil.isNullOrEmpty(bookText)) {
					bookText = StringUtil.implode(",", book.getActorList());
				}
			}
		} else if(book.getArtistString() != null || book.getArtistList().size() > 0) {

			bookText = book.getArtistString();
			if(StringUtil.isNullOrEmpty(bookText)) {
				bookText = StringUtil.implode(",", book.getArtistList());
			}
		} else if(book.getCreaterString() != null || book.getCreaterList().size() > 0) {

			bookText = book.getCreaterString();
			if(StringUtil.isNullOrEmpty(bookText)) {
				bookText = StringUtil.implode(",", book.getCreaterList());
			}
		}

		return bookText;
	}

	/**
	 * Every item uses group 0 and order 0, so the menu shows them in the order added here, not in
	 * id order; only the first five entries get icons.
	 */
	public static void createDefaultOptionsMenu(Menu menu) {
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_SEARCH, 0, R.string.option_menu_text_search).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_BARCODE, 0, R.string.option_menu_text_barcode).setIcon(android.R.drawable.ic_menu_camera);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_MY_BOOKSHELF, 0, R.string.option_menu_text_my_bookshelf).setIcon(R.drawable.option_myshelf);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_RANKING, 0, R.string.option_menu_text_ranking).setIcon(R.drawable.option_ranking);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_NEW_RELEASE, 0, R.string.option_menu_text_new_release).setIcon(R.drawable.option_release);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_PREMIUM, 0, R.string.option_menu_text_premium);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_SETTINGS, 0, R.string.option_menu_text_settings);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_SECONDARY_USE, 0, R.string.option_menu_text_secondary_use);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_LOGOUT, 0, R.string.option_menu_text_logout);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_INFORMATION, 0, R.string.option_menu_text_information);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_TERMS, 0, R.string.option_menu_text_terms);
		menu.add(0, BooklogUtil.OPTION_MENU_ITEM_ID_RELATED_APPLICATIONS, 0, R.string.option_menu_text_related_applications);
	}

	/**
	 * The dialog is shown before its buttons are set up; the buttons belong to the inflated
	 * layout, so changes made after show still appear. Each button is disabled and labeled as
	 * installed when the matching action already resolves; otherwise a click dismisses the dialog
	 * and opens the store page of that package.
	 */
	public static void showRelatedApplicationsDialog(final Activity activity) {

		View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_related_applications, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_title_related_applications);
		builder.setView(layout);
		builder.setPositiveButton(R.string.button_ok, null);

		final AlertDialog dialog = builder.create();
		dialog.show();

		// バーコードリーダー
		Button btnBarCode = (Button)layout.findViewById(R.id.button_barcode_install);
		if(checkBarCodeIntent(activity)) {
			btnBarCode.setEnabled(false);
			btnBarCode.setText(R.string.button_installed);
		} else {
			btnBarCode.setEnabled(true);
			btnBarCode.setText(R.string.button_install);
			btnBarCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startAndroidMarket(BooklogUtil.PACKAGE_NAME_BARCODE_SCANNER, activity);
				}
			});
		}

		// 音声認識
		Button btnVoice = (Button)layout.findViewById(R.id.button_voice_search_install);
		if(checkRecognizerIntent(activity)) {
			btnVoice.setEnabled(false);
			btnVoice.setText(R.string.button_installed);
		} else {
			btnVoice.setEnabled(true);
			btnVoice.setText(R.string.button_install);
			btnVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					startAndroidMarket(BooklogUtil.PACKAGE_NAME_VOICE_SEARCH, activity);
				}
			});
		}
	}

	/**
	 * startActivity throws ActivityNotFoundException when no installed activity handles the view
	 * intent for this URI.
	 */
	public static void startBrowser(String url, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(intent);
	}

	/**
	 * Prefers the book's dedicated shop URL and falls back to its generic URL; when both are null
	 * or empty nothing is opened.
	 */
	public static void startRakuten(Book book, Activity activity) {

		if(book.getRakutenUrl() != null && book.getRakutenUrl().length() > 0) {
			startBrowser(book.getRakutenUrl(), activity);
		} else if(book.getUrl() != null && book.getUrl().length() > 0) {
			startBrowser(book.getUrl(), activity);
		}
	}

	/**
	 * Falls back to a product URL built from the ASIN, so some page is always requested.
	 */
	public static void startAmazon(Book book, Activity activity) {

		if(book.getAmazonUrl() != null && book.getAmazonUrl().length() > 0) {
			startBrowser(book.getAmazonUrl(), activity);
		} else {
			startBrowser(createAmazonURL(book), activity);
		}
	}

	/**
	 * The ASIN is appended as is to a fixed product path.
	 */
	public static String createAmazonURL(Book book) {
		return "http://www.amazon.co.jp/gp/product/" + book.getAsin();
	}

	/**
	 * Opens the store listing for the package through the market URI scheme; like startBrowser, it
	 * needs an installed handler for that scheme.
	 */
	public static void startAndroidMarket(String packageName, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		activity.startActivity(intent);
	}

	/**
	 * Compares exact runtime classes, so an activity never relaunches itself; a subclass of cls
	 * still counts as a different class and is started.
	 */
	public static void startIntent(Activity activity, Class<?> cls) {
		if(activity.getClass() != cls) {
			Intent intentObj = new Intent(activity, cls);
			activity.startActivity(intentObj);
		}
	}

	/**
	 * The request code must match the caller's onActivityResult handling. The extra asks the
	 * scanner for one-dimensional codes.
	 */
	public static void startIntentBarCode(Activity activity) {
		// The extra limits the scanner to one-dimensional codes such as book barcodes.
		Intent intent = new Intent(INTENT_ACTION_BARCODE_SCANNER);
		intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		activity.startActivityForResult(intent, BooklogConstants.ACTIVITY_REQUEST_CODE_BARCODE);
	}

	/**
	 * The request code must match the caller's onActivityResult handling.
	 */
	public static void startRecognizerIntent(Activity activity) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		activity.startActivityForResult(intent, BooklogConstants.ACTIVITY_REQUEST_CODE_SPEECH);
	}

	/**
	 * True when at least one installed activity resolves a bare intent with this action; callers
	 * use it to offer an install instead of starting an intent that nothing handles.
	 */
	private static boolean checkIntent(String intentName, Activity activity) {
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> result = pm.queryIntentActivities(new Intent(intentName), 0);
		return result.size() > 0;
	}

	public static boolean checkRecognizerIntent(Activity activity) {
		return checkIntent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, activity);
	}

	public static boolean checkBarCodeIntent(Activity activity) {
		return checkIntent(INTENT_ACTION_BARCODE_SCANNER, activity);
	}

	/**
	 * Keys -1 to 4 map to status labels; -1 holds the no-settings label that getStatusText falls
	 * back to.
	 */
	private static Map<Integer, String> createStatusTextMap(Activity activity) {
		Map<Integer, String> retMap = new HashMap<Integer, String>(6);

		retMap.put(-1, activity.getString(R.string.search_condition_status_no_settings));
		retMap.put(0, activity.getString(R.string.search_condition_status_all_books));
		retMap.put(1, activity.getString(R.string.search_condition_status_want_to_read));
		retMap.put(2, activity.getString(R.string.search_condition_status_now_reading));
		retMap.put(3, activity.getString(R.string.search_condition_status_finished_reading));
		retMap.put(4, activity.getString(R.string.search_condition_status_tsundoku));

		return retMap;
	}

	private static Map<Integer, String> createGenreTextMap(Activity activity) {
		Map<Integer, String> retMap = new HashMap<Integer, String>(9);

		retMap.put(0, activity.getString(R.string.search_genre_book));
		retMap.put(1, activity.getString(R.string.search_genre_ebook));
		retMap.put(2, activity.getString(R.string.search_genre_manga));
		retMap.put(3, activity.getString(R.string.search_genre_yousho));
		retMap.put(4, activity.getString(R.string.search_genre_zasshi));
		retMap.put(5, activity.getString(R.string.search_genre_movie));
		retMap.put(6, activity.getString(R.string.search_genre_music));
		retMap.put(7, activity.getString(R.string.search_genre_game));
		retMap.put(8, activity.getString(R.string.search_genre_app));

		return retMap;
	}

	/**
	 * Ids below 0 or not below the table size get the -1 label; for example, statusId 2 returns
	 * the now-reading label and statusId 9 the no-settings label.
	 */
	public static String getStatusText(int statusId, Activity activity) {
		if(statusTextMap == null) {
			statusTextMap = createStatusTextMap(activity);
		}
		return statusId >= 0 && statusId < statusTextMap.size() ? statusTextMap.get(statusId) : statusTextMap.get(-1);
	}

	/**
	 * Ids outside 0 to 8 fall back to genre 0, the book label; for example, 8 returns the app
	 * label and 12 returns the book label.
	 */
	public static String getGenreText(int genreId, Activity activity) {
		if(genreTextMap == null) {
			genreTextMap = createGenreTextMap(activity);
		}
		return genreId >= 0 && genreId < genreTextMap.size() ? genreTextMap.get(genreId) : genreTextMap.get(0);
	}

	/**
	 * Reverse lookup by exact string equality over all entries; text that is not found returns 0,
	 * which is also the key of the all-books label, so callers cannot tell the two apart.
	 */
	public static int getStatus(String statusText, Activity activity) {
		if(statusTextMap == null) {
			statusTextMap = createStatusTextMap(activity);
		}

		if(statusTextMap.containsValue(statusText)) {

			Iterator<Integer> it = statusTextMap.keySet().iterator();
			while(it.hasNext()) {
				Integer key = it.next();
				String value = statusTextMap.get(key);
				if(value.equals(statusText)) {
					return key.intValue();
				}
			}

		}

		return 0;
	}

	/**
	 * Index i of the resource array becomes key i, so the DVD, music and game status codes follow
	 * the order of their arrays.
	 */
	private static Map<Integer, String> createStatusTextMap(CharSequence[] strArray) {

		Map<Integer, String> retTextMap = new HashMap<Integer, String>(strArray.length);
		for(int i=0; i<strArray.length; i++) {
			retTextMap.put(i, strArray[i].toString());
		}

		return retTextMap;
	}

	/**
	 * The default table uses key 0 for the no-settings label, unlike statusTextMap where 0 is all
	 * books. DVD, MUSIC and GAME read their own resource arrays and every other genre uses the
	 * default table; a status missing from the chosen table returns null. All four tables are
	 * built on the first call, whatever the genre.
	 */
	public static String getBookEditStatusText(int status, Genre genreId, Activity activity) {

		if(bookEditStatusTextMap == null) {

			bookEditStatusTextMap = new HashMap<Integer, String>(5);
			bookEditStatusTextMap.put(0, activity.getText(R.string.search_condition_status_no_settings).toString());
			bookEditStatusTextMap.put(1, activity.getText(R.string.search_condition_status_want_to_read).toString());
			bookEditStatusTextMap.put(2, activity.getText(R.string.search_condition_status_now_reading).toString());
			bookEditStatusTextMap.put(3, activity.getText(R.string.search_condition_status_finished_reading).toString());
			bookEditStatusTextMap.put(4, activity.getText(R.string.search_condition_status_tsundoku).toString());
		}

		if(bookEditDVDStatusTextMap == null) {
			bookEditDVDStatusTextMap = createStatusTextMap(activity.getResources().getTextArray(R.array.status_dvd));
		}

		if(bookEditMusicStatusTextMap == null) {
			bookEditMusicStatusTextMap = createStatusTextMap(activity.getResources().getTextArray(R.array.status_music));
		}

		if(bookEditGameStatusTextMap == null) {
			bookEditGameStatusTextMap = createStatusTextMap(activity.getResources().getTextArray(R.array.status_game));
		}

		switch(genreId) {
			case DVD:
				if(bookEditDVDStatusTextMap.containsKey(status)) {
					return bookEditDVDStatusTextMap.get(status);
				}
				break;
			case MUSIC:
				if(bookEditMusicStatusTextMap.containsKey(status)) {
					return bookEditMusicStatusTextMap.get(status);
				}
				break;
			case GAME:
				if(bookEditGameStatusTextMap.containsKey(status)) {
					return bookEditGameStatusTextMap.get(status);
				}
				break;
			default:
				if(bookEditStatusTextMap.containsKey(status)) {
					return bookEditStatusTextMap.get(status);
				}
				break;
		}

		return null;
	}

	/**
	 * The list index equals the star count, with index 0 holding the no-rating text.
	 */
	private static List<String> createRatingTextList(Activity activity) {

		List<String> retList = new ArrayList<String>(6);
		retList.add(activity.getText(R.string.text_no_rating).toString());
		retList.add("★");
		retList.add("★★");
		retList.add("★★★");
		retList.add("★★★★");
		retList.add("★★★★★");

		return retList;
	}

	/**
	 * For example, rank 3 gives three stars, rank 0 the no-rating text, and rank 6 or -1 gives
	 * null.
	 */
	public static String getRatingText(int rank, Activity activity) {
		if(ratingTextList == null) {
			ratingTextList = createRatingTextList(activity);
		}

		return rank >= 0 && rank < ratingTextList.size() ? ratingTextList.get(rank) : null;
	}

	/**
	 * Positions 0 to 6 of the genre array map to fixed API values, so the array needs at least
	 * seven entries in this order. Keys are the displayed labels, so lookups must pass the exact
	 * label text.
	 */
	private static Map<String, String> createGenreValues(Activity activity) {

		String[] genreArray = activity.getResources().getStringArray(R.array.genre);

		Map<String, String> retMap = new HashMap<String, String>(6);

		retMap.put(genreArray[0], "Books");
		retMap.put(genreArray[1], "Books_Author");
		retMap.put(genreArray[2], "DVD");
		retMap.put(genreArray[3], "Music");
		retMap.put(genreArray[4], "VideoGames");
		retMap.put(genreArray[5], "All");
		retMap.put(genreArray[6], "Shelf_Search");

		return retMap;
	}

	/**
	 * Returns null for any label that is not in the table.
	 */
	public static String getGenreValue(String genreText, Activity activity) {
		if(genreValues == null) {
			genreValues = createGenreValues(activity);
		}

		return genreValues.containsKey(genreText) ? genreValues.get(genreText) : null;
	}

	public static SharedPreferences getSharedPreferences(String prefName, int prefMode, Activity activity) {
		return activity.getSharedPreferences(prefName, prefMode);
	}

	/**
	 * No dialog button is set, so the dialog closes only by cancel; the info button opens a page
	 * in the browser and leaves the dialog open.
	 */
	public static void showMaintenanceDialog(final Activity activity) {

		View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_maintenance, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.dialog_title_information);
		builder.setView(layout);

		AlertDialog dialog = builder.create();

		Button btnInfo = (Button)layout.findViewById(R.id.button_booklog_information);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBrowser("http://info.example/?cid=10", activity);
			}
		});

		dialog.show();
	}

	/**
	 * The keyboard request runs on the handler's thread 150 ms after this call instead of at once;
	 * SHOW_IMPLICIT marks it as a request the user did not make explicitly.
	 */
	public static void showSoftInput(Handler handler, final Activity activity, final EditText editText) {

		Message msg = Message.obtain(handler, new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		handler.sendMessageDelayed(msg, 150);
	}

	/**
	 * getWidth and getHeight on Display are deprecated, hence the suppression here and the single
	 * access point.
	 */
	@SuppressWarnings("deprecation")
	private static Display getDisplay(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		return wm.getDefaultDisplay();
	}

	public static int getDisplayWidth(Activity activity) {
		// A reading of 0 or less counts as unset and is read again on the next call; a positive
		// value stays fixed, so it reflects the orientation at the first successful read.
		if(displayWidth <= 0) {
			displayWidth = getDisplay(activity).getWidth();
		}
		return displayWidth;
	}

	public static int getDisplayHeight(Activity activity) {
		if(displayHeight <= 0) {
			displayHeight = getDisplay(activity).getHeight();
		}
		return displayHeight;
	}

	public static int getListViewItemWidth(Activity activity) {
		return getDisplayWidth(activity);
	}

	/**
	 * Width and height are swapped in landscape so that Resolution.check always receives portrait
	 * order; for example, a landscape reading of 800 by 480 is checked as width 480 and height
	 * 800. The first constant in declaration order whose check accepts them wins, UNKNOWN is used
	 * when none does, and the result is cached for the process.
	 */
	private static Resolution getResolution(Activity activity) {

		if(resolution == null) {

			int width = getDisplayWidth(activity);
			int height = getDisplayHeight(activity);

			// 画面が横向きの時には幅と高さを入れ替え
			Configuration config = activity.getResources().getConfiguration();
			switch(config.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					{
						int tmp = width;
						width = height;
						height = tmp;
					}
					break;
				default:
					break;
			}

			Resolution[] resoArray = Resolution.values();
			for(Resolution reso : resoArray) {
				if(reso.check(width, height)) {
					resolution = reso;
					break;
				}
			}

			if(resolution == null) {
				// 条件に一致するものが見つからなかったらUnknownとする
				resolution = Resolution.UNKNOWN;
			}
		}

		return resolution;
	}

	/**
	 * Every resolution falls into the default case, so all screens get the same no-result layout.
	 */
	public static int getBarCodeSearchNoResultDialogLayoutId(Activity activity) {

		Resolution resolution = getResolution(activity);

		switch(resolution) {
			default:
				return R.layout.dialog_barcode_search_no_result;
		}
	}

	/**
	 * The default is 30 * 3 = 90, while QVGA, WQVGA, FWQVGA and HVGA get 30 * 2 = 60.
	 */
	public static int getFirstShowRankingMenuMoveSize(Activity activity) {

		int size = (int)(30.0 * 3.0D);

		Resolution resolution = getResolution(activity);
		switch(resolution) {
			case QVGA:
			case WQVGA:
			case FWQVGA:
			case HVGA:
				size = (int)(30.0 * 2.0D);
				break;
			default:
				break;
		}

		return size;
	}

	/**
	 * Rebuilds the open dialog from the stored book and bitmap, picking the layout for the current
	 * orientation; does nothing when no dialog is open.
	 */
	public static void redrawBookImageDialog(Activity activity) {
		if(bookImageDialog != null) {
			innerShowBookImageDialog(bookForBookImageDialog, bookImageForBookImageDialog, activity);
		}
	}

	private static void innerShowBookImageDialog(final Book book, Bitmap bookImage, final Activity activity) {

		// Stored before anything else so that redrawBookImageDialog can rebuild the same dialog
		// later.
		bookForBookImageDialog = book;
		bookImageForBookImageDialog = bookImage;

		View view = null;
		Configuration config = activity.getResources().getConfiguration();
		switch(config.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				view = BooklogUtil.createView(R.layout.dialog_book_image_landscape, activity);
				break;
			default:
				view = BooklogUtil.createView(R.layout.dialog_book_image, activity);
				break;
		}

		ImageView bookImageView = (ImageView)view.findViewById(R.id.book_image);
		// A bitmap of width 1 or less is treated as having no image and is replaced by the large
		// placeholder.
		if(bookImage.getWidth() > 1) {
			bookImageView.setImageBitmap(bookImage);
		} else {
			bookImageView.setImageBitmap(ImageManager.getNoImageLarge(activity));
		}

		ToggleButton btnRegistration = (ToggleButton)view.findViewById(R.id.button_is_register);
		// The listener is removed before setChecked so that setting the initial state does not
		// fire OnBookRegistrationCheckedChangeListener and change the registration.
		btnRegistration.setOnCheckedChangeListener(null);

		// Without a current account the toggle keeps its layout state and is disabled.
		if(BooklogUserManager.getCurrentUserAccount(activity) != null) {
			btnRegistration.setChecked(book.isHaving());
			btnRegistration.setOnCheckedChangeListener(new OnBookRegistrationCheckedChangeListener(book, activity));
		} else {
			btnRegistration.setEnabled(false);
		}
		
		Button btnReview = (Button)view.findViewById(R.id.button_see_review);
		btnReview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the dialog and its stored state before leaving for the review screen.
				BooklogUtil.clearBookImageDialog();
				Intent intent = new Intent(activity, BookReviewActivity.class);
				intent.putExtra("book", book);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		});

		// ダイアログの枠を作成
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(book.getTitle());
		builder.setView(view);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BooklogUtil.clearBookImageDialog();
			}
		});

		// Any earlier dialog is dismissed before the field is replaced, so at most one book image
		// dialog is open.
		if(bookImageDialog != null) {
			bookImageDialog.dismiss();
			bookImageDialog = null;
		}

		bookImageDialog = builder.create();

		// Tapping the image closes the dialog and clears the stored book and bitmap.
		bookImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BooklogUtil.clearBookImageDialog();
			}
		});

		// ダイアログ表示
		bookImageDialog.show();
	}

	/**
	 * Can be called at any time; when no dialog is open it only nulls the stored book and bitmap.
	 */
	public static void clearBookImageDialog() {
		if(bookImageDialog != null) {
			bookImageDialog.dismiss();
			bookImageDialog = null;
		}
		bookForBookImageDialog = null;
		bookImageForBookImageDialog = null;
	}

	/**
	 * Expects the Bundle keys "large_book_image" (encoded image bytes) and "book". Missing, empty
	 * or undecodable bytes show a toast instead of a dialog.
	 */
	public static void showBookImageDialog(Message msg, Activity activity) {

		Bundle data = msg.getData();
		byte[] bookImageBytes = data.getByteArray("large_book_image");
		if(bookImageBytes == null || bookImageBytes.length == 0) {
			BooklogUtil.showToast(R.string.error_message_can_not_get_book_image, activity);
		} else {

			Book book = (Book)data.getSerializable("book");
			Bitmap bookImage = BitmapFactory.decodeByteArray(bookImageBytes, 0, bookImageBytes.length);

			// Bytes that are no image decode to null: the same toast as no bytes.
			if(bookImage == null) {
				BooklogUtil.showToast(R.string.error_message_can_not_get_book_image, activity);
			} else {
				innerShowBookImageDialog(book, bookImage, activity);
			}
		}
	}

	public static View createView(int layoutId, Activity activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		return inflater.inflate(layoutId, null);
	}

	public static void showProgressDialog(int resId, Activity activity) {
		showProgressDialog(activity.getText(resId).toString(), activity);
	}

	/**
	 * Closes any earlier dialog first so the single static field never loses track of one; the
	 * dialog is not cancelable, so it stays until closeProgressDialog.
	 */
	public static void showProgressDialog(String message, Activity activity) {

		// 既に表示されている場合は一旦クローズ
		closeProgressDialog(activity);

		// プログレスバーを表示
		activity.setProgressBarIndeterminateVisibility(true);

		// プログレスダイアログを表示
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Hides the title-bar indicator even when no dialog is open, so it also pairs with a bare
	 * setProgressBarIndeterminateVisibility(true).
	 */
	public static void closeProgressDialog(Activity activity) {

		// プログレスバーをクローズ
		activity.setProgressBarIndeterminateVisibility(false);

		// プログレスダイアログをクローズ
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static boolean checkErrorResponseObject(Object responseObj, Activity activity) {
		// Uses the unexpected-error text as the message for null or unknown responses.
		return checkErrorResponseObject(responseObj, R.string.error_message_unexpected_error, activity);
	}

	/**
	 * Returns true after showing a message for null, a BooklogMaintenanceException (maintenance
	 * dialog) or a ConnectException (connection toast); any other object shows resId and returns
	 * false.
	 */
	public static boolean checkErrorResponseObject(Object responseObj, int resId, Activity activity) {

		if (responseObj == null) {

			BooklogUtil.showToast(resId, activity);

		} else if (responseObj instanceof BooklogMaintenanceException) {

			BooklogUtil.showMaintenanceDialog(activity);

		} else if (responseObj instanceof ConnectException) {

			BooklogUtil.showToast(R.string.error_message_connection_failed, activity);

		} else {

			BooklogUtil.showToast(resId, activity);
			return false;
		}

		return true;
	}

	public static void checkErrorRegisterResponseObject(Object responseObj, Activity activity) {

		// The cast requires a BooklogResult. Codes are compared as strings: 205 and 206 share a
		// message, as do 212 and 215, and any other code shows the server's own message text.
		BooklogResult result = (BooklogResult)responseObj;
		if(result.getCode().equals("202")) {
			BooklogUtil.showToast(R.string.error_message_account_required, activity);
		} else if(result.getCode().equals("203")) {
			BooklogUtil.showToast(R.string.error_message_account_must_be_alphanumeric, activity);
		} else if(result.getCode().equals("204")) {
			BooklogUtil.showToast(R.string.error_message_account_length, activity);
		} else if(result.getCode().equals("205")) {
			BooklogUtil.showToast(R.string.error_message_account_already_exists, activity);
		} else if(result.getCode().equals("206")) {
			BooklogUtil.showToast(R.string.error_message_account_already_exists, activity);
		} else if(result.getCode().equals("207")) {
			BooklogUtil.showToast(R.string.error_message_password_required, activity);
		} else if(result.getCode().equals("208")) {
			BooklogUtil.showToast(R.string.error_message_password_must_be_alphanumeric, activity);
		} else if(result.getCode().equals("209")) {
			BooklogUtil.showToast(R.string.error_message_password_length, activity);
		} else if(result.getCode().equals("210")) {
			BooklogUtil.showToast(R.string.error_message_email_required, activity);
		} else if(result.getCode().equals("211")) {
			BooklogUtil.showToast(R.string.error_message_email_invalid_format, activity);
		} else if(result.getCode().equals("212")) {
			BooklogUtil.showToast(R.string.error_message_account_cannnot_be_created, activity);
		} else if(result.getCode().equals("215")) {
			BooklogUtil.showToast(R.string.error_message_account_cannnot_be_created, activity);
		} else {
			BooklogUtil.showToast(result.getMessage(), activity);
		}
	}

	/**
	 * A null book gets the no-result layout with no further content; in both cases the retry
	 * button starts the barcode flow again.
	 */
	public static void showBarCodeResultDialog(final Book book, final Activity activity) {

		View barcodeSearchResultView;
		if(book != null) {
			barcodeSearchResultView = BooklogUtil.createView(R.layout.dialog_barcode_search_result, activity);
		} else {
			barcodeSearchResultView = BooklogUtil.createView(BooklogUtil.getBarCodeSearchNoResultDialogLayoutId(activity), activity);
		}

		// ダイアログの枠を作成
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(R.string.dialog_title_barcode_result);
		builder.setView(barcodeSearchResultView);
		builder.setPositiveButton(R.string.button_barcode_search_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startBarCode(activity);
			}
		});

		AlertDialog barCodeResultDialog = builder.create();

		// 書籍情報を反映
		if(book != null) {

			Bitmap image = null;
			// Uses the cached bookshelf image when one exists, otherwise asks
			// ImageManager.requestBookImage with the book's image URL.
			if(ImageManager.containsSmallBookImage(book.getAsin(), SmallBookImageType.BOOKSHELF)) {
				image = ImageManager.getBookshelfImage(book, activity);
			} else {
				image = ImageManager.requestBookImage(book.getImageUrl());
			}

			ImageView bookImageView = (ImageView)barcodeSearchResultView.findViewById(R.id.book_image);
			// A null bitmap or one 5 pixels wide or less is replaced by the small placeholder.
			if(image != null && image.getWidth() > 5) {
				bookImageView.setImageBitmap(image);
			} else {
				bookImageView.setImageBitmap(ImageManager.getNoImageSmall(activity));
			}

			TextView bookTitleView = (TextView)barcodeSearchResultView.findViewById(R.id.book_title);
			bookTitleView.setText(book.getTitle());

			TextView authorView = (TextView)barcodeSearchResultView.findViewById(R.id.book_author);
			authorView.setText(BooklogUtil.getAuthor(book));

			// Empty fields become " - "; for example, an empty manufacturer, binding "Paperback"
			// and price "500" give " - /Paperback/500".
			String bookInfo = "";
			bookInfo += StringUtil.isNullOrEmpty(book.getManufacturer()) ? " - " : book.getManufacturer();
			bookInfo += "/";
			bookInfo += StringUtil.isNullOrEmpty(book.getBinding()) ? " - " : book.getBinding();
			bookInfo += "/";
			bookInfo += StringUtil.isNullOrEmpty(book.getOfferPrice()) ? " - " : book.getOfferPrice();

			TextView bookInfoView = (TextView)barcodeSearchResultView.findViewById(R.id.book_information);
			bookInfoView.setText(bookInfo);

			Aggregate aggregate = book.getAggregate();
			if(aggregate != null) {

				TextView bookRegisterUserNumView = (TextView)barcodeSearchResultView.findViewById(R.id.book_register_user_num);
				bookRegisterUserNumView.setText(aggregate.getUsers() + activity.getText(R.string.text_number_of_user_registration).toString());

				TextView ratingAverageTextView = (TextView)barcodeSearchResultView.findViewById(R.id.book_rating_average_text);
				// The average is formatted with two decimals, so a rating of 3.5 shows as the
				// rating label followed by "(3.50)".
				ratingAverageTextView.setText(activity.getText(R.string.text_rating) + "(" + new DecimalFormat("#0.00").format(aggregate.getRating()) + ")");

				RatingBar ratingStarView = (RatingBar)barcodeSearchResultView.findViewById(R.id.book_rating_average);
				ratingStarView.setRating(aggregate.getRating());
			}

			ToggleButton btnRegistration = (ToggleButton)barcodeSearchResultView.findViewById(R.id.button_is_register);
			// Same reason as in the image dialog: the listener is detached so the initial
			// setChecked does not register or unregister the book.
			btnRegistration.setOnCheckedChangeListener(null);
			btnRegistration.setChecked(book.isHaving());
			btnRegistration.setOnCheckedChangeListener(new OnBookRegistrationCheckedChangeListener(book, activity));
			
			Button btnReview = (Button)barcodeSearchResultView.findViewById(R.id.button_see_review);
			btnReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the image dialog, this result dialog is not dismissed before opening
					// the review screen.
					Intent intent = new Intent(activity, BookReviewActivity.class);
					intent.putExtra("book", book);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			});
		}

		// ダイアログ表示
		barCodeResultDialog.show();
	}

	/**
	 * When no activity resolves the scan action, asks to open the scanner's store page; the no
	 * button only closes the question.
	 */
	public static void startBarCode(final Activity activity) {

		if(BooklogUtil.checkBarCodeIntent(activity)) {
			BooklogUtil.startIntentBarCode(activity);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.dialog_title_confirm);
			builder.setMessage(R.string.message_barcode_scnner_install);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BooklogUtil.startAndroidMarket(BooklogUtil.PACKAGE_NAME_BARCODE_SCANNER, activity);
				}
			});
			builder.setNegativeButton(R.string.button_no, null);

			builder.create().show();
		}
	}

	/**
	 * Builds the notification with the older Notification constructor and setLatestEventInfo; the
	 * tap intent is a bare ACTION_VIEW, and notify and cancel use the same id, R.string.app_name.
	 */
	public static void notify(String text, Context context) {

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.notification_booklog, text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context.getApplicationContext(), NOTIFICATION_CONTENT_TITLE_BOOKLOG, text, contentIntent);

		notificationManager.notify(R.string.app_name, notification);
		notificationManager.cancel(R.string.app_name);
	}

	/**
	 * Default status texts, loaded from resources on the first showStatusDialog call and reused
	 * for later calls.
	 */
	private static CharSequence[] STATUS_TEXT_ARRAY = null;

	/**
	 * The genre picks one of four resource array pairs; a null dialogTitle falls back to the
	 * default status title and a null onCancelListener is simply not set. The clicked row index
	 * reaches onClickListener as its which argument.
	 */
	public static void showStatusDialog(final Book book, String dialogTitle, boolean isPrivate,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener,
			Context context) {

		Resources rsr = context.getResources();

		if(STATUS_TEXT_ARRAY == null) {
			STATUS_TEXT_ARRAY = rsr.getTextArray(R.array.status_default);
		}

		CharSequence[] statusTextArray;
		switch (book.getGenreId()) {
		case DVD:
			if (isPrivate) {
				statusTextArray = rsr.getTextArray(R.array.status_dvd);
			} else {
				statusTextArray = rsr.getTextArray(R.array.status_dvd_private);
			}
			break;
		case MUSIC:
			if (isPrivate) {
				statusTextArray = rsr.getTextArray(R.array.status_music);
			} else {
				statusTextArray = rsr.getTextArray(R.array.status_music_private);
			}
			break;
		case GAME:
			if (isPrivate) {
				statusTextArray = rsr.getTextArray(R.array.status_game);
			} else {
				statusTextArray = rsr.getTextArray(R.array.status_game_private);
			}
			break;
		default:
			if (isPrivate) {
				statusTextArray = STATUS_TEXT_ARRAY;
			} else {
				statusTextArray = rsr.getTextArray(R.array.status_default_private);
			}
			break;
		}

		String title;
		if (dialogTitle == null) {
			title = context.getString(R.string.dialog_title_status);
		} else {
			title = dialogTitle;
		}

		// ダイアログ作成
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(statusTextArray, onClickListener);
		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}
		// ダイアログ表示
		builder.create().show();
	}

	/**
	 * The longer menu with both shops appears only when book.getUrl() is non-empty; with the short
	 * menu every row calls startAmazon.
	 */
	public static void showBuyDialog(final Book book, final Activity activity) {

		// 楽天へのリンクを表示するか判別
		boolean isFullBuyMenu = false;
		final int dialogMenuResId;
		if(book.getUrl() != null && book.getUrl().length() > 0) {
			dialogMenuResId = R.array.dialog_menu_buy_amazon_rakuten;
			isFullBuyMenu = true;
		} else {
			dialogMenuResId = R.array.dialog_menu_buy_amazon;
		}

		// The anonymous listener can capture only a final local, hence this copy.
		final boolean isFullBuyMenuFinal = isFullBuyMenu;

		// ダイアログの枠を作成
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(book.getTitle());
		builder.setItems(dialogMenuResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (isFullBuyMenuFinal) {

					switch (which) {
					case BUY_DIALOG_MENU_INDEX_RAKUTEN:
						startRakuten(book, activity);
						break;
					case BUY_DIALOG_MENU_INDEX_AMAZON:
						startAmazon(book, activity);
						break;
					default:
						break;
					}
				} else {

					startAmazon(book, activity);
				}
			}
		});

		// ダイアログ表示
		builder.create().show();
	}

	/**
	 * account must be non-null; with no current user the result is false.
	 */
	public static boolean isMyAccount(Activity activity, String account) {
		return account.equals(BooklogUserManager.getCurrentUserAccount(activity));
	}

	/**
	 * Sets status, category and genre to -1 in their managers, matching the -1 no-settings key
	 * used by the status table.
	 */
	public static void resetSearchCondition(Activity activity) {
		SearchConditionManager.setStatusId(activity, -1);
		SearchCategoryManager.setCategoryId(activity, -1);
		SearchGenreManager.setGenreId(activity, -1);
	}

	/**
	 * Looks up a fixed package name rather than the context's own; when the lookup fails the
	 * result is "Not Found.".
	 */
	public static String getApplicationVersion(Context context) {

		PackageManager packageManager = context.getPackageManager();
		String packageName = "jp.co.alvelor.booklog.app";

		String version = "Not Found.";
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore Exception
		}
		return version;
	}

	/**
	 * Only BOOK_PRIVATE maps to the private setting; every other value of getPublic maps to the
	 * public one.
	 */
	public static String getSettingSecret(Book book) {

		String secret;

		switch (book.getPublic()) {
		case BooklogConstants.BOOK_PRIVATE:
			secret = BooklogConstants.BOOK_SETTING_PRIVATE;
			break;
		default:
			secret = BooklogConstants.BOOK_SETTING_PUBLIC;
			break;
		}
		return secret;
	}
}
