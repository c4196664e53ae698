/*
 * Shows a paged list of new releases for one of six genres, switched with a row of buttons, and
 * lets the user open reviews, open store pages or add a listed item to their shelf. requestRelease
 * shows a progress dialog and starts a ReleaseRequestThread. That thread picks the page from the
 * shared currentGenre and currentPage fields, fetches it and posts the result to releaseHandler,
 * which appends the items through addReleaseItem and closes the dialog. Tapping a row opens a menu
 * dialog whose items and listener depend on login state, shelf status and whether the item has a
 * URL; a trailing see-more row instead requests the next page of the same genre. Registration goes
 * through a status dialog and then a PostBookRequestThread, whose result returns to the same
 * handler under its own key, where the shared secret field decides the item's public flag.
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
import jp.co.alvelor.booklog.api.ReadingStatus;
import jp.co.alvelor.booklog.api.ReleaseGenre;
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
import jp.co.alvelor.booklog.app.widget.ReleaseAdapter;
import jp.co.alvelor.booklog.app.worker.PostBookRequestThread;

/**
 * 新刊情報画面Activity
 */
public class ReleaseActivity extends Activity {

    /**
     * 新着リスト最大ページ数定数
     */
    private static final int MAX_RELEASE_PAGE_SIZE = 5;

    /**
     * Message keys, read from the handle_key int in each message's Bundle; keys 1 to 6 each carry
     * one fetched page for a genre. All keys here and the refresh key share one switch, so two
     * equal values would not compile.
     */
    private static final int HANDLE_KEY_BOOK = 1;

    private static final int HANDLE_KEY_COMIC = 2;

    private static final int HANDLE_KEY_MAGAZINE = 3;

    private static final int HANDLE_KEY_MUSIC = 4;

    private static final int HANDLE_KEY_DVD = 5;

    private static final int HANDLE_KEY_GAME = 6;

    /**
     * Passed to ReleaseAdapter in onCreate; messages with this key go straight to
     * BooklogUtil.showBookImageDialog.
     */
    private static final int HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG = 7;

    /**
     * A message with this key is handled by taking the Book out of its Archives result and opening
     * the review screen.
     */
    private static final int HANDLE_KEY_BOOK_REVIEWS = 8;

    /**
     * Passed to PostBookRequestThread so that the shelf registration result comes back to
     * releaseHandler under this key.
     */
    private static final int HANDLE_KEY_POST_BOOK = 9;

    /**
     * 選択状態のボタン色
     */
    private static final int CURRENT_RELEASE_BACKGROUND_COLOR = Color.BLACK;
    /**
     * Text color paired with the black background on the selected genre button; the click listener
     * swaps these pairs between the old and the new button.
     */
    private static final int CURRENT_RELEASE_TEXT_COLOR = Color.WHITE;

    /**
     * ノーマルのボタン色
     */
    private static final int DEFAULT_RELEASE_BACKGROUND_COLOR = Color.rgb(205, 205, 205);
    /**
     * Text color of unselected genre buttons, set in onCreate on every button except BOOK.
     */
    private static final int DEFAULT_RELEASE_TEXT_COLOR = Color.rgb(85, 85, 85);
    
    //Analytics
    GoogleAnalyticsTracker tracker;

    /**
     * ボタンを群
     */
    private Map<ReleaseGenre, Button> genreButtons = null;

    /**
     * 現在選択しているプレビューのジャンル
     */
    private ReleaseGenre currentGenre = null;

    /**
     * 現在表示のページ番号
     */
    private int currentPage = -1;

    /**
     * 新刊情報のアダプター
     */
    private ReleaseAdapter releaseAdapter = null;

    /**
     * ジャンルとタイトルマップ
     */
    private Map<ReleaseGenre, String> releaseGenreTextMap = null;

    /**
     * 最初の表示か？のフラグ
     */
    private boolean isFirstShow = true;

    /**
     * 非公開フラグ
     */
    private String secret = null;
    /**
     * Passed as the private-option flag to the status dialog in both registration menu paths.
     */
    private boolean isPrivate = false;

    /**
     * 本棚登録済みの場合の書籍ダイアログメニュー
     */
    private String[] registeredBookMenuFull = null;

    /**
     * 本棚登録済みの場合の書籍ダイアログメニュー(楽天へのリンクが無い場合)
     */
    private String[] registeredBookMenuAmazon = null;

    /**
     * 本棚登録無しの場合の書籍ダイアログメニュー
     */
    private String[] noRegistrationBookMenuFull = null;

    /**
     * 本棚登録無しの場合の書籍ダイアログメニュー(楽天へのリンクが無い場合)
     */
    private String[] noRegistrationBookMenuAmazon = null;

