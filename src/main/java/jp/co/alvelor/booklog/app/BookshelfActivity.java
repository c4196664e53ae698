/*
 * Shows one account's bookshelf as a paged list and lets the logged-in owner filter it, open,
 * edit, review or delete books, and start keyword, voice or barcode searches. Each network call
 * runs on a worker thread, which puts a key under "handle_key" and a payload in a Bundle and posts
 * it to bookshelfHandler, or to narrowHandler for category lists. The handler acts on the payload
 * on the UI thread and then closes the progress dialog. Paging state lives in prevBookPager and
 * bookshelfAdapter: requestUsers starts a worker that picks the page number from prevBookPager,
 * and addBook appends the reply and moves prevBookPager forward. onResume compares the stored
 * filter values and reload flags with the current* fields and, when any differ, drops both so the
 * next request starts again at page 1.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ijsbrandslob.appirater.Appirater;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.co.alvelor.booklog.api.AuthenticationException;
import jp.co.alvelor.booklog.api.BooklogException;
import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.ProductGroup;
import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.util.SearchCategoryManager;
import jp.co.alvelor.booklog.app.util.SearchConditionManager;
import jp.co.alvelor.booklog.app.util.SearchGenreManager;
import jp.co.alvelor.booklog.app.util.SettingsManager;
import jp.co.alvelor.booklog.app.util.SmallBookImageType;
import jp.co.alvelor.booklog.app.widget.BookshelfAdapter;
import jp.co.alvelor.booklog.app.worker.ArchivesRequestThread;
import jp.co.alvelor.booklog.app.worker.DeleteBookThread;
import jp.co.alvelor.booklog.app.worker.MultiBookImageRequestThread;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * ブックシェルフ
 */
public class BookshelfActivity extends Activity {

    /**
     * Preference file and key for the usage-statistics consent flag; showSendUsageStatisticsAlert
     * is the only place that reads or writes them.
     */
    private static final String PREFERENCE_NAME_SEND_USAGE_STATISTICS = "PreferenceSendUsageStatistics";
    private static final String PREFERENCE_KEY_SEND_USAGE_STATISTICS = "SEND_USAGE_STATISTICS";

    /**
     * Values stored under "handle_key" in each reply Bundle so one handler switch can tell which
     * request answered. They must differ from each other and from
     * BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY, which shares the bookshelfHandler switch,
     * because duplicate case labels do not compile.
     */
    private static final int HANDLE_KEY_BOOK_EDIT = 1;
    private static final int HANDLE_KEY_BOOK_REVIEW = 2;
    private static final int HANDLE_KEY_BOOKSHELF_NARROW_DOWN = 3;
    private static final int HANDLE_KEY_SEARCH_VOICE = 4;
    private static final int HANDLE_KEY_SEARCH_BARCODE = 5;
    private static final int HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG = 6;
    private static final int HANDLE_KEY_DELETE_BOOK = 7;
    private static final int HANDLE_KEY_GET_CATEGORY = 8;
    private static final int HANDLE_KEY_SEARCH_ISBN = 9;

    /**
     * Row indexes of the long-press menu used when the book has a URL. The dialog reports the
     * tapped row's index as which, so these must follow the order of the entries in that menu
     * array.
     */
    private static final int LONG_CLICK_MENU_EDIT = 0;
    private static final int LONG_CLICK_MENU_REVIEW = 1;
    private static final int LONG_CLICK_MENU_RAKUTEN = 2;
    private static final int LONG_CLICK_MENU_AMAZON = 3;
    private static final int LONG_CLICK_MENU_DELETE = 4;

    /**
     * Row indexes of the shorter long-press menu used when the book has no URL. That menu has one
     * row fewer, so delete sits at 3 here instead of 4.
     */
    private static final int LONG_CLICK_MENU_EDIT_2 = 0;
    private static final int LONG_CLICK_MENU_REVIEW_2 = 1;
    private static final int LONG_CLICK_MENU_AMAZON_2 = 2;
    private static final int LONG_CLICK_MENU_DELETE_2 = 3;

    /**
     * Account whose shelf is shown. It starts as the logged-in account but becomes another user's
     * account when an "account" extra is passed, and the my-bookshelf menu item sets it back. It
     * also feeds the title and isMyAccount checks.
     */
    private String currentUserAccount;
    /**
     * Filter values sent with the last shelf request; onResume reloads when the stored values
     * differ from these. replaceBookFromBookshelf treats a status of -1 as matching every book.
     */
    private int currentSearchStatus = -1;
    private int currentSearchGenre = -1;
    private int currentSearchCategory = -1;
    /**
     * Pager of the last page appended by addBook. Null means the next request is a first load:
     * requestUsers shows a dialog rather than the title spinner, and UsersRequestThread asks for
     * page 1 and clears the shelf image cache.
     */
    private BookPager prevBookPager = null;
    /**
     * Adapter behind the list rows. It stays null until the first page arrives and again after
     * onResume discards it, so every helper checks it for null before use.
     */
    private BookshelfAdapter bookshelfAdapter = null;
    GoogleAnalyticsTracker tracker;
    Appirater appirater;

    /**
     * Plain title of the account plus a suffix; bookshelfHandler adds a private-shelf mark after a
     * private shelf loads.
     */
    private void setBooklogTitle() {
        setTitle(currentUserAccount + getText(R.string.text_post_bookshelf_title));
    }

