/*
 * Shows a paged ranking list for one genre at a time, fetched on background threads and handed
 * back to the UI through one Handler that dispatches on the Bundle int "handle_key". The genre
 * buttons and the trailing "see more" row both go through requestRanking. RankingRequestThread
 * decides from currentGenre and currentPage whether to start again at page 1 or move to the next
 * page, up to 5, and posts the BookPager or the caught exception, which addRankingItem then
 * appends to the adapter. Tapping a book opens a menu chosen by login state, registration state
 * and whether the book has a URL. Registering goes through a status dialog and
 * PostBookRequestThread, whose result returns to the same handler and updates the row's having
 * flag.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.Genre;
import jp.co.alvelor.booklog.api.ReadingStatus;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.widget.RankingAdapter;
import jp.co.alvelor.booklog.app.worker.PostBookRequestThread;

public class RankingActivity extends Activity {

	/** デフォルトランキングの背景色 */
	private static final int DEFAULT_RANKING_BACKGROUND_COLOR = Color.rgb(205, 205, 205);
	/** デフォルトランキングの文字色 */
	private static final int DEFAULT_RANKING_TEXT_COLOR = Color.rgb(85, 85, 85);

	/** 名誉ランキングの背景色 */
	private static final int HONOUR_RANKING_BACKGROUND_COLOR = Color.rgb(245, 182, 41);
	/** 名誉ランキングの文字色 */
	private static final int HONOURT_RANKING_TEXT_COLOR = Color.rgb(85, 85, 85);

	/** 選択中ランキングの背景色 */
	private static final int CURRENT_RANKING_BACKGROUND_COLOR = Color.BLACK;
	/** 選択中ランキングの文字色 */
	private static final int CURRENT_RANKING_TEXT_COLOR = Color.WHITE;

	/** ランキングの最大ページ数 */
	private static final int MAX_RANKING_PAGE_SIZE = 5;

	/** デフォルトランキングのハンドルキー */
	private static final int HANDLE_KEY_DEFAULT = 1;
	/** 本ランキングのハンドルキー */
	private static final int HANDLE_KEY_BOOK = 2;
	/** 新刊ランキングのハンドルキー */
	private static final int HANDLE_KEY_PBOOK = 3;
	/** コミックランキングのハンドルキー */
	private static final int HANDLE_KEY_COMIC = 4;
	/** DVDランキングのハンドルキー */
	private static final int HANDLE_KEY_DVD = 5;
	/** ミュージックランキングのハンドルキー */
	private static final int HANDLE_KEY_MUSIC = 6;
	/** ゲームランキングのハンドルキー */
	private static final int HANDLE_KEY_GAME = 7;
	/** 名誉ランキングのハンドルキー */
	private static final int HANDLE_KEY_HONOUR = 8;
	/** 書籍イメージ表示ダイアログハンドルキー */
	private static final int HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG = 9;
	/** 本の感想ハンドルキー */
	private static final int HANDLE_KEY_BOOK_REVIEWS= 10;
	/** 本の登録ハンドルキー */
	private static final int HANDLE_KEY_POST_BOOK= 11;

	/**Google Analytics計測タグ */
	GoogleAnalyticsTracker tracker;

	/** ジャンルを決めるボタンのマップ */
	private Map<Genre, Button> genreButtons = null;

	/** 選択中のジャンル */
	private Genre currentGenre = null;

	/** 現在表示しているページ数 */
	private int currentPage = -1;

	/** ランキングリストに接続するアダプタ */
	private RankingAdapter rankingAdapter = null;

	/** ランキングジャンルテキストのマップ */
	private Map<Genre, String> rankingGenreTextMap = null;

	/** ランキング一覧を最初に表示しているか */
	private boolean isFirstShow = true;

	/** 書籍登録時の公開設定 */
	private String secret = null;
	/** 書籍登録時の公開設定 */
	private boolean isPrivate = false;

	/** 登録済み書籍のメニューを保持する */
	private String[] registeredBookMenuFull = null;
	/** 登録済み書籍のメニューを保持する。購入先はAmazonのみ */
	private String[] registeredBookMenuAmazon = null;
	/** 未登録のメニューを保持する */
	private String[] noRegistrationBookMenuFull = null;
	/** 未登録のメニューを保持する。購入先はAmazonのみ */
	private String[] noRegistrationBookMenuAmazon = null;

	/** 初期ハンドラ */
	private Handler rankingHandler = new Handler() {

		// Runs on the thread that built the Handler, so it may touch the adapter and views that
		// the request threads must not. Every ranking genre shares one branch because the page and
		// genre are already held in currentGenre and currentPage. Whatever the key, even one not
		// listed, it ends by doing the first-show scroll and closing the progress dialog.
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			int handleKey = data.getInt("handle_key");
			switch (handleKey) {
			// ランキング
			case HANDLE_KEY_DEFAULT:
			case HANDLE_KEY_BOOK:
			case HANDLE_KEY_PBOOK:
			case HANDLE_KEY_COMIC:
			case HANDLE_KEY_DVD:
			case HANDLE_KEY_MUSIC:
			case HANDLE_KEY_GAME:
			case HANDLE_KEY_HONOUR:
				// RankingRequestThread stores either a BookPager or the ConnectException or
				// BooklogMaintenanceException it caught under "bookpager", so instanceof separates
				// success from failure. Anything that is not a pager goes to
				// BooklogUtil.checkErrorResponseObject.
				if (data.containsKey("bookpager")) {
					Object bookPagerObj = data.get("bookpager");
					if (bookPagerObj instanceof BookPager) {
						// リストに追加
						addRankingItem((BookPager) bookPagerObj);
					} else {
						BooklogUtil.checkErrorResponseObject(bookPagerObj, RankingActivity.this);
					}
				}
				break;

			// 書籍イメージダイアログ表示を表示
			case HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG:
				BooklogUtil.showBookImageDialog(msg, RankingActivity.this);
				break;

			case HANDLE_KEY_BOOK_REVIEWS:
				if (data.containsKey("archives")) {
					Object archivesObj = data.get("archives");
					// Opens the review screen for the book inside the Archives result, with the
					// same CLEAR_TOP flag as startBookReviewActivity.
					if (archivesObj instanceof Archives) {
						Book book = ((Archives)archivesObj).getBook();
						Intent intent = new Intent(RankingActivity.this, BookReviewActivity.class);
						intent.putExtra("book", book);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				break;

			case HANDLE_KEY_POST_BOOK:
				// PostBookRequestThread returns the server result under "post_book_result" and the
				// posted book under "book". A result that is not a BooklogResult is handed to the
				// error checker instead.
				Serializable responseObj = data.getSerializable("post_book_result");
				Book targetBook = (Book)data.getSerializable("book");
				if (responseObj instanceof BooklogResult) {
					BooklogResult postBookResult = (BooklogResult)responseObj;
					// Code "0" is success: the row is marked as owned and the book is cached on
					// the local bookshelf with status 0 and rank 0. Code "204" means already
					// registered, so the row is also marked owned. Any other code clears the owned
					// flag.
					if ("0".equals(postBookResult.getCode())) {
						if (targetBook != null) {
							setHaving(targetBook.getAsin(), true);
							// 書籍登録をキャッシュに保存する
							targetBook.setStatus(0);
							targetBook.setRank(0);
							// secret was set by OnBookStatusClickListener just before the post.
							// "1" (private) caches the book with public 0, and "" caches it with
							// public 1.
							if (secret.equals("1")) {
								targetBook.setPublic(0);
							} else {
								targetBook.setPublic(1);
							}
							BooklogUtil.insertBookToBookshelf(targetBook, 0);
						}
						BooklogUtil.notify(getString(R.string.message_registration_successful), RankingActivity.this);
					} else {
						if ("204".equals(postBookResult.getCode())) {
							setHaving(targetBook.getAsin(), true);
							BooklogUtil.showToast(R.string.error_message_already_registered, RankingActivity.this);
						} else {
							setHaving(targetBook.getAsin(), false);
							BooklogUtil.showToast(R.string.error_message_registration_failed, RankingActivity.this);
						}
					}
				} else {
					BooklogUtil.checkErrorResponseObject(responseObj, RankingActivity.this);
				}
				break;

			// The redraw key only redraws the list.
			case BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY:
				refreshRankingList();
				break;
			}

			// 初回表示時はランキングメニューをスクロール
			if (isFirstShow) {
				isFirstShow = false;
				HorizontalScrollView rankingMenuView = (HorizontalScrollView) findViewById(R.id.ranking_menu);
				rankingMenuView.scrollBy(BooklogUtil.getFirstShowRankingMenuMoveSize(RankingActivity.this), 0);
			}

			// プログレスダイアログ破棄
			BooklogUtil.closeProgressDialog(RankingActivity.this);
		}
	};

	/**
	 * ランキング一覧を取得する
	 * @param genre ジャンル
	 */
	private void requestRanking(Genre genre) {

		// The progress dialog opened here is closed at the end of handleMessage once the thread's
		// message arrives.
		BooklogUtil.showProgressDialog(R.string.message_please_wait, RankingActivity.this);

		// ランキング取得
		new RankingRequestThread(genre).start();
	}

	/**
	 * ランキングタイトルを作成する
	 * @param genre ジャンル
	 * @return ランキングタイトル
	 */
	private String createRankingTitle(Genre genre) {

		// The label map is built lazily on the first call and reused afterwards. Its labels come
		// from string resources.
		if ( rankingGenreTextMap == null) {
			rankingGenreTextMap = new HashMap<Genre, String>(8);
			rankingGenreTextMap.put(Genre.ALL, getText(R.string.text_ranking_default).toString());
			rankingGenreTextMap.put(Genre.BOOK, getText(R.string.text_ranking_book).toString());
			rankingGenreTextMap.put(Genre.PBOOK, getText(R.string.text_ranking_pbook).toString());
			rankingGenreTextMap.put(Genre.COMIC, getText(R.string.text_ranking_comic).toString());
			rankingGenreTextMap.put(Genre.DVD, getText(R.string.text_ranking_dvd).toString());
			rankingGenreTextMap.put(Genre.MUSIC, getText(R.string.text_ranking_music).toString());
			rankingGenreTextMap.put(Genre.GAME, getText(R.string.text_ranking_game).toString());
			rankingGenreTextMap.put(Genre.HONOUR, getText(R.string.text_ranking_honour).toString());
		}

		// Produces the ranking title followed by the genre label in brackets, e.g. "<ranking
		// title> [<comic label>]". A genre missing from the map would show as "null".
		return getText(R.string.top_pref_title_ranking) + " [" + rankingGenreTextMap.get(genre) + "]";
	}

	/**
	 * ランキングのタイトルを設定する
	 * @param genre
	 */
	private void setRankingTitle(Genre genre) {
		setTitle(createRankingTitle(genre));
	}

	/**
	 * ジャンルを決めるボタンにリスナーをセットする
	 * @param genre
	 * @param button
	 */
	private void setOnClickRankingButton(final Genre genre, final Button button) {

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing while currentGenre is still null (the first request thread has
				// not yet set it) and when the current genre's button is tapped again, so a
				// repeated tap does not refetch. Because the new genre differs from currentGenre,
				// the request thread resets to page 1.
				if (currentGenre != null && currentGenre != genre) {

					// Google Analytics イベント計測
					tracker.trackEvent("rankingActivity", "genreButton", genre.getText(), -1);

					// 選択中のボタンの色を戻す
					Button btnPre = genreButtons.get(currentGenre);
					// Restores the previous button to its idle colors. The honour button has its
					// own idle pair, and every other genre uses the default pair.
					switch (currentGenre) {
					case HONOUR:
						btnPre.setBackgroundColor(HONOUR_RANKING_BACKGROUND_COLOR);
						btnPre.setTextColor(HONOURT_RANKING_TEXT_COLOR);
						break;
					default:
						btnPre.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
						btnPre.setTextColor(DEFAULT_RANKING_TEXT_COLOR);
					}

					// 選択されたボタンの色を変更
					Button btnCurrent = genreButtons.get(genre);
					btnCurrent.setBackgroundColor(CURRENT_RANKING_BACKGROUND_COLOR);
					btnCurrent.setTextColor(CURRENT_RANKING_TEXT_COLOR);

					// タイトルを変更
					setRankingTitle(genre);

					// ランキング一覧を表示
					requestRanking(genre);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Called only when the activity handles configuration changes itself. The image dialog is
		// redrawn for the new configuration.
		BooklogUtil.redrawBookImageDialog(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first title and the first request both use Genre.ALL, which matches the ALL button
		// starting in the selected colors.
		setRankingTitle(Genre.ALL);

		setContentView(R.layout.ranking);


		/****************************************
		 * 広告を表示する
		 ***************************************/
		if (BooklogUserManager.getCurrentUserAccount(this) == null || BooklogUserManager.getBookshelfOwner() == null ||
			BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
			// 未ログインもしくはThanks会員以外の場合のみ広告を表示
			AdView adView = (AdView)findViewById(R.id.adView);
			// An ad is loaded only when no account is signed in, no bookshelf owner is set, or the
			// owner's plan id is 0.
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}


		// Google Analytics 初期化
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 10, this);

		// page view
        tracker.trackPageView("/rankingActivity");

		// ランキングActivity設定
		BooklogUtil.setRankingActivity(this);

		// ランキング書籍イメージクリア
		ImageManager.clearRankingBookImage();

		// 名誉ランキング
		Button btnHonour = (Button) findViewById(R.id.button_ranking_honour);
		// Each button gets its listener and its idle colors. The honour button uses the honour
		// pair, and ALL starts in the selected pair.
		setOnClickRankingButton(Genre.HONOUR, btnHonour);
		btnHonour.setBackgroundColor(HONOUR_RANKING_BACKGROUND_COLOR);
		btnHonour.setTextColor(HONOURT_RANKING_TEXT_COLOR);

		// デフォルトランキング
		Button btnAll = (Button) findViewById(R.id.button_ranking_default);
		setOnClickRankingButton(Genre.ALL, btnAll);
		btnAll.setBackgroundColor(CURRENT_RANKING_BACKGROUND_COLOR);
		btnAll.setTextColor(CURRENT_RANKING_TEXT_COLOR);

		// 本ランキング
		Button btnBook = (Button) findViewById(R.id.button_ranking_book);
		setOnClickRankingButton(Genre.BOOK, btnBook);
		btnBook.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnBook.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// 新刊ランキング
		Button btnPBook = (Button) findViewById(R.id.button_ranking_pbook);
		setOnClickRankingButton(Genre.PBOOK, btnPBook);
		btnPBook.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnPBook.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// コミックランキング
		Button btnComic = (Button) findViewById(R.id.button_ranking_comic);
		setOnClickRankingButton(Genre.COMIC, btnComic);
		btnComic.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnComic.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// DVDランキング
		Button btnDVD = (Button) findViewById(R.id.button_ranking_dvd);
		setOnClickRankingButton(Genre.DVD, btnDVD);
		btnDVD.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnDVD.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// ミュージックランキング
		Button btnMusic = (Button) findViewById(R.id.button_ranking_music);
		setOnClickRankingButton(Genre.MUSIC, btnMusic);
		btnMusic.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnMusic.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// ゲームランキング
		Button btnGame = (Button) findViewById(R.id.button_ranking_game);
		setOnClickRankingButton(Genre.GAME, btnGame);
		btnGame.setBackgroundColor(DEFAULT_RANKING_BACKGROUND_COLOR);
		btnGame.setTextColor(DEFAULT_RANKING_TEXT_COLOR);

		// 変数を初期化
		genreButtons = new HashMap<Genre, Button>(8);
		// The click listener looks buttons up here to recolor them. Any genre given a listener
		// must also be added, or genreButtons.get returns null when it is recolored.
		genreButtons.put(Genre.HONOUR, btnHonour);
		genreButtons.put(Genre.ALL, btnAll);
		genreButtons.put(Genre.BOOK, btnBook);
		genreButtons.put(Genre.PBOOK, btnPBook);
		genreButtons.put(Genre.COMIC, btnComic);
		genreButtons.put(Genre.DVD, btnDVD);
		genreButtons.put(Genre.MUSIC, btnMusic);
		genreButtons.put(Genre.GAME, btnGame);

		// ランキング一覧のビューを設定
		ListView rankingList = null;
		TextView emptyTextView = (TextView) findViewById(R.id.ranking_list_empty);
		// The adapter is given the handler and the image-dialog key. handleMessage routes that key
		// to BooklogUtil.showBookImageDialog.
		rankingAdapter = new RankingAdapter(this, R.layout.ranking_item, rankingHandler, HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG);

		// ブックコンテキストメニュー
		registeredBookMenuFull = new String[]{
				getString(R.string.text_see_reviews),
				getString(R.string.text_buy_from_rakuten),
				getString(R.string.text_buy_from_amazon)
		};
		// Menu order must match the index constants in OnResisteredBookClickListener. For example,
		// in the full menu 0 is reviews, 1 is buy via URL and 2 is the other store, while this
		// shorter menu drops the URL entry, so the other store becomes index 1.
		registeredBookMenuAmazon = new String[]{
				getString(R.string.text_see_reviews),
				getString(R.string.text_buy_from_amazon)
		};
		// The unregistered menus put the registration entry at index 0, which shifts every other
		// entry up by one. This matches the constants in OnNoRegistrationBookClickListener.
		noRegistrationBookMenuFull = new String[]{
				getString(R.string.text_book_registration),
				getString(R.string.text_see_reviews),
				getString(R.string.text_buy_from_rakuten),
				getString(R.string.text_buy_from_amazon)
		};
		noRegistrationBookMenuAmazon = new String[]{
				getString(R.string.text_book_registration),
				getString(R.string.text_see_reviews),
				getString(R.string.text_buy_from_amazon)
		};

		// 一覧を初期化設定
		rankingList = (ListView) findViewById(R.id.ranking_list);
		rankingList.setAdapter(rankingAdapter);
		// The empty text is shown whenever the adapter has no rows, for example after page 1
		// clears the list and returns an empty book list.
		rankingList.setEmptyView(emptyTextView);
		rankingList.setOnItemClickListener(new OnRankingBookItemClickListener());

		// Setting the flag here makes the first handler message after creation scroll the genre
		// menu.
		isFirstShow = true;

		// ランキング一覧を表示
		requestRanking(Genre.ALL);
	}

	@Override
	protected void onDestroy() {
		// Undoes what onCreate set up: it clears the cached ranking images and unregisters this
		// activity from BooklogUtil.
		super.onDestroy();

		// 画像を破棄
		ImageManager.clearRankingBookImage();
		// ランキングActivityの設定をクリア
		BooklogUtil.setRankingActivity(null);
	}

	/***************************************************
	 *                    inner classes
	 **************************************************/

	private class RankingRequestThread extends Thread {

		/**
		 * The genre this request is for. It is compared with currentGenre to choose between the
		 * next page and a fresh page 1.
		 */
		private Genre genre = null;

		public RankingRequestThread(Genre genre) {
			this.genre = genre;
		}

		@Override
		public void run() {
			Message message = new Message();
			Bundle data = new Bundle();
			int handleKey = -1;
			// Maps the genre to the handle key the handler switches on. Every genre goes to the
			// same handler branch, but each key stays distinct.
			switch (genre) {
			case BOOK:
				handleKey = HANDLE_KEY_BOOK;
				break;
			case PBOOK:
				handleKey = HANDLE_KEY_PBOOK;
				break;
			case COMIC:
				handleKey = HANDLE_KEY_COMIC;
				break;
			case DVD:
				handleKey = HANDLE_KEY_DVD;
				break;
			case MUSIC:
				handleKey = HANDLE_KEY_MUSIC;
				break;
			case GAME:
				handleKey = HANDLE_KEY_GAME;
				break;
			case HONOUR:
				handleKey = HANDLE_KEY_HONOUR;
				break;
			case ALL:
				handleKey = HANDLE_KEY_DEFAULT;
				break;
			}
			data.putInt("handle_key", handleKey);

			// A request for the same genre moves to the next page, and a request for a new genre
			// starts again at page 1 and clears cached images. For example, the first ALL request
			// finds currentGenre null, so it uses page 1, and four "see more" taps give pages 2 to
			// 5. At page 5 the thread returns without posting anything, but addRankingItem adds no
			// "see more" row on page 5 anyway.
			if (genre != null && genre == currentGenre) {
				// ジャンル２度目以降
				if (currentPage >= MAX_RANKING_PAGE_SIZE) {
					// 最大ページ数に達している場合は取得しない
					return;
				} else {
					// ページ数をインクリメント
					currentPage ++;
				}
			} else {
				// ジャンルが変わった場合、ページ番号を１に初期化
				currentGenre = genre;
				currentPage = 1;
				// ランキング書籍イメージクリア
				ImageManager.clearRankingBookImage();
			}

			// ランキング取得
			try {
				// The handler and activity are passed through to BooklogManager. Both checked
				// exceptions are stored under the same key as a success, and the handler tells
				// them apart by type.
				BookPager bookPager = BooklogManager.requestRanking(genre, currentPage, rankingHandler, RankingActivity.this);
				data.putSerializable("bookpager", bookPager);
			} catch (ConnectException e) {
				data.putSerializable("bookpager", e);
			} catch (BooklogMaintenanceException e) {
				data.putSerializable("bookpager", e);
			}
			message.setData(data);
			// Posting hands the Bundle to the UI thread, where the adapter is changed. The thread
			// itself never touches views.
			rankingHandler.sendMessage(message);
		}
	}

	/**
	 * ランキング一覧の項目クリックリスナー
	 */
	private class OnRankingBookItemClickListener implements AdapterView.OnItemClickListener  {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Picks the menu and its matching listener for the tapped row, then either shows the
			// menu or loads the next page.
			Book book = rankingAdapter.getItem(position);

			DialogInterface.OnClickListener tmpOnClickListener;
			String[] tmpBookMenuStrArray;
			final Book currentBook = book;

			// A signed-out user always gets the registered full menu, so the registration entry is
			// never offered without an account.
			if (BooklogUserManager.getCurrentUserAccount(RankingActivity.this) != null) {
				// ログイン中

				if (currentBook.isHaving()) {
					// 登録済み
					if (currentBook.getUrl() != null && currentBook.getUrl().length() > 0) {
						// 楽天のURL有り
						tmpBookMenuStrArray = registeredBookMenuFull;
						// リスナー設定
						tmpOnClickListener = new OnResisteredBookClickListener(currentBook, OnResisteredBookClickListener.MENU_MODE_FULL);
					} else {
						// 楽天のURL無し
						tmpBookMenuStrArray = registeredBookMenuAmazon;
						// リスナー設定
						tmpOnClickListener = new OnResisteredBookClickListener(currentBook, OnResisteredBookClickListener.MENU_MODE_AMAZON);
					}
				} else {
					// 未登録
					if (currentBook.getUrl() != null && currentBook.getUrl().length() > 0) {
						// 楽天のURL有り
						tmpBookMenuStrArray = noRegistrationBookMenuFull;
						// リスナー設定
						tmpOnClickListener = new OnNoRegistrationBookClickListener(currentBook, OnNoRegistrationBookClickListener.MENU_MODE_FULL);
					} else {
						// 楽天のURL無し
						tmpBookMenuStrArray = noRegistrationBookMenuAmazon;
						// リスナー設定
						tmpOnClickListener = new OnNoRegistrationBookClickListener(currentBook, OnNoRegistrationBookClickListener.MENU_MODE_AMAZON);
					}
				}
			} else {
				// 未ログイン
				tmpBookMenuStrArray = registeredBookMenuFull;
				// リスナー設定
				tmpOnClickListener = new OnResisteredBookClickListener(currentBook, OnResisteredBookClickListener.MENU_MODE_FULL);
			}

			// ダイアログを作成して表示
			switch (book.getBookType()) {
			// A NORMAL row opens a cancelable list dialog titled with the book. A SEE_MORE row
			// requests currentGenre again, which the thread treats as the next page.
			case NORMAL:
				AlertDialog.Builder builder = new AlertDialog.Builder(RankingActivity.this);
				builder.setCancelable(true);
				builder.setTitle(currentBook.getTitle());
				builder.setItems(tmpBookMenuStrArray, tmpOnClickListener);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				break;
			case SEE_MORE:
				// もっと見るの場合は次のランキング一覧を表示する
				requestRanking(currentGenre);
				break;
			}
		}
	}

	/**
	 * リストの書籍クリックリスナー(登録済み書籍)
	 */
	private class OnResisteredBookClickListener implements DialogInterface.OnClickListener {

		/**
		 * The mode chooses which index table onClick uses, because the same `which` position means
		 * different actions in the full and short menus.
		 */
		public static final int MENU_MODE_FULL = 1;
		public static final int MENU_MODE_AMAZON = 2;

		/** 本登録のフル表示メニュー */
		private static final int FULL_MENU_SEE_REVIEWS = 0;
		/**
		 * Indexes of the full registered menu, matching registeredBookMenuFull.
		 */
		private static final int FULL_MENU_BUY_FROM_RAKUTEN = 1;
		private static final int FULL_MENU_BUY_FROM_AMAZON = 2;

		/** 本登録のAmazonのみのメニュー */
		private static final int MENU_SEE_REVIEWS = 0;
		/**
		 * Index of the short registered menu, where the store entry moves to 1 because the URL
		 * entry is absent.
		 */
		private static final int MENU_BUY_FROM_AMAZON = 1;

		/** 本 */
		private Book book = null;
		/** メニューの状態 */
		private int menuMode = -1;

		public OnResisteredBookClickListener(Book book, int menuMode) {

			this.book = book;
			this.menuMode = menuMode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// An unknown mode or an out-of-range `which` does nothing.
			switch (menuMode) {
			case MENU_MODE_FULL:
				onClickFull(which);
				break;
			case MENU_MODE_AMAZON:
				onClickAmazon(which);
				break;
			}
		}

		private void onClickFull(int which) {
			switch (which) {
			// 感想をみる
			case FULL_MENU_SEE_REVIEWS:
				startBookReviewActivity(book);
				break;
			// 楽天から購入
			case FULL_MENU_BUY_FROM_RAKUTEN:
				BooklogUtil.startRakuten(book, RankingActivity.this);
				break;
			// Amazonから購入
			case FULL_MENU_BUY_FROM_AMAZON:
				BooklogUtil.startAmazon(book, RankingActivity.this);
				break;
			}
		}

		private void onClickAmazon(int which) {
			switch (which) {
			// 感想をみる
			case MENU_SEE_REVIEWS:
				startBookReviewActivity(book);
				break;
			// Amazonから購入
			case MENU_BUY_FROM_AMAZON:
				BooklogUtil.startAmazon(book, RankingActivity.this);
				break;
			}
		}
	}

	/**
	 * リストの書籍クリックリスナー(未登録書籍)
	 */
	private class OnNoRegistrationBookClickListener implements DialogInterface.OnClickListener {

		public static final int MENU_MODE_FULL = 1;
		public static final int MENU_MODE_AMAZON = 2;

		/** 本登録のフル表示メニュー */
		private static final int FULL_MENU_BOOKSHELF_REGISTRATION = 0;
		/**
		 * Indexes of the full unregistered menu, offset by the registration entry at 0.
		 */
		private static final int FULL_MENU_SEE_REVIEWS = 1;
		private static final int FULL_MENU_BUY_FROM_RAKUTEN = 2;
		private static final int FULL_MENU_BUY_FROM_AMAZON = 3;

		/** 本登録のAmazonのみのメニュー */
		private static final int MENU_BOOKSHELF_REGISTRATION = 0;
		/**
		 * Indexes of the short unregistered menu. It has the same registration entry at 0 but no
		 * URL entry.
		 */
		private static final int MENU_SEE_REVIEWS = 1;
		private static final int MENU_BUY_FROM_AMAZON = 2;


		/** 本 */
		private Book book = null;
		/** メニューの状態 */
		private int menuMode = -1;

		public OnNoRegistrationBookClickListener(Book book, int menuMode) {

			this.book = book;
			this.menuMode = menuMode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (menuMode) {
			case MENU_MODE_FULL:
				onClickFull(which);
				break;
			case MENU_MODE_AMAZON:
				onClickAmazon(which);
				break;
			}
		}

		private void onClickFull(int which) {
			switch (which) {
			// 本登録
			case FULL_MENU_BOOKSHELF_REGISTRATION:
				// Registration opens the status picker titled "[<registration label>] - <book
				// title>", passing the isPrivate flag. The chosen status is handled by
				// OnBookStatusClickListener.
				BooklogUtil.showStatusDialog(book, "[" + getString(R.string.text_book_registration_2) + "] - " + book.getTitle() , isPrivate, new OnBookStatusClickListener(book), null, RankingActivity.this);
				break;
			// 感想をみる
			case FULL_MENU_SEE_REVIEWS:
				startBookReviewActivity(book);
				break;
			// 楽天から購入
			case FULL_MENU_BUY_FROM_RAKUTEN:
				BooklogUtil.startRakuten(book, RankingActivity.this);
				break;
			// Amazonから購入
			case FULL_MENU_BUY_FROM_AMAZON:
				BooklogUtil.startAmazon(book, RankingActivity.this);
				break;
			}
		}

		private void onClickAmazon(int which) {
			switch (which) {
			// 本登録
			case MENU_BOOKSHELF_REGISTRATION:
				BooklogUtil.showStatusDialog(book, "[" + getString(R.string.text_book_registration_2) + "] - " + book.getTitle() , isPrivate, new OnBookStatusClickListener(book), null, RankingActivity.this);
				break;
			// 感想をみる
			case MENU_SEE_REVIEWS:
				startBookReviewActivity(book);
				break;
			// Amazonから購入
			case MENU_BUY_FROM_AMAZON:
				BooklogUtil.startAmazon(book, RankingActivity.this);
				break;
			}
		}
	}

	/**
	 * 本ステータス選択ダイアログのリスナー
	 */
	private class OnBookStatusClickListener implements DialogInterface.OnClickListener {

		/**
		 * 書籍情報
		 */
		private Book book = null;

		/**
		 * コンストラクタ
		 * @param book 書籍
		 */
		public OnBookStatusClickListener(Book book) {
			// Keeps the book to post once a status is chosen.
			this.book = book;
		}

		/**
		 * @param dialog ダイアログ
		 * @param which 選択された項目
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// ダイアログを破棄する
			dialog.dismiss();

			// The picked position is turned into a ReadingStatus by
			// ReadingStatus.getReadingStatus.
			ReadingStatus readingStatus = ReadingStatus.getReadingStatus(which);

			// 書籍登録時の公開設定
			secret = "";
			// Position 5 is the private registration choice and sets secret to "1". An owner with
			// no plan, or no owner at all, is sent to a browser page, and nothing is posted.
			if (which == 5) {
				secret = "1";
				// 非公開登録はプラン未加入の場合、案内ページをブラウザで開く
				if (BooklogUserManager.getBookshelfOwner() == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
					BooklogUtil.startBrowser("http://booklog.example/premium", RankingActivity.this);
					return;
				}
			}
			// 選択された書籍ステータスで書籍登録処理
			BooklogUtil.showProgressDialog(R.string.message_please_wait, RankingActivity.this);
			// Google Analytics
			tracker.trackEvent("rankingActivity", "button", "addBook", -1);
            // The thread posts the book and sends its result back as HANDLE_KEY_POST_BOOK. That
            // closes the progress dialog opened above and updates the row.
            new PostBookRequestThread(book, readingStatus, secret, rankingHandler, HANDLE_KEY_POST_BOOK, RankingActivity.this).start();
		}
	}

	/**
	 * 感想をみるへ遷移する
	 * @param book 本
	 */
	private void startBookReviewActivity(Book book) {
		// Google Analytics
		tracker.trackEvent("rankingActivity", "button", "review", -1);

		// FLAG_ACTIVITY_CLEAR_TOP brings an existing BookReviewActivity in the task to the front,
		// clearing whatever sits above it, rather than stacking another one.
		Intent intent = new Intent(this, BookReviewActivity.class);

		intent.putExtra("book", book);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * ランキング一覧に変更があったことを画面に通知する
	 */
	private void refreshRankingList() {

		// Skips the redraw if no adapter has been set up yet. invalidateViews makes visible rows
		// rebind, so owned flags changed in place by setHaving appear.
		if (rankingAdapter != null) {
			rankingAdapter.notifyDataSetChanged();
			ListView rankingList = (ListView) findViewById(R.id.ranking_list);
			rankingList.invalidateViews();
		}
	}

	/**
	 * ランキング一覧の「登録済み」変更
	 * @param asin ASIN
	 * @param isHaving 登録されているか
	 * @return 変更成功した場合はtrue,変更対象無しの場合はfalseを返却する
	 */
	public boolean setHaving(String asin, boolean isHaving) {

		// Does a linear scan and updates only the first row whose ASIN matches, changing the Book
		// object in place without redrawing. It returns false when no row matches, for example
		// after the list switched genre.
		int bookCount = rankingAdapter.getCount();
		for (int i = 0; i < bookCount; i++) {
			Book book = rankingAdapter.getItem(i);
			if (asin.equals(book.getAsin())) {
				book.setHaving(isHaving);
				return true;
			}
		}
		return false;
	}

	/**
	 * ランキング一覧に書籍を追加
	 * @param bookPager 書籍のページャー
	 */
	private void addRankingItem(BookPager bookPager) {

		// Page 1 replaces the whole list. Later pages first drop the trailing "see more" row so
		// new books follow the previous ones directly.
		if (currentPage == 1) {
			// １ページ目はリストを全てクリア
			rankingAdapter.clear();
		} else {
			// もっと見るを削除
			Book lastBook = rankingAdapter.getItem(rankingAdapter.getCount() - 1);
			if (lastBook.getBookType() == BookType.SEE_MORE) {
				rankingAdapter.remove(lastBook);
			}
		}
		// 書籍リストを取得する
		List<Book> bookList = bookPager.getBookList();
		// A null or empty page adds nothing, not even a "see more" row, so paging stops there.
		if (bookList != null && bookList.size() > 0) {

			// 書籍をアダプタに追加(1ページにつき最大20件)
			int bookCount = bookList.size();
			for (int i = 0; i < bookCount; i++) {
				// At most 20 books are taken per page. For example, a list of 25 adds indexes 0 to
				// 19.
				if (i == 20) {
					break;
				}
				rankingAdapter.add(bookList.get(i));
			}

			// もっと見る
			if (currentPage < MAX_RANKING_PAGE_SIZE) {
				rankingAdapter.add(new Book(BookType.SEE_MORE));
			}
		}
	}
}