    /**
     * 登録結果メッセージハンドラー
     */
    private Handler releaseHandler = new Handler() {

        // Runs on the main thread, which created this handler, so every list change happens there;
        // the worker threads only build a Bundle and send it.
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            // A message without handle_key reads as 0, which matches no case and falls through to
            // default.
            int handleKey = data.getInt("handle_key");
            switch (handleKey) {

                case HANDLE_KEY_BOOK:
                case HANDLE_KEY_COMIC:
                case HANDLE_KEY_MAGAZINE:
                case HANDLE_KEY_MUSIC:
                case HANDLE_KEY_DVD:
                case HANDLE_KEY_GAME:

                    // The request thread stores either a BookPager or the caught exception under
                    // bookpager, so the type check separates a page from an error.
                    if (data.containsKey("bookpager")) {

                        Object bookPagerObj = data.get("bookpager");

                        if (bookPagerObj instanceof BookPager) {

                            addReleaseItem((BookPager) bookPagerObj);

                        } else {

                            // Error objects are handed to the shared error check, and no items are
                            // added to the list.
                            BooklogUtil.checkErrorResponseObject(bookPagerObj, ReleaseActivity.this);
                        }
                    }
                    break;
                case HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG:
                    BooklogUtil.showBookImageDialog(msg, ReleaseActivity.this);
                    break;
                case HANDLE_KEY_BOOK_REVIEWS:
                    if (data.containsKey("archives")) {

                        Object archivesObj = data.get("archives");

                        if (archivesObj instanceof Archives) {

                            // Only the Book inside the Archives result is forwarded to the review
                            // screen.
                            Book book = ((Archives) archivesObj).getBook();

                            Intent intent = new Intent(ReleaseActivity.this, BookReviewActivity.class);
                            intent.putExtra("book", book);
                            // FLAG_ACTIVITY_CLEAR_TOP closes any screens stacked above an existing
                            // review screen in the task rather than adding another copy above
                            // them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                    break;
                // 本棚登録処理
                case HANDLE_KEY_POST_BOOK:

                    // PostBookRequestThread puts either a BooklogResult or an error object under
                    // post_book_result, and the Book it registered under book.
                    Serializable responseObj = data.getSerializable("post_book_result");
                    Book targetBook = (Book) data.getSerializable("book");

                    // 本棚登録APIの結果が返ってきた場合
                    if (responseObj instanceof BooklogResult) {

                        BooklogResult postBookResult = (BooklogResult) responseObj;

                        // Code 0 is success, 204 means the item is already on the shelf, and any
                        // other code is a failure; each branch updates the having flag of the
                        // matching list row through setHaving.
                        if ("0".equals(postBookResult.getCode())) {

                            // 新刊リストを更新
                            if (targetBook != null) {

                                // setHaving changes only the Book held by the adapter and does not
                                // notify the adapter itself.
                                setHaving(targetBook.getAsin(), true);

                                // A fresh registration starts with status 0 and rank 0 on this
                                // Book before it is written to the shelf database.
                                targetBook.setStatus(0);
                                targetBook.setRank(0);

                                // 非公開設定を反映
                                if (secret.equals("1")) {
                                    // secret was last set by OnBookStatusClickListener to 1 for
                                    // the private menu item and to empty otherwise, so only 1
                                    // gives public 0.
                                    targetBook.setPublic(0);
                                } else {
                                    targetBook.setPublic(1);
                                }

                                // 新刊リストから本棚へ登録後、本棚DBへの登録
                                BooklogUtil.insertBookToBookshelf(targetBook, 0);
                            }

                            // Shown only on code 0; the 204 and failure branches use a toast
                            // instead.
                            BooklogUtil.notify(getString(R.string.message_registration_successful),
                                    ReleaseActivity.this);

                        } else if ("204".equals(postBookResult.getCode())) {

                            setHaving(targetBook.getAsin(), true);

                            // すでに本棚に登録ずみメッセージ
                            BooklogUtil.showToast(R.string.error_message_already_registered,
                                    ReleaseActivity.this);

                        } else {

                            // On failure the row is marked as not on the shelf, so for a signed-in
                            // user its tap menu offers registration again.
                            setHaving(targetBook.getAsin(), false);

                            // 書籍の登録に失敗しました
                            BooklogUtil.showToast(R.string.error_message_registration_failed,
                                    ReleaseActivity.this);
                        }

                    } else {

                        // Any response that is not a BooklogResult skips the list update and goes
                        // to the shared error check.
                        BooklogUtil.checkErrorResponseObject(responseObj, ReleaseActivity.this);
                    }
                    break;
                // The redraw key carries no data. It only redraws the list from the adapter's
                // current contents.
                case BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY:
                    refreshReleaseList();
                    break;
                default:
                    break;
            }

            // 初回表示の処理
            if (isFirstShow) {
                // The first message of any key clears the flag; it is set back to true only in
                // onCreate.
                isFirstShow = false;
            }

            // This runs for every message, including the redraw key and unknown keys.
            BooklogUtil.closeProgressDialog(ReleaseActivity.this);
        }
    };

    /**
     * 書籍情報の取得リクエスト
     * 
     * @param genre
     */
    private void requestRelease(ReleaseGenre genre) {

        // プログレスダイアログ表示
        BooklogUtil.showProgressDialog(R.string.message_please_wait, this);

        // 新着リクエスト
        new ReleaseRequestThread(genre).start();
    }

    /**
     * タイトルの文字列を生成する
     * 
     * @param genre
     * @return
     */
    private String createReleaseTitle(ReleaseGenre genre) {

        // The genre labels are loaded once on first use and kept for the life of the activity.
        if (this.releaseGenreTextMap == null) {

            this.releaseGenreTextMap = new HashMap<ReleaseGenre, String>(6);

            this.releaseGenreTextMap.put(ReleaseGenre.BOOK, getText(R.string.text_release_book)
                    .toString());
            this.releaseGenreTextMap.put(ReleaseGenre.COMIC, getText(R.string.text_release_comic)
                    .toString());
            this.releaseGenreTextMap.put(ReleaseGenre.MAGAZINE, getText(
                    R.string.text_release_magazine).toString());
            this.releaseGenreTextMap.put(ReleaseGenre.DVD, getText(R.string.text_release_dvd)
                    .toString());
            this.releaseGenreTextMap.put(ReleaseGenre.MUSIC, getText(R.string.text_release_music)
                    .toString());
            this.releaseGenreTextMap.put(ReleaseGenre.GAME, getText(R.string.text_release_game)
                    .toString());
        }

        // Builds the release heading, a space, then the genre label in square brackets.
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append(getText(R.string.top_pref_title_release));
        strBuilder.append(" [");
        strBuilder.append(this.releaseGenreTextMap.get(genre));
        strBuilder.append("]");

        return strBuilder.toString();
    }

    /**
     * 画面のタイトルを設定
     * 
     * @param genre
     */
    private void setReleaseTitle(ReleaseGenre genre) {

        // Called in onCreate before setContentView and on each genre switch, so the title changes
        // as soon as a button is pressed, before the new page arrives.
        setTitle(createReleaseTitle(genre));
    }

    /**
     * 新刊一覧ジャンル選択リスナー
     * 
     * @param button
     */
    private void setOnClickReleaseButton(final ReleaseGenre genre, Button button) {

        // Each button captures its own genre. Clicks on the already selected genre, and any click
        // while currentGenre is still null before the first request thread has set it, do nothing.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //別のタブを押した場合
                if (currentGenre != null && currentGenre != genre) {
                	
                    //Google Analytics
                    tracker.trackEvent("releaseActivity","genreButton", genre.getText(), -1);

                    // 選択済みのボタンを通常状態に戻す
                    Button btnPre = genreButtons.get(currentGenre);
                    // Only the previously selected button and the new one change color, so one
                    // button at a time carries the selected colors.
                    btnPre.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
                    btnPre.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

                    // 新規押下ボタンを選択状態に
                    Button btnCurrent = genreButtons.get(genre);
                    btnCurrent.setBackgroundColor(CURRENT_RELEASE_BACKGROUND_COLOR);
                    btnCurrent.setTextColor(CURRENT_RELEASE_TEXT_COLOR);

                    // 新刊ジャンルを更新して取得開始
                    setReleaseTitle(genre);
                    // Because the genre differs from currentGenre, the request thread resets to
                    // page 1 and clears the cached images before fetching.
                    requestRelease(genre);

                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Redraws an open cover-image dialog after a configuration change that this activity
        // handles itself.
        BooklogUtil.redrawBookImageDialog(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // レイアウトを設定
        setReleaseTitle(ReleaseGenre.BOOK);
        setContentView(R.layout.release);

        // AdMob
        if(BooklogUserManager.getCurrentUserAccount(this) == null || BooklogUserManager.getBookshelfOwner() == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0){
	        // Ads load when there is no signed-in account, no shelf owner, or an owner with plan
	        // id 0; the checks short-circuit, so getPlanId is called only on a non-null owner.
	        AdView adView = (AdView)findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest();
	        adView.loadAd(adRequest);
        }

        //google analytics セッション開始
        tracker = GoogleAnalyticsTracker.getInstance();
        // The session started here is used by the trackEvent calls in the genre, review and
        // add-book listeners, which all run after onCreate.
        tracker.startNewSession("UA-00000000-0", 10, this);
        tracker.trackPageView("/releaseActivity");

        // 新着リストをセット
        BooklogUtil.setReleaseActivity(this);
        // Cached ranking images are dropped before the first page loads, as the request thread
        // also does on each genre change.
        ImageManager.clearRankingBookImage();

        // BOOK starts selected, matching the title set above and the first request at the end of
        // onCreate; the other five buttons start in the normal colors.
        Button btnBook = (Button) findViewById(R.id.button_release_book);
        setOnClickReleaseButton(ReleaseGenre.BOOK, btnBook);
        btnBook.setBackgroundColor(CURRENT_RELEASE_BACKGROUND_COLOR);
        btnBook.setTextColor(CURRENT_RELEASE_TEXT_COLOR);

        Button btnComic = (Button) findViewById(R.id.button_release_comic);
        setOnClickReleaseButton(ReleaseGenre.COMIC, btnComic);
        btnComic.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
        btnComic.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

        Button btnMagazine = (Button) findViewById(R.id.button_release_magazine);
        setOnClickReleaseButton(ReleaseGenre.MAGAZINE, btnMagazine);
        btnMagazine.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
        btnMagazine.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

        Button btnDVD = (Button) findViewById(R.id.button_release_dvd);
        setOnClickReleaseButton(ReleaseGenre.DVD, btnDVD);
        btnDVD.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
        btnDVD.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

        Button btnMusic = (Button) findViewById(R.id.button_release_music);
        setOnClickReleaseButton(ReleaseGenre.MUSIC, btnMusic);
        btnMusic.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
        btnMusic.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

        Button btnGame = (Button) findViewById(R.id.button_release_game);
        setOnClickReleaseButton(ReleaseGenre.GAME, btnGame);
        btnGame.setBackgroundColor(DEFAULT_RELEASE_BACKGROUND_COLOR);
        btnGame.setTextColor(DEFAULT_RELEASE_TEXT_COLOR);

        // ジャンル用ボタン群
        this.genreButtons = new HashMap<ReleaseGenre, Button>(6);
        // The map lets the click listener find the previously selected button from currentGenre.
        this.genreButtons.put(ReleaseGenre.BOOK, btnBook);
        this.genreButtons.put(ReleaseGenre.COMIC, btnComic);
        this.genreButtons.put(ReleaseGenre.MAGAZINE, btnMagazine);
        this.genreButtons.put(ReleaseGenre.DVD, btnDVD);
        this.genreButtons.put(ReleaseGenre.MUSIC, btnMusic);
        this.genreButtons.put(ReleaseGenre.GAME, btnGame);

        // 0件用のテキストビュー
        TextView emptyTextView = (TextView) findViewById(R.id.release_list_empty);

        // ListViewのセットアップ
        this.releaseAdapter = new ReleaseAdapter(this, R.layout.release_item, releaseHandler,
                HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG);

        // 本棚登録済みの場合の書籍ダイアログメニュー
        registeredBookMenuFull = new String[] { getString(R.string.text_see_reviews),
                getString(R.string.text_buy_from_rakuten), getString(R.string.text_buy_from_amazon) };

        // 本棚登録済みの場合の書籍ダイアログメニュー(楽天へのリンクが無い場合)
        registeredBookMenuAmazon = new String[] { getString(R.string.text_see_reviews),
                getString(R.string.text_buy_from_amazon) };

        // 本棚登録無しの場合の書籍ダイアログメニュー
        noRegistrationBookMenuFull = new String[] { getString(R.string.text_book_registration),
                getString(R.string.text_see_reviews), getString(R.string.text_buy_from_rakuten),
                getString(R.string.text_buy_from_amazon) };

        // 本棚登録無しの場合の書籍ダイアログメニュー(楽天へのリンクが無い場合)
        noRegistrationBookMenuAmazon = new String[] { getString(R.string.text_book_registration),
                getString(R.string.text_see_reviews), getString(R.string.text_buy_from_amazon) };

        // The four menu arrays above are read by position. Their order must match the item
        // constants in OnNoRegistrationBookClickListener and OnResisteredBookClickListener,
        // because the dialog passes only the tapped index.
        ListView releaseListView = (ListView) findViewById(R.id.release_list);
        releaseListView.setAdapter(this.releaseAdapter);
        // The empty view shows whenever the adapter has no rows, for example when the first page
        // returns no books.
        releaseListView.setEmptyView(emptyTextView);
        releaseListView.setOnItemClickListener(new OnReleaseBookItemClickListener());

        this.isFirstShow = true;

        // 最初に書籍の新刊情報を表示
        requestRelease(ReleaseGenre.BOOK);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Drops cached images and clears the activity reference held by BooklogUtil so it no
        // longer points at a destroyed screen.
        ImageManager.clearRankingBookImage();
        BooklogUtil.setReleaseActivity(null);
    }

    /**
     * 書評画面にインテントを生成する
     * 
     * @param book
     *            対象書籍
     */
    private void startBookReviewActivity(Book book) {
    	
        //Google Analytics
        tracker.trackEvent("releaseActivity","button", "review", -1);

        // Builds the same intent as the review case in the handler; only this path logs an
        // analytics event.
        Intent intent = new Intent(ReleaseActivity.this, BookReviewActivity.class);
        intent.putExtra("book", book);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 新刊リスト画面を更新する
     */
    private void refreshReleaseList() {

        if (this.releaseAdapter != null) {

            // notifyDataSetChanged tells the list the data changed, and invalidateViews forces
            // each visible row to be rebuilt, so in-place edits to Book objects, such as those
            // from setHaving, become visible.
            this.releaseAdapter.notifyDataSetChanged();

            ListView releaseListView = (ListView) findViewById(R.id.release_list);
            releaseListView.invalidateViews();
        }
    }

    /**
     * 新着一覧リストの本棚登録状況を更新する
     * 
     * @param asin
     *            更新対象ASIN
     * @param isHaving
     *            本棚の登録有無
     * @return 指定ASINの書籍が新着一覧に存在する場合<b>true</b>を返す。
     */
    public boolean setHaving(String asin, boolean isHaving) {

        // Scans the adapter rows in order and updates only the first Book whose ASIN equals asin,
        // which must not be null because equals is called on it. Returns whether any row matched.
        boolean isUpdate = false;

        int bookCount = this.releaseAdapter.getCount();
        for (int i = 0; i < bookCount; i++) {

            Book book = this.releaseAdapter.getItem(i);

            if (asin.equals(book.getAsin())) {

                book.setHaving(isHaving);
                isUpdate = true;
                // Stopping at the first match leaves a duplicate ASIN further down the list with
                // its old flag.
                break;
            }
        }

        return isUpdate;
    }

    /**
     * 新刊リストアイテムを追加する
     * 
     * @param bookPager
     */
    private void addReleaseItem(BookPager bookPager) {

        // 先頭ページの場合
        if (this.currentPage == 1) {

            // currentPage was set by the request thread before it sent this page, so page 1, for
            // example after a genre switch, replaces the whole list.
            this.releaseAdapter.clear();

        } else {
            // 「もっと見る」を取り除く
            final Book lastBook = this.releaseAdapter.getItem(this.releaseAdapter.getCount() - 1);
            // On later pages the last row is the see-more placeholder added with the previous
            // page; removing it lets the new items follow the old ones directly, with a new
            // placeholder at the end.
            if (lastBook.getBookType() == BookType.SEE_MORE) {

                this.releaseAdapter.remove(lastBook);
            }
        }

        // 書籍追加処理
        List<Book> bookList = bookPager.getBookList();
        // A null or empty list adds nothing, not even a see-more row, so loading stops there; on
        // page 1 the list stays empty and the empty view shows.
        if (bookList != null && bookList.size() > 0) {

            int bookCount = bookList.size();
            for (int i = 0; i < bookCount; i++) {

                // 20件設定した時点で終了
                if (i == 20) {
                    // At most 20 items are taken from one page; with the 5-page cap that gives up
                    // to 100 items in the list.
                    break;
                }

                this.releaseAdapter.add(bookList.get(i));
            }

            // もっと見るを追加(MAX_RELEASE_PAGE_SIZE未満の場合のみ)
            if (this.currentPage < MAX_RELEASE_PAGE_SIZE) {
                // The placeholder is added on pages 1 to 4 only; after page 5 the list ends
                // without it, so the list offers no further request.
                this.releaseAdapter.add(new Book(BookType.SEE_MORE));
            }

        } // 新刊リスト表示処理なし
    }

    /**
     * 表紙画像ダイアログの書籍登録用リスナー
     */
    private class OnBookStatusClickListener implements DialogInterface.OnClickListener {

        /**
         * The Book to register, fixed when the status dialog is built.
         */
        private Book book = null;

        public OnBookStatusClickListener(Book book) {

            this.book = book;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // ダイアログを閉じるようにします。
            dialog.dismiss();

            // The tapped index of the status dialog is turned into a reading status for the post
            // request.
            ReadingStatus readingStatus = ReadingStatus.getReadingStatus(which);

            // secret is shared with releaseHandler, which reads it when the registration result
            // arrives to set the item's public flag.
            secret = "";

            // Index 5 of the status dialog is the private option; it requires a shelf owner with a
            // non-zero plan id.
            if (which == 5) {
                //非公開の場合
                secret = "1";

                if(BooklogUserManager.getBookshelfOwner() == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0){
                    //プランIDが0の場合はプレミアムプランの案内ページを開き、処理を中止する。
                    BooklogUtil.startBrowser("http://shelf.example/premium", ReleaseActivity.this);
                    // Returning here posts nothing, so no progress dialog is shown and no result
                    // message follows.
                    return;
                }

            }

            // This progress dialog is closed by releaseHandler when the HANDLE_KEY_POST_BOOK
            // message arrives.
            BooklogUtil.showProgressDialog(R.string.message_please_wait, ReleaseActivity.this);
        	//Google Analytics
            tracker.trackEvent("releaseActivity","button", "addBook", -1);

            // 書籍登録APIリクエスト
            new PostBookRequestThread(book, readingStatus, secret, releaseHandler,
                    HANDLE_KEY_POST_BOOK, ReleaseActivity.this).start();
        }
    }

    /**
     * 未登録書籍の本棚登録用ダイアログボタン押下リスナー
     */
    private class OnNoRegistrationBookClickListener implements
            android.content.DialogInterface.OnClickListener {

        /**
         * フルメニュー
         */
        public static final int MENU_MODE_FULL = 1;

        /**
         * 楽天へのリンクが無いメニュー
         */
        public static final int MENU_MODE_AMAZON = 2;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_BOOKSHELF_REGISTRATION = 0;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_SEE_REVIEWS = 1;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_BUY_FROM_RAKUTEN = 2;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_BUY_FROM_AMAZON = 3;
        /**
         * 楽天へのリンクが無いメニュー用アイテムID
         */
        private static final int MENU_BOOKSHELF_REGISTRATION = 0;

        /**
         * 楽天へのリンクが無いメニュー用アイテムID
         */
        private static final int MENU_SEE_REVIEWS = 1;

        /**
         * 楽天へのリンクが無いメニュー用アイテムID
         */
        private static final int MENU_BUY_FROM_AMAZON = 2;

        /**
         * 対象書籍
         */
        private Book book = null;

        /**
         * 書籍ダイアログメニュー選択
         */
        private int menuMode = -1;

        /**
         * コンストラクタ
         * 
         * @param book
         * @param menuMode
         */
        public OnNoRegistrationBookClickListener(Book book, int menuMode) {

            // menuMode must be MENU_MODE_FULL or MENU_MODE_AMAZON; any other value turns every tap
            // into a no-op in onClick.
            this.book = book;
            this.menuMode = menuMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Full mode matches noRegistrationBookMenuFull, with four items, and the other mode
            // matches noRegistrationBookMenuAmazon, with three, so index 2 opens a different store
            // link in each mode.
            switch (menuMode) {
                case MENU_MODE_FULL:
                    onClickFull(which);
                    break;
                case MENU_MODE_AMAZON:
                    onClickAmazon(which);
                    break;
                default:
                    break;
            }
        }

        /**
         * フルメニュー用
         * 
         * @param which
         */
        private void onClickFull(int which) {

            switch (which) {
                case FULL_MENU_BOOKSHELF_REGISTRATION:
                    // Registration opens the status dialog titled with the registration label in
                    // brackets, a dash and the book title; the choice made there goes to
                    // OnBookStatusClickListener.
                    BooklogUtil.showStatusDialog(this.book, "["
                            + getString(R.string.text_book_registration_2) + "]" + " - "
                            + book.getTitle(), isPrivate, new OnBookStatusClickListener(
                            this.book), null, ReleaseActivity.this);
                    break;
                case FULL_MENU_SEE_REVIEWS:
                    startBookReviewActivity(book);
                    break;
                case FULL_MENU_BUY_FROM_RAKUTEN:
                    BooklogUtil.startRakuten(book, ReleaseActivity.this);
                    break;
                case FULL_MENU_BUY_FROM_AMAZON:
                    BooklogUtil.startAmazon(book, ReleaseActivity.this);
                    break;
                default:
                    break;
            }
        }

        /**
         * 楽天へのリンクが無いメニュー用
         * 
         * @param which
         */
        private void onClickAmazon(int which) {

            switch (which) {
                case MENU_BOOKSHELF_REGISTRATION:
                    // Same registration dialog as the full menu; only the indices of the items
                    // differ.
                    BooklogUtil.showStatusDialog(this.book, "["
                            + getString(R.string.text_book_registration_2) + "]" + " - "
                            + book.getTitle(), isPrivate, new OnBookStatusClickListener(
                            this.book), null, ReleaseActivity.this);
                    break;
                case MENU_SEE_REVIEWS:
                    startBookReviewActivity(book);
                    break;
                case MENU_BUY_FROM_AMAZON:
                    BooklogUtil.startAmazon(book, ReleaseActivity.this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 本棚登録済み書籍の詳細メニュー押下リスナー
     */
    private class OnResisteredBookClickListener implements
            android.content.DialogInterface.OnClickListener {

        /**
         * フルメニュー
         */
        public static final int MENU_MODE_FULL = 1;

        /**
         * 楽天へのリンクが無いメニュー
         */
        public static final int MENU_MODE_AMAZON = 2;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_SEE_REVIEWS = 0;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_BUY_FROM_RAKUTEN = 1;

        /**
         * フルメニュー用アイテムID
         */
        private static final int FULL_MENU_BUY_FROM_AMAZON = 2;

        /**
         * 本棚登録済み書籍用メニュー用アイテムID
         */
        private static final int MENU_SEE_REVIEWS = 0;

        /**
         * 本棚登録済み書籍用メニュー用アイテムID
         */
        private static final int MENU_BUY_FROM_AMAZON = 1;

        /**
         * 対象書籍
         */
        private Book book = null;

        /**
         * 書籍ダイアログメニュー選択
         */
        private int menuMode = -1;

        /**
         * コンストラクタ
         * 
         * @param book
         * @param menuMode
         */
        public OnResisteredBookClickListener(Book book, int menuMode) {

            this.book = book;
            this.menuMode = menuMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Used for books already on the shelf, and for every book when nobody is signed in;
            // neither of its menus offers registration.
            switch (this.menuMode) {
                case MENU_MODE_FULL:
                    onClickFull(which);
                    break;
                case MENU_MODE_AMAZON:
                    onClickAmazon(which);
                    break;
                default:
                    break;
            }
        }

        /**
         * フルメニュー用
         * 
         * @param which
         */
        private void onClickFull(int which) {

            // Indices follow registeredBookMenuFull: reviews first, then the two store links.
            switch (which) {
                case FULL_MENU_SEE_REVIEWS:
                    startBookReviewActivity(book);
                    break;
                case FULL_MENU_BUY_FROM_RAKUTEN:
                    BooklogUtil.startRakuten(book, ReleaseActivity.this);
                    break;
                case FULL_MENU_BUY_FROM_AMAZON:
                    BooklogUtil.startAmazon(book, ReleaseActivity.this);
                    break;
                default:
                    break;
            }
        }

        /**
         * 楽天へのリンクが無いメニュー用
         * 
         * @param which
         */
        private void onClickAmazon(int which) {

            // Indices follow registeredBookMenuAmazon, which lacks the first store link, so index
            // 1 is the remaining store.
            switch (which) {
                case MENU_SEE_REVIEWS:
                    startBookReviewActivity(book);
                    break;
                case MENU_BUY_FROM_AMAZON:
                    BooklogUtil.startAmazon(book, ReleaseActivity.this);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 新刊リストの押下リスナー
     */
    private class OnReleaseBookItemClickListener implements
            android.widget.AdapterView.OnItemClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The menu strings and the listener are chosen together so that the dialog index and
            // the listener's constants refer to the same array.
            DialogInterface.OnClickListener tmpOnClickListener;
            final String[] tmpBookMenuStrArray;

            // 本棚リストを選択
            Book currentBook = (Book) releaseAdapter.getItem(position);

            // Without a signed-in account the registered-book menu is used for every row, so
            // registration is never offered.
            if (BooklogUserManager.getCurrentUserAccount(ReleaseActivity.this) != null) {
                int menuMode;
                // 本棚登録済
                if (currentBook.isHaving()) {

                    // URLがあればフルメニュー、無ければ楽天無しメニューを表示
                    if (currentBook.getUrl() != null && currentBook.getUrl().length() > 0) {

                        // A non-empty URL selects the menu with both store links; a null or empty
                        // URL drops the first store link.
                        tmpBookMenuStrArray = registeredBookMenuFull;
                        tmpOnClickListener = new OnResisteredBookClickListener(currentBook,
                                OnResisteredBookClickListener.MENU_MODE_FULL);

                    } else {
                        tmpBookMenuStrArray = registeredBookMenuAmazon;
                        tmpOnClickListener = new OnResisteredBookClickListener(currentBook,
                                OnResisteredBookClickListener.MENU_MODE_AMAZON);
                    }

                } else {

                    // URLがあればフルメニュー、無ければ楽天無しのメニューを表示
                    if (currentBook.getUrl() != null && currentBook.getUrl().length() > 0) {

                        menuMode = OnNoRegistrationBookClickListener.MENU_MODE_FULL;

                    } else {
                        menuMode = OnNoRegistrationBookClickListener.MENU_MODE_AMAZON;
                    }

                    // menuMode decides both the array and the listener mode, keeping the two in
                    // step.
                    if (menuMode == OnNoRegistrationBookClickListener.MENU_MODE_FULL) {

                        tmpBookMenuStrArray = noRegistrationBookMenuFull;

                    } else {
                        tmpBookMenuStrArray = noRegistrationBookMenuAmazon;
                    }

                    tmpOnClickListener = new OnNoRegistrationBookClickListener(currentBook,
                            menuMode);
                }

            } else {
                tmpBookMenuStrArray = registeredBookMenuFull;
                tmpOnClickListener = new OnResisteredBookClickListener(currentBook,
                        OnResisteredBookClickListener.MENU_MODE_FULL);
            }

            // 選択種類で処理を分岐
            switch (currentBook.getBookType()) {

                // Only NORMAL rows open the menu; the menu prepared above goes unused for other
                // row types.
                case NORMAL:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReleaseActivity.this);
                    builder.setCancelable(true);
                    builder.setTitle(currentBook.getTitle());
                    builder.setItems(tmpBookMenuStrArray, tmpOnClickListener);
                    builder.create().show();
                    break;

                case SEE_MORE:
                    // currentGenre matches here, so the request thread advances currentPage
                    // instead of resetting it.
                    requestRelease(currentGenre);
                    break;
                default:
                    // 何もせず
                    break;
            }
        }
    }

    /**
     * 書籍新刊リクエストスレッド
     */
    private class ReleaseRequestThread extends Thread {

        /**
         * The genre this fetch is for; it replaces currentGenre when the two differ.
         */
        private ReleaseGenre genre = null;

        /**
         * コンストラクタ
         * 
         * @param genre
         */
        public ReleaseRequestThread(ReleaseGenre genre) {

            this.genre = genre;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

            // Runs off the main thread and reads and writes currentGenre and currentPage, which
            // the handler and listeners also read.
            Message message = new Message();
            Bundle data = new Bundle();

            int handleKey = -1;
            // The genre picks one of the six page keys so the handler can tell a page from other
            // messages; a genre not listed leaves -1, which the handler matches to no case.
            switch (this.genre) {
                case BOOK:
                    handleKey = HANDLE_KEY_BOOK;
                    break;
                case COMIC:
                    handleKey = HANDLE_KEY_COMIC;
                    break;
                case MAGAZINE:
                    handleKey = HANDLE_KEY_MAGAZINE;
                    break;
                case MUSIC:
                    handleKey = HANDLE_KEY_MUSIC;
                    break;
                case DVD:
                    handleKey = HANDLE_KEY_DVD;
                    break;
                case GAME:
                    handleKey = HANDLE_KEY_GAME;
                    break;
                default:
                    break;
            }
            data.putInt("handle_key", handleKey);

            // 同じジャンルが二回目以降選択されたか？
            if (this.genre != null && this.genre == currentGenre) {

                // 上限ページサイズを超えていないか？
                if (currentPage >= MAX_RELEASE_PAGE_SIZE) {
                    // At the page cap the thread returns without fetching; with currentPage at 5,
                    // another request for the same genre does nothing.
                    return;
                }

                // ページを進める
                currentPage++;

            } else {

                // A new genre, or the first request while currentGenre is null, starts at page 1
                // and drops cached images; addReleaseItem then clears the list when that page
                // arrives.
                currentGenre = this.genre;
                currentPage = 1;

                ImageManager.clearRankingBookImage();
            }

            // currentPage was set before the fetch, so it already names the requested page, for
            // example 3 after two loaded pages.
            try {

                // 新刊情報を取得する
                BookPager bookPager = BooklogManager.requestRelease(this.genre, currentPage,
                        releaseHandler, ReleaseActivity.this);

                data.putSerializable("bookpager", bookPager);

            } catch (ConnectException e) {

                // The page was not fetched: the next "see more" asks for it again.
                currentPage--;
                data.putSerializable("bookpager", e);

            } catch (BooklogMaintenanceException e) {

                // A maintenance response rolls the page back in the same way as a connection
                // failure.
                currentPage--;
                data.putSerializable("bookpager", e);
            }

            // ハンドラーに送信
            message.setData(data);
            // Every message sent from here carries handle_key and a bookpager entry, either the
            // page or the caught exception.
            releaseHandler.sendMessage(message);
        }
    }
}