    /**
     * Asks BooklogUtil to redraw the book image dialog for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BooklogUtil.redrawBookImageDialog(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set. It enables the title-bar spinner that requestUsers uses for later pages.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.bookshelf);
        tracker = GoogleAnalyticsTracker.getInstance();
        // Starts the analytics session with a dispatch period of 10 before any page view or event
        // is tracked.
        tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
        tracker.trackPageView("/bookshelfActivity");
        appirater = new Appirater(this);
        // Registers this instance with BooklogUtil; onDestroy clears it again.
        BooklogUtil.setBookshelfActivity(this);
        currentUserAccount = BooklogUserManager.getCurrentUserAccount(this);
        Intent intent = getIntent();
        // With an "account" extra, another user's shelf is shown. The reload flag set here is read
        // by the onResume that follows onCreate, which then clears the pager and adapter, requests
        // page 1 for this account and resets the flag.
        if (intent != null && intent.getStringExtra("account") != null) {
            currentUserAccount = intent.getStringExtra("account");
            SettingsManager.setRequestBookshelfReload(true, this);
        }
        setBooklogTitle();

        setSearchConditionText();
        Button btnCondition = (Button)findViewById(R.id.button_search_condition);
        // The filter button works only for a logged-in user. The owner of the shown shelf picks
        // between narrowing and shelf search; on another user's shelf it goes straight to
        // narrowing.
        if (BooklogUserManager.getCurrentUserAccount(this) != null) {
            btnCondition.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (BooklogUtil.isMyAccount(BookshelfActivity.this, currentUserAccount)) {
                        // Row 0 fetches the category list on a worker for the narrow-down screen.
                        // Row 1 opens keyword search preset to shelf search.
                        String[] searchMenu = { getText(R.string.text_narrow_down).toString(), getText(R.string.text_search_bookshelf).toString() };
                        AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfActivity.this);
                        builder.setItems(searchMenu, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch(item) {
                                case 0:
                                    tracker.trackEvent("bookshelfActivity", "button", "narrow", -1);
                                    // requestCategories shows a progress dialog that narrowHandler
                                    // closes when the list or an error comes back.
                                    requestCategories(currentUserAccount);
                                    break;
                                case 1:
                                    tracker.trackEvent("bookshelfActivity", "button", "shelfSearch", -1);
                                    Intent intent = new Intent(BookshelfActivity.this, SearchKeywordActivity.class);
                                    intent.putExtra("spinner_default", "Shelf_Search");
                                    startActivity(intent);
                                    break;
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        requestCategories(currentUserAccount);
                    }
                }
            });
        }
        else {
            btnCondition.setEnabled(false);
        }

        // This text shows in the empty view until addBook replaces it with the no-items message.
        setEmptyMessage(R.string.message_now_loading);
        ListView bookshelfListView = (ListView)findViewById(R.id.book_list);
        bookshelfListView.setEmptyView(findViewById(R.id.book_list_empty));
        bookshelfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = (Book)bookshelfAdapter.getItem(position);
                // The dialog is shown before the switch, so every branch must lead to a
                // closeProgressDialog. Worker branches get one when bookshelfHandler finishes
                // their reply.
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                switch (book.getBookType()) {
                // The see-more row asks for the next page: prevBookPager is already set, so the
                // worker requests page + 1 and addBook appends it.
                case SEE_MORE :
                    tracker.trackEvent("bookshelfActivity", "button", "mode", -1);
                    requestUsers(currentUserAccount, currentSearchStatus, currentSearchGenre, currentSearchCategory);
                    break;
                default :
                    tracker.trackEvent("bookshelfActivity", "button", "book", -1);
                    if (BooklogUserManager.getCurrentUserAccount(BookshelfActivity.this) != null) { // ログイン済みの場合
                        // On the user's own shelf the archive entry is fetched and the edit screen
                        // opens. On another shelf the book is searched by ISBN, and
                        // HANDLE_KEY_SEARCH_ISBN opens edit or review depending on whether the
                        // first hit is marked as owned.
                        if (BooklogUtil.isMyAccount(BookshelfActivity.this, currentUserAccount)) {
                            new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_EDIT, BookshelfActivity.this).start();
                        }
                        else {
                            new SearchRequestThread(book.getISBN(), HANDLE_KEY_SEARCH_ISBN).start();
                        }
                    }
                    else { // 未ログインの場合: no worker replies, so the dialog is closed here
                        BooklogUtil.closeProgressDialog(BookshelfActivity.this);
                        startBookReviewActivity(book);
                    }
                    break;
                }
            }
        });
        bookshelfListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = (Book)bookshelfAdapter.getItem(position);
                // Edit and delete act on the user's own shelf; the Rakuten item is offered only
                // for a book with a URL, as in BooklogUtil.showBuyDialog.
                if (book.getBookType() == BookType.SEE_MORE
                        || BooklogUserManager.getCurrentUserAccount(BookshelfActivity.this) == null
                        || !BooklogUtil.isMyAccount(BookshelfActivity.this, currentUserAccount)) {
                    // Returning false means the press is not consumed and no menu is shown.
                    return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(BookshelfActivity.this);
                builder.setTitle(book.getTitle());
                // The menu array and its listener must be chosen together: each listener maps row
                // indexes with its own constant set, so pairing the wrong ones would run the wrong
                // action.
                if (book.getUrl() != null && book.getUrl().length() > 0) {
                    builder.setItems(R.array.menu_long_touch_bookshelf_amazon_rakuten, new OnBookshelfLongClickMenuListener(book));
                }
                else {
                    builder.setItems(R.array.menu_long_touch_bookshelf_amazon, new OnBookshelfLongClickNoOutsideMenuListener(book));
                }
                builder.create().show();
                return true;
            }
        });

        appirater.appLaunched(true);

        // First load with the stored filter values, so that onResume finds them unchanged and
        // does not send a second request that races this one.
        currentSearchStatus = SearchConditionManager.getStatusId(this);
        currentSearchGenre = SearchGenreManager.getGenreId(this);
        currentSearchCategory = SearchCategoryManager.getCategoryId(this);
        requestUsers(currentUserAccount, currentSearchStatus, currentSearchGenre, currentSearchCategory);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the registration made in onCreate.
        BooklogUtil.setBookshelfActivity(null);
    }

    /**
     * Sets the text of the list's empty view, which shows only while the list has no rows or no
     * adapter.
     */
    private void setEmptyMessage(int emptyMessageId) {
        TextView emptyTextView = (TextView)findViewById(R.id.book_list_empty);
        emptyTextView.setText(emptyMessageId);
    }

    /**
     * 指定した書籍をブックシェルフに追加
     * @param book 書籍
     * @param position アダプターの挿入位置
     * @return 書籍追加処理の成功わ否か
     */
    public boolean insertBookToBookshelf(Book book, int position) {
        boolean result = false;
        setSearchConditionText();
        if (bookshelfAdapter != null && existsBookByAsin(book.getAsin()) == false) { // 描画済みかつ書籍の重複なしの場合
            bookshelfAdapter.insert(book, position);
            // MultiBookImageRequestThread takes a list, so the single book is wrapped in a
            // one-element list.
            List<Book> bookList = new ArrayList<Book>(1);
            bookList.add(book);
            new MultiBookImageRequestThread(bookList, SmallBookImageType.BOOKSHELF, bookshelfHandler, this).start();
            tracker.trackEvent("bookshelfActivity", "button", "addBook", -1);
            refreshBookshelfList();
            result = true;
        }
        return result;
    }

    /**
     * 書籍情報の更新 ※状態も更新するのでリスト内での位置が変化する場合あり
     */
    public boolean replaceBookFromBookshelf(Book book) {
        boolean result = false;
        Book updateTargetBook = findBookByAsin(book.getAsin());
        if (updateTargetBook != null) { // 書籍情報を更新
            // 現在の絞込設定でステータスが変更された場合はリストから削除、そうでない場合はステータスを設定して追加
            if (currentSearchStatus == -1 || (currentSearchStatus == 0 && book.getStatus() == 0) || currentSearchStatus == book.getStatus()) {
                // The position is read before remove, because afterwards getPosition finds
                // nothing. Reinserting at the same index keeps a book at index 5 at index 5.
                int position = bookshelfAdapter.getPosition(updateTargetBook);
                bookshelfAdapter.remove(updateTargetBook);
                bookshelfAdapter.insert(book, position);
            }
            else {
                bookshelfAdapter.remove(updateTargetBook);
            }
            result = true;
        }
        return result;
    }

    /**
     * True when findBookByAsin finds a row with this ASIN.
     */
    private boolean existsBookByAsin(String asin) {
        Book book = findBookByAsin(asin);
        return (book != null ? true : false);
    }

    /**
     * Linear scan of the adapter that returns the first row whose ASIN equals the argument, or
     * null when the adapter is null or empty or nothing matches. result is reset to null after
     * each miss so that a full miss does not return the last row. asin must not be null, since
     * equals is called on it.
     */
    private Book findBookByAsin(String asin) {
        Book result = null;
        if (bookshelfAdapter != null) {
            int count = bookshelfAdapter.getCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    result = (Book)bookshelfAdapter.getItem(i);
                    if (asin.equals(result.getAsin())) {
                        break;
                    }
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * 指定した書籍をブックシェルフから削除
     * @param book 書籍
     * @return 書籍削除処理の成功わ否か
     */
    public boolean deleteBookFromBookshelf(Book book) {
        boolean result = false;
        Book deleteTarget = findBookByAsin(book.getAsin());
        if (deleteTarget != null) {
            bookshelfAdapter.remove(deleteTarget);
            if (bookshelfAdapter.getCount() == 0) {
                setEmptyMessage(R.string.text_no_items);
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds a three-line header of genre, category and status names. A category name longer than
     * 10 characters is cut to its first 10 plus "...", so a 14-character name shows 10 characters
     * and the dots.
     */
    private void setSearchConditionText() {
        TextView searchConditionTextView = (TextView)findViewById(R.id.title_search_condition_text);
        String text = "";
        String categoryText = SearchCategoryManager.getCategoryName(this);
        // getCategoryName must not return null here, since length() is called on its result.
        if (SearchCategoryManager.getCategoryName(this).length() > 10) {
            categoryText = String.format("%s...", SearchCategoryManager.getCategoryName(this).substring(0, 10));
        }
        text = String.format("%s: %s\n%s: %s\n%s: %s", 
                getString(R.string.settings_title_search_genre), SearchGenreManager.getGenreName(this), 
                getString(R.string.settings_title_search_category), categoryText, 
                getString(R.string.settings_title_search_condition_status), SearchConditionManager.getStatusName(this));
        searchConditionTextView.setText(text);
    }

    /**
     * Starts one shelf page request. A first load, with no pager yet, gets a modal dialog; later
     * pages get only the title-bar spinner so the list stays usable.
     */
    private void requestUsers(String account, int status, int genreId, int categoryId) {
        setEmptyMessage(R.string.message_now_loading);
        if (prevBookPager == null) { // 初期読み込み時 プログレスダイアログ表示
            BooklogUtil.showProgressDialog(R.string.message_now_loading, this);
        }
        else { // 追加読み込み時 タイトルバーにプログレスを表示
            setProgressBarIndeterminateVisibility(true);
        }
        // The worker reads prevBookPager to pick the page number, so this must be called after
        // prevBookPager is set, or reset, for the wanted page.
        new UsersRequestThread(account, status, genreId, categoryId, HANDLE_KEY_BOOKSHELF_NARROW_DOWN).start();
    }

    /**
     * Fetches the account's categories; narrowHandler, not bookshelfHandler, receives the reply
     * and closes the dialog.
     */
    private void requestCategories(String account) {
        setEmptyMessage(R.string.message_now_loading);
        BooklogUtil.showProgressDialog(R.string.message_now_loading, this);
        new CategoryRequestThread(account, HANDLE_KEY_GET_CATEGORY).start();
    }

    /**
     * Does nothing before the adapter exists. invalidateViews makes the visible rows rebind even
     * when their data objects are unchanged; notifyDataSetChanged alone covers only changes to the
     * data set.
     */
    private void refreshBookshelfList() {
        // 画面再描画
        if (bookshelfAdapter != null) {
            bookshelfAdapter.notifyDataSetChanged();
            ListView bookshelfListView = (ListView)findViewById(R.id.book_list);
            bookshelfListView.invalidateViews();
        }
    }

    /**
     * Sends POST only when method is exactly "POST" (case-sensitive); any other value, null
     * included, sends GET. Form parameters are URL-encoded as UTF-8 only when the list is
     * non-empty. Transport failures become ConnectException.
     */
    protected String requestJSONBase(String url,String method,List<NameValuePair> params, HttpClient httpClient) 
    throws ConnectException, AuthenticationException, ResponseException, BooklogMaintenanceException {

        HttpResponse res = null;
        if("POST".equals(method)){
            try {
                HttpPost httpPost = new HttpPost(url);
                if (params !=null && params.size()>0){
                    httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
                }
                res=httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e){
                throw new ConnectException(e);
            } catch (ClientProtocolException e) {
                throw new ConnectException(e);
            } catch (IOException e) {
                throw new ConnectException(e);
            }
        }else{
            HttpGet httpReq = new HttpGet(url);
            try {
                res = httpClient.execute(httpReq);
            } catch (ClientProtocolException e) {
                throw new ConnectException(e);
            } catch (IOException e) {
                throw new ConnectException(e);
            }
        }
        // HTTPレスポンスコード(認証エラー, 404エラー, 500エラー, 503エラー)
        switch (res.getStatusLine().getStatusCode()) {
        case 401:
            throw new AuthenticationException(res.getStatusLine().getReasonPhrase());
        case 404:
        case 500:
            throw new ResponseException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
        case 503: // Booklogメンテナンス中
            throw new BooklogMaintenanceException(res.getStatusLine().getStatusCode(), res.getStatusLine().getReasonPhrase());
        }
        String responseString = null;
        try {
            HttpEntity httpEntity = res.getEntity();
            // Reads the whole body as a string, using the charset from the Content-Type header or
            // else the library default. Parse and read failures become ResponseException.
            responseString = EntityUtils.toString(httpEntity);
        } catch (ParseException e) {
            throw new ResponseException(e);
        } catch (IOException e) {
            throw new ResponseException(e);
        }
        return responseString;

    }

    @Override
    protected void onResume() {
        super.onResume();
        int status = SearchConditionManager.getStatusId(this);
        int genre = SearchGenreManager.getGenreId(this);
        int category = SearchCategoryManager.getCategoryId(this);
        setSearchConditionText();
        boolean needRequestBookshelf = SettingsManager.getRequestBookshelfReload(this);
        boolean needRebuildBookshelfList = SettingsManager.isBookshelfDesignChanged(this);
        boolean isAccountChanged = SettingsManager.isAccountChanged(this);
        if (isAccountChanged || needRequestBookshelf) {
            setBooklogTitle();
        }
        if (status != currentSearchStatus || genre != currentSearchGenre || category != currentSearchCategory || needRequestBookshelf || isAccountChanged) {
            // Both resets are needed: with the old pager the worker would ask for the next page,
            // and addBook would append it to the old rows.
            prevBookPager = null;
            if (bookshelfAdapter != null) {
                bookshelfAdapter.clear();
                bookshelfAdapter = null;
            }
            currentSearchStatus = status;
            currentSearchGenre = genre;
            currentSearchCategory = category;
            requestUsers(currentUserAccount, currentSearchStatus, currentSearchGenre, currentSearchCategory);
        }
        else if (needRebuildBookshelfList) {
            if (bookshelfAdapter != null) {
                bookshelfAdapter.setBackground();
            }
        }
        // The flags are cleared every time, so each one is acted on by one onResume only.
        SettingsManager.setRequestBookshelfReload(false, BookshelfActivity.this);
        SettingsManager.setBookshelfDesignChanged(false, BookshelfActivity.this);
        SettingsManager.setAccountChanged(false, BookshelfActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The default menu is added only for a logged-in user.
        if(BooklogUserManager.getCurrentUserAccount(this)!=null){
            BooklogUtil.createDefaultOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case BooklogUtil.OPTION_MENU_ITEM_ID_SEARCH: // 検索
            // When a speech recognizer is available, the user picks voice or keyword search.
            // Otherwise a dialog offers to install the voice search app, and No falls back to
            // keyword search.
            if (BooklogUtil.checkRecognizerIntent(this) == true) {
                String[] searchMenu = { getText(R.string.text_voice_search).toString(), getText(R.string.text_keyword_search).toString() };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(searchMenu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                        case 0:
                            tracker.trackEvent("bookshelfActivity", "button", "searchFromVoice", -1);
                            BooklogUtil.startRecognizerIntent(BookshelfActivity.this);
                            break;
                        case 1:
                            tracker.trackEvent("bookshelfActivity", "button", "searchFromKeyword", -1);
                            BooklogUtil.startIntent(BookshelfActivity.this, SearchKeywordActivity.class);
                            break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                tracker.trackEvent("bookshelfActivity", "button", "voiceAppNotFound", -1);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
                alertBuilder.setTitle(R.string.dialog_title_confirm);
                alertBuilder.setMessage(R.string.message_google_voice_search_install);
                alertBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BooklogUtil.startAndroidMarket("com.google.android.voicesearch", BookshelfActivity.this);
                    }
                });
                alertBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BooklogUtil.startIntent(BookshelfActivity.this, SearchKeywordActivity.class);
                    }
                });
                alertBuilder.create().show();
            }
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_BARCODE: // バーコード読み取り
            tracker.trackEvent("bookshelfActivity", "button", "barcode", -1);
            BooklogUtil.startBarCode(this);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_MY_BOOKSHELF: // 自分のブックシェルフ
            tracker.trackEvent("bookshelfActivity", "button", "myBookShelf", -1);
            // Switches the shown shelf back to the logged-in account and calls onResume directly,
            // so the reload and flag resets run at once without leaving the screen.
            currentUserAccount = BooklogUserManager.getCurrentUserAccount(BookshelfActivity.this);
            SettingsManager.setRequestBookshelfReload(true, BookshelfActivity.this);
            onResume();
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_RANKING: // ランキング
            tracker.trackEvent("bookshelfActivity", "button", "ranking", -1);
            BooklogUtil.startIntent(this, RankingActivity.class);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_NEW_RELEASE: // 新刊
            tracker.trackEvent("bookshelfActivity", "button", "newRelease", -1);
            BooklogUtil.startIntent(this, ReleaseActivity.class);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_LOGOUT: // ログアウト
            tracker.trackEvent("bookshelfActivity", "button", "logout", -1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.dialog_title_confirm);
            builder.setMessage(R.string.message_logout_confirm);
            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removes every stored account, then returns to the top screen with CLEAR_TOP
                    // and finishes this one.
                    BooklogUserManager.deleteAllUserAccount(BookshelfActivity.this);
                    Intent intent = new Intent(BookshelfActivity.this, TopActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BookshelfActivity.this.startActivity(intent);
                    BookshelfActivity.this.finish();
                }
            });
            builder.setNegativeButton(R.string.button_no, null);
            builder.create().show();
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_SETTINGS: // 設定
            tracker.trackEvent("bookshelfActivity", "button", "settings", -1);
            BooklogUtil.startIntent(this, SettingsActivity.class);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_INFORMATION: // お知らせブログ
            tracker.trackEvent("bookshelfActivity", "button", "informationBlog", -1);
            BooklogUtil.startBrowser("http://info.shelfapp.example/", this);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_TERMS: // 利用規約
            tracker.trackEvent("bookshelfActivity", "button", "terms", -1);
            BooklogUtil.startBrowser("http://shelfapp.example/term", this);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_RELATED_APPLICATIONS: // 関連アプリ
            tracker.trackEvent("bookshelfActivity", "button", "relatedApp", -1);
            BooklogUtil.showRelatedApplicationsDialog(this);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_PREMIUM: // プレミアム
            // Short-circuit order matters: the bookshelf owner's plan is read only when a user is
            // logged in. A logged-out user, or an owner with plan id 0, gets the premium page;
            // anyone else gets the premium settings page.
            if (BooklogUserManager.getCurrentUserAccount(this) == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
                BooklogUtil.startBrowser("http://shelfapp.example/premium", this);
            }
            else {
                BooklogUtil.startBrowser("http://shelfapp.example/premium/setting", this);
            }
            tracker.trackEvent("bookshelfActivity", "button", "premium", -1);
            break;
        case BooklogUtil.OPTION_MENU_ITEM_ID_SECONDARY_USE: // 二次利用設定
            tracker.trackEvent("bookshelfActivity", "button", "secondaryuse", -1);
            BooklogUtil.startBrowser("http://shelfapp.example/setting/secondaryuse", this);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * 利用統計送信の確認ダイアログ
    */
    private void showSendUsageStatisticsAlert() {
        // Reads the consent flag, false when none is stored, and shows a yes/no dialog. Yes
        // commits true and No commits false to the same private preference file.
        final SharedPreferences sendUsageReportPref = BooklogUtil.getSharedPreferences(PREFERENCE_NAME_SEND_USAGE_STATISTICS, MODE_PRIVATE, this);
        boolean sendUsageStatistics = sendUsageReportPref.getBoolean(PREFERENCE_KEY_SEND_USAGE_STATISTICS, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.dialog_title_confirm);
        builder.setMessage(R.string.message_send_usage_report);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sendUsageReportPref.edit();
                editor.putBoolean(PREFERENCE_KEY_SEND_USAGE_STATISTICS, true);
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sendUsageReportPref.edit();
                editor.putBoolean(PREFERENCE_KEY_SEND_USAGE_STATISTICS, false);
                editor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Opens the search result screen with the keyword, the ALL product group and the pager the
     * worker already fetched.
     */
    private void startSearchResultActivity(String keyword, BookPager bookPager) {
        Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
        searchResultIntent.putExtra("search_keyword", keyword);
        searchResultIntent.putExtra("search_index", ProductGroup.ALL.getText());
        searchResultIntent.putExtra("bookpager", bookPager);
        startActivity(searchResultIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check which request we're responding to
        switch (requestCode) {
        // A barcode scan's text is the ISBN.
        case BooklogConstants.ACTIVITY_REQUEST_CODE_BARCODE : // バーコード読み取り結果
            if (resultCode == RESULT_OK) {
                String isbn = intent.getStringExtra("SCAN_RESULT");
                BooklogUtil.showProgressDialog("[" + isbn + "]" + getText(R.string.text_searching), this);
                new SearchRequestThread(isbn, HANDLE_KEY_SEARCH_BARCODE).start();
            }
            break;
        case BooklogConstants.ACTIVITY_REQUEST_CODE_SPEECH : // 音声認識結果
            if (resultCode == RESULT_OK) {
                // Only the first recognition hypothesis is searched; the recognizer returns its
                // list best match first. A null or empty list does nothing.
                List<String> textList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (textList != null && textList.size() > 0) {
                    String keyword = textList.get(0);
                    BooklogUtil.showProgressDialog("[" + keyword + "]" + getText(R.string.text_searching), this);
                    new SearchRequestThread(keyword, HANDLE_KEY_SEARCH_VOICE).start();
                }
            }
            break;
        }
    }

    /**
     * ユーザー情報の各項目をを画面に反映させる
     */
    private void addBook(User user) {
        ListView bookshelfListView = (ListView)findViewById(R.id.book_list);
        if (user != null) {
            BookPager bookPager = user.getShelf().getBookPager(0);
            if (bookPager != null) {
                if (prevBookPager != null && bookPager.getPage() <= prevBookPager.getPage()) {
                    bookPager.clear();
                }
                else {
                    List<Book> bookList = bookPager.getBookList();
                    if (bookList != null) {
                        // もっと見るの処理 新たなbookPagerにデータが存在する場合は「もっと見る」を追加
                        if (bookPager.getPage() < bookPager.getMaxPage()) {
                            bookList.add(new Book(BookType.SEE_MORE));
                        }
                        if (bookshelfAdapter == null) {
                            bookshelfAdapter = new BookshelfAdapter(this, R.layout.bookshelf_item, bookshelfHandler, HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG);
                            bookshelfListView.setAdapter(bookshelfAdapter);
                        }

                        // もっと見るの処理 現在もっと見るがある場合は最後尾から削除
                        if (bookshelfAdapter.getCount() > 0) {
                            Book book = bookshelfAdapter.getItem(bookshelfAdapter.getCount() - 1);
                            if (book.getBookType() == BookType.SEE_MORE) {
                                bookshelfAdapter.remove(book);
                            }
                        }

                        // もっと見るの処理 新たな書籍情報を追加
                        for (Book book : bookList) {
                            // Only normal books are flagged as owned; the see-more row is left as
                            // is.
                            if (book.getBookType() == BookType.NORMAL) {
                                book.setHaving(true);
                            }
                            bookshelfAdapter.add(book);
                        }

                        // The count is 0 only when this first page held no books and no see-more
                        // row.
                        if (bookshelfAdapter.getCount() == 0) {
                            setEmptyMessage(R.string.text_no_items);
                            bookshelfListView.setEmptyView(findViewById(R.id.book_list_empty));
                        }
                        // Updated only on this branch; the null-list branch below leaves the last
                        // page unchanged.
                        prevBookPager = bookPager;
                    }
                    else {
                        // A page without a list leaves a fresh empty adapter, so later inserts
                        // have one to add to.
                        setEmptyMessage(R.string.text_no_items);
                        bookshelfListView.setEmptyView(findViewById(R.id.book_list_empty));
                        bookshelfAdapter = new BookshelfAdapter(this, R.layout.bookshelf_item, bookshelfHandler, HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG);
                        bookshelfListView.setAdapter(bookshelfAdapter);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press resets the search condition, not auto-repeat events; default
        // handling then runs as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            BooklogUtil.resetSearchCondition(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 書籍レビュー画面へ遷移
     * @param book 書籍
     */
    private void startBookReviewActivity(Book book) {
        tracker.trackEvent("bookshelfActivity", "button", "review", -1);
        Intent intent = new Intent(BookshelfActivity.this, BookReviewActivity.class);
        intent.putExtra("book", book);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 書籍編集画面へ遷移
     */
    private void startBookEditActivity(Archives archives) {
        // Opens the edit screen with the archive entry fetched by ArchivesRequestThread.
        Intent intent = new Intent(this, BookEditActivity.class);
        intent.putExtra("archives", archives);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Created during construction on the UI thread, so the no-argument Handler is bound to the
     * main looper and may touch views. A List payload opens the multi-condition screen with the
     * categories; any other payload is an error passed to checkErrorResponseObject. The dialog is
     * closed for every message, whatever its key.
     */
    private Handler narrowHandler = new Handler() {
        public void handleMessage (Message msg) {
            Bundle bundle = msg.getData();
            int handleKey = bundle.getInt("handle_key");
            switch (handleKey) {
            case HANDLE_KEY_GET_CATEGORY :
                Serializable body = bundle.getSerializable("search_category");
                if (body instanceof List) {
                    Intent intent = new Intent(BookshelfActivity.this, MultipleSearchConditionActivity.class);
                    intent.putExtra("categories", body);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BookshelfActivity.this.startActivity(intent);
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, BookshelfActivity.this);
                }
                break;
            }
            BooklogUtil.closeProgressDialog(BookshelfActivity.this);
        }
    };

    /**
     * Also bound to the main looper, it receives every shelf-related worker reply. Each case
     * checks the payload's type: the expected bean means success, and anything else, either a
     * caught exception or the string "NULL", is treated as a failure. The closing
     * closeProgressDialog runs for every key, including those that never opened a dialog.
     */
    private Handler bookshelfHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int handleKey = bundle.getInt("handle_key");
            Object body;
            Book book;
            switch (handleKey) {
            case HANDLE_KEY_BOOKSHELF_NARROW_DOWN :
                body = bundle.get("users");
                if (body instanceof User) {
                    // The page is added first. For the user's own shelf the owner is then stored,
                    // before its plan id is read for the ad decision.
                    addBook((User)body);
                    boolean showAd = false;
                    if (BooklogUserManager.getCurrentUserAccount(BookshelfActivity.this) != null) {
                        if (BooklogUtil.isMyAccount(BookshelfActivity.this, ((User)body).getAccount())) {
                            BooklogUserManager.setBookshelfOwner((User)body); // 読み込み時にプラン情報を保存
                        }
                        if (((User)body).getShelf().getPublic() == 0) { // 非公開
                            setTitle(currentUserAccount + getText(R.string.text_post_bookshelf_title) + " " + getText(R.string.text_post_bookshelf_title_private));
                        }
                        // Ads load for a logged-out viewer, or when both the owner and the shown
                        // user have plan id 0. For example, an owner with plan 0 viewing a user
                        // with plan 1 gets no ad.
                        if (BooklogUserManager.getBookshelfOwner().getPlanId() == 0 && ((User)body).getPlanId() == 0) {
                            showAd = true;
                        }
                    }
                    else {
                        showAd = true;
                    }
                    if (showAd) {
                        AdView adView = (AdView)findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest();
                        adView.loadAd(adRequest);
                    }
                }
                else {
                    setEmptyMessage(R.string.text_no_items);
                    BooklogUtil.checkErrorResponseObject(body, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_SEARCH_VOICE :
                // A successful voice search opens the result screen with its keyword; a failure or
                // no result shows the no-results message.
                body = bundle.get("bookpager");
                if (body instanceof BookPager) {
                    startSearchResultActivity(bundle.getString("search_keyword"), (BookPager)body);
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, R.string.message_no_results_found, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_SEARCH_ISBN :
                body = bundle.get("bookpager");
                if (body instanceof BookPager) {
                    // Only the first hit is used, and an empty list shows nothing. An owned hit
                    // fetches its archive entry for editing; any other opens review.
                    List<Book> bookList = ((BookPager)body).getBookList();
                    if (bookList != null && bookList.size() > 0) {
                        book = bookList.get(0);
                        if (book.isHaving()) { // 登録済みの場合は編集画面へ
                            new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_EDIT, BookshelfActivity.this).start();
                        }
                        else {
                            startBookReviewActivity(book);
                        }
                    }
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, R.string.message_no_results_found, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_SEARCH_BARCODE :
                // The result dialog gets the first hit, or null when there are no hits or the
                // search failed; failures do not go through checkErrorResponseObject here.
                body = bundle.get("bookpager");
                if (body instanceof BookPager) {
                    BookPager bookPager = (BookPager)body;
                    List<Book> bookList = bookPager.getBookList();
                    if (bookList != null && bookList.size() > 0) {
                        BooklogUtil.showBarCodeResultDialog((Book)bookList.get(0), BookshelfActivity.this);
                    }
                    else {
                        BooklogUtil.showBarCodeResultDialog(null, BookshelfActivity.this);
                    }
                }
                else {
                    BooklogUtil.showBarCodeResultDialog(null, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG :
                // The whole message is passed on, since BooklogUtil reads the image data from it
                // itself.
                BooklogUtil.showBookImageDialog(msg, BookshelfActivity.this);
               break;
            case HANDLE_KEY_BOOK_EDIT :
                body = bundle.get("archives");
                if (body instanceof Archives) {
                    startBookEditActivity((Archives)body);
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_BOOK_REVIEW :
                body = bundle.get("archives");
                if (body instanceof Archives) {
                    // The archive entry comes from the user's own shelf, so the book is flagged as
                    // owned before the review screen opens.
                    Book book2 = ((Archives)body).getBook();
                    book2.setHaving(true);
                    Intent intent = new Intent(BookshelfActivity.this, BookReviewActivity.class);
                    intent.putExtra("book", book2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    BookshelfActivity.this.startActivity(intent);
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, BookshelfActivity.this);
                }
                break;
            case HANDLE_KEY_DELETE_BOOK :
                body = bundle.get("delete_book_result");
                if (body instanceof BooklogResult) {
                    // The deleted book travels back in the reply Bundle and is removed through
                    // BooklogUtil rather than by a direct call to deleteBookFromBookshelf.
                    book = (Book)bundle.get("book");
                    BooklogUtil.deleteBookFromBookshelf(book);
                    BooklogUtil.notify(getString(R.string.message_bookshelf_item_deleted), BookshelfActivity.this);
                }
                else {
                    BooklogUtil.checkErrorResponseObject(body, R.string.error_message_delete_failed, BookshelfActivity.this);
                }
                break;
            // The redraw key only redraws the list; it carries no payload.
            case BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY : // ブックシェルフ再描画
                refreshBookshelfList();
                break;
            }
            BooklogUtil.closeProgressDialog(BookshelfActivity.this);
        }
    };

    /**
     * Runs a search off the UI thread and always posts one reply under its given key. The
     * "bookpager" payload is the BookPager with its keyword, the string "NULL" when nothing came
     * back, or the caught exception, which the handler tells apart by type.
     */
    private class SearchRequestThread extends Thread {
        private String keyword = null;
        private int handleKey = -1;

        public SearchRequestThread(String keyword, int handleKey) {
            this.keyword = keyword;
            this.handleKey = handleKey;
        }

        public void run() {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("handle_key", handleKey);
            try {
                BookPager bookPager = BooklogManager.requestSearch(keyword, bookshelfHandler, BookshelfActivity.this);
                if (bookPager != null) {
                    bundle.putString("search_keyword", keyword);
                    bundle.putSerializable("bookpager", bookPager);
                } else {
                    bundle.putString("bookpager", "NULL");
                }
            } catch (BooklogMaintenanceException e) {
                bundle.putSerializable("bookpager", e);
            } catch (ConnectException e) {
                bundle.putSerializable("bookpager", e);
            }
            message.setData(bundle);
            bookshelfHandler.sendMessage(message);
        }
    }

    /**
     * Fetches one shelf page off the UI thread and replies under "users" with the User, the string
     * "NULL", or the caught exception. The page number comes from prevBookPager: with no pager it
     * is 1; with page 2 of 5 stored it is 3. With the last page already stored it stays 1, and
     * addBook drops that reply.
     */
    private class UsersRequestThread extends Thread {
        private String account = null;
        private int status = 0;
        private int genre = 0;
        private int categoryId = 0;
        private int handleKey = -1;

        public UsersRequestThread(String account, int status, int genre, int categoryId, int handleKey) {
            this.account = account;
            this.status = status;
            this.genre = genre;
            this.categoryId = categoryId;
            this.handleKey = handleKey;
        }

        public void run() {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("handle_key", handleKey);
            int requestPageNo = 1;
            if (prevBookPager != null) {
                if (prevBookPager.getPage() < prevBookPager.getMaxPage()) {
                    requestPageNo = prevBookPager.getPage() + 1;
                    if (requestPageNo > prevBookPager.getMaxPage()) {
                        return;
                    }
                }
            }
            else { // 初回読み込み時に画像キャッシュをクリアする
                // Runs only on a first load, before any page of the new list is fetched.
                ImageManager.clearBookshelfImage();
            }
            try {
                int statusCode = status;
                if (status == 0) {
                    statusCode = 0;
                }
                else if (status == -1) {
                    statusCode = -1;
                }
                User user = null;
                // The own shelf is fetched with the stored account and password; another user's
                // shelf is fetched by the account name alone.
                if (BooklogUtil.isMyAccount(BookshelfActivity.this, currentUserAccount)) { // 自身のブックシェルフの場合
                    BooklogUser currentUser = BooklogUserManager.getCurrent(BookshelfActivity.this);
                    user = BooklogManager.getUsers(currentUser.getAccount(), currentUser.getPassword(), statusCode, genre, categoryId, requestPageNo, bookshelfHandler, BookshelfActivity.this);
                }
                else {
                    user = BooklogManager.getUsers(account, statusCode, genre, categoryId, requestPageNo, bookshelfHandler, BookshelfActivity.this);
                }
                if (user != null) {
                    BookPager bookPager = user.getShelf().getBookPager(0);
                    if (bookPager != null) {
                        List<Book> bookList = bookPager.getBookList();
                        if (bookList != null && bookList.size() > 0) {
                            // Every book is flagged as owned before the reply is serialised into
                            // the Bundle.
                            for (Book book : bookList) {
                                book.setHaving(true);
                            }
                        }
                    }
                    // A second request adds the account's categories. If it throws, the whole
                    // reply becomes that exception and the page already fetched is not sent.
                    List<Category> categoryList = BooklogManager.getCategories(account);
                    user.addCategoryList(categoryList);
                    bundle.putSerializable("users", user);
                } else {
                    bundle.putString("users", "NULL");
                }
            } catch (BooklogMaintenanceException e) {
                bundle.putSerializable("users", e);
            } catch (ConnectException e) {
                bundle.putSerializable("users", e);
            } catch (AuthenticationException e) {
                bundle.putSerializable("users", e);
            } catch (ConvertException e) {
                bundle.putSerializable("users", e);
            } catch (ResponseException e) {
                bundle.putSerializable("users", e);
            } catch (BooklogException e) {
                bundle.putSerializable("users", e);
            }
            message.setData(bundle);
            bookshelfHandler.sendMessage(message);
        }
    }

    /**
     * Fetches the account's categories and replies to narrowHandler under "search_category". The
     * list's runtime type must be Serializable, or the cast throws.
     */
    private class CategoryRequestThread extends Thread {
        private String account = null;
        private int handleKey = -1;

        public CategoryRequestThread(String account, int handleKey) {
            this.account = account;
            this.handleKey = handleKey;
        }

        public void run() {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("handle_key", handleKey);
            try {
                bundle.putSerializable("search_category", (Serializable)BooklogManager.getCategories(account));
            } catch (BooklogMaintenanceException e) {
                bundle.putSerializable("search_category", e);
            } catch (ConnectException e) {
                bundle.putSerializable("search_category", e);
            } catch (AuthenticationException e) {
                bundle.putSerializable("search_category", e);
            } catch (ConvertException e) {
                bundle.putSerializable("search_category", e);
            } catch (ResponseException e) {
                bundle.putSerializable("search_category", e);
            } catch (BooklogException e) {
                bundle.putSerializable("search_category", e);
            }
            message.setData(bundle);
            narrowHandler.sendMessage(message);
        }
    }

    /**
     * ブックシェルフ長押し処理 
     */
    private class OnBookshelfLongClickMenuListener implements DialogInterface.OnClickListener {
        private Book book = null;

        public OnBookshelfLongClickMenuListener(Book book) {
            this.book = book;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case LONG_CLICK_MENU_EDIT :
                tracker.trackEvent("bookshelfActivity", "button", "longEdit", -1);
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_EDIT, BookshelfActivity.this).start();
                break;
            case LONG_CLICK_MENU_REVIEW :
                tracker.trackEvent("bookshelfActivity", "button", "longReview", -1);
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_REVIEW, BookshelfActivity.this).start();
                break;
            case LONG_CLICK_MENU_RAKUTEN :
                tracker.trackEvent("bookshelfActivity", "button", "longRakuten", -1);
                BooklogUtil.startRakuten(book, BookshelfActivity.this);
                break;
            case LONG_CLICK_MENU_AMAZON :
                tracker.trackEvent("bookshelfActivity", "button", "longAmazon", -1);
                BooklogUtil.startAmazon(book, BookshelfActivity.this);
                break;
            case LONG_CLICK_MENU_DELETE :
                tracker.trackEvent("bookshelfActivity", "button", "longDelete", -1);
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                new DeleteBookThread(book, bookshelfHandler, HANDLE_KEY_DELETE_BOOK, BookshelfActivity.this).start();
                break;
            }
        }
    }

    /**
     * ブックシェルフ長押し処理 (楽天メニューなし)
     */
    private class OnBookshelfLongClickNoOutsideMenuListener implements DialogInterface.OnClickListener {
        private Book book = null;

        public OnBookshelfLongClickNoOutsideMenuListener(Book book) {
            this.book = book;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case LONG_CLICK_MENU_EDIT_2 :
                tracker.trackEvent("bookshelfActivity", "button", "longEdit", -1);
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_EDIT, BookshelfActivity.this).start();
                break;
            case LONG_CLICK_MENU_REVIEW_2 :
                tracker.trackEvent("bookshelfActivity", "button", "longReview", -1);
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                new ArchivesRequestThread(book, bookshelfHandler, HANDLE_KEY_BOOK_REVIEW, BookshelfActivity.this).start();
                break;
            case LONG_CLICK_MENU_AMAZON_2 :
                tracker.trackEvent("bookshelfActivity", "button", "longAmazon", -1);
                BooklogUtil.startAmazon(book, BookshelfActivity.this);
                break;
            case LONG_CLICK_MENU_DELETE_2 :
                BooklogUtil.showProgressDialog(R.string.message_please_wait, BookshelfActivity.this);
                tracker.trackEvent("bookshelfActivity", "button", "longDelete", -1);
                new DeleteBookThread(book, bookshelfHandler, HANDLE_KEY_DELETE_BOOK, BookshelfActivity.this).start();
                break;
            }
        }
    }
}
