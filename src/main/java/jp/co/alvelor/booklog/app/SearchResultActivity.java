/*
 * Shows a paged list of search results and loads further pages on demand. onCreate fills
 * SearchResultAdapter from the BookPager passed in the intent, appends a SEE_MORE marker row when
 * more pages exist, and starts a thread to fetch cover images. Tapping the marker starts
 * BookSearchThread for the next page; its Bundle reaches searchResultHandler, which swaps the old
 * marker for the new books plus, while pages remain and fewer than MAX_SEARCH_RESULT_SIZE rows are
 * shown, a new marker. prevBookPager links the two: each accepted page replaces it, and the next
 * click reads its page number.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.List;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.util.SmallBookImageType;
import jp.co.alvelor.booklog.app.widget.SearchResultAdapter;
import jp.co.alvelor.booklog.app.worker.MultiBookImageRequestThread;
import jp.co.alvelor.booklog.util.StringUtil;

public class SearchResultActivity extends Activity{
	private static final int HANDLE_KEY_SEARCH_RESULT = 1;
	private static final int HANDLE_KEY_BOOK_IMAGE_DIALOG = 2;
	/**
	 * Row count at which no further SEE_MORE marker is offered; checked in the handler only, not
	 * for the first page.
	 */
	private static final int MAX_SEARCH_RESULT_SIZE = 100;
	/**
	 * Last page accepted; its page number decides which page the next SEE_MORE click requests.
	 */
	private BookPager prevBookPager = null;
	private SearchResultAdapter searchResultAdapter = null;
	GoogleAnalyticsTracker tracker;
	
	private Handler searchResultHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			
			int handleKey = data.getInt("handle_key");

			switch(handleKey) {
			case HANDLE_KEY_SEARCH_RESULT:
				if(data.containsKey("bookpager")) {
					Object responseBookPager = data.get("bookpager");
					if(responseBookPager instanceof BookPager) {
						BookPager bookPager = (BookPager)responseBookPager;
						List<Book> bookList = bookPager.getBookList();
						
						if(bookList != null && bookList.size() > 0) {
							// The count is taken before removeSeeMoreItem, so the current marker
							// row is included: 40 books plus a marker is 41, and 20 new books give
							// 61, under 100, so a marker is appended if page is below maxPage.
							final int totalResultCount = searchResultAdapter.getCount() + bookList.size();
							if(bookPager.getPage() < bookPager.getMaxPage()
									&& totalResultCount < MAX_SEARCH_RESULT_SIZE) {
								
								// Appending to bookList puts the marker after the new books,
								// keeping it the last row, which is the only row removeSeeMoreItem
								// checks.
								bookList.add(new Book(BookType.SEE_MORE));
							}
							
							// The old marker is removed only when a non-empty page arrived; an
							// empty page leaves the list and its marker untouched.
							removeSeeMoreItem();
							// 本のリストを一つずつ追加していく
							for(Book book : bookList) {
								searchResultAdapter.add(book);
							}
							// 取得したBookPagerデータを記憶
							prevBookPager = bookPager;
						}
					} else {
						// Covers the "NULL" string and any exception the thread stored under
						// "bookpager".
						BooklogUtil.checkErrorResponseObject(responseBookPager, SearchResultActivity.this);
					}
				}
				break;
			case HANDLE_KEY_BOOK_IMAGE_DIALOG:
				BooklogUtil.showBookImageDialog(msg, SearchResultActivity.this);
				break;
			// 本の画像を表示したときなどにこのHandleKeyが飛んでくるので、Viewのリフレッシュを行う。
			case BooklogConstants.HANDLE_KEY_REFRESH_ACTIVITY:
				refreshListView();
				// An image refresh ends no request: a page still loading keeps its dialog.
				return;
			}

			// Closed for every other message.
			BooklogUtil.closeProgressDialog(SearchResultActivity.this);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 画面構成が変わったときに書影ダイアログを再描画する
		super.onConfigurationChanged(newConfig);
		BooklogUtil.redrawBookImageDialog(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		// AdMobの処理
		if (BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
			AdView adView;
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}
		
		// アクセス解析
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
		tracker.trackPageView("/searchResultActivity");
		
		// Paired with setSearchResultActivity(null) in onDestroy.
		BooklogUtil.setSearchResultActivity(this);

		// 検索結果にセットされている書影をクリア
		ImageManager.clearSearchedBookImage();
		
		// intentからBundleを受け取る
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			// 検索キーワードを取得
			final String searchKeyword = bundle.getString("search_keyword");
			// タイトルに入れる
			this.setTitle("[" + searchKeyword + "] " + getText(R.string.text_search_result));
			final String searchIndex = bundle.getString("search_index");
			// SearchKeywordActivity sends a pager only when it holds at least one book.
			final BookPager bookPager = (BookPager)bundle.get("bookpager");
			
			final ListView searchResultView = (ListView)findViewById(R.id.search_result_list);
			searchResultAdapter = new SearchResultAdapter(this, R.layout.search_result_item, searchResultHandler,
					2,tracker);
			searchResultView.setAdapter(searchResultAdapter);
			
			List<Book> bookList = bookPager.getBookList();
			if(bookList != null && bookList.size() > 0) {
				// The adapter was just created and is empty, so this call finds nothing to remove.
				removeSeeMoreItem();
				
				// Unlike the handler, no MAX_SEARCH_RESULT_SIZE check is made for the first page.
				if(bookPager.getPage() < bookPager.getMaxPage()) {
					bookList.add(new Book(BookType.SEE_MORE));
				}
				// 本のリストを一つずつ追加していく
				for(Book book : bookList) {
					searchResultAdapter.add(book);
				}
			}

			// 続きを見るの時の挙動
			searchResultView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// アイテムを取得(Bookクラス)
					Book book = (Book)searchResultAdapter.getItem(position);

					if(book.getBookType() == BookType.SEE_MORE) {
						// prevBookPagerから次の検索をしていきます。
						int page = -1;
						if(prevBookPager.getPage() < prevBookPager.getMaxPage()) {
							page = prevBookPager.getPage() + 1;
						}

						//ローディングダイアログを表示させる
						BooklogUtil.showProgressDialog(R.string.message_please_wait, SearchResultActivity.this);
						// [キーワード　>>　インデックス　>>　ページ番号　>>　ハンドルキー]
						new BookSearchThread(searchKeyword, searchIndex, page, HANDLE_KEY_SEARCH_RESULT).start();
					}
				}
			});

			// Set after the listener is installed; the listener reads prevBookPager only when a
			// row is clicked, which cannot happen before onCreate returns.
			prevBookPager = bookPager;

			// 書影を取得するスレッドを起動
			if(bookList != null && bookList.size() > 0) {
				(new MultiBookImageRequestThread(bookList,
						SmallBookImageType.SEARCH_RESULT, searchResultHandler, this)).start();
			}
		} else {
			setTitle(R.string.title_search_result_no_keyword);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the searched covers again as the activity goes away, matching the clear done in
		// onCreate.
		ImageManager.clearSearchedBookImage();
		BooklogUtil.setSearchResultActivity(null);
	}
	
	/**
	 * Marks the first book whose asin matches; no view is refreshed here, so refreshListView is
	 * needed for the change to show.
	 */
	public void setHaving(String asin, boolean having) {
		if(!StringUtil.isNullOrEmpty(asin)) {
			int bookCount = searchResultAdapter.getCount();
			if(bookCount > 0) {
				for(int i = 0; i < bookCount; i++) {
					Book book = (Book)searchResultAdapter.getItem(i);
					if(asin.equals(book.getAsin())) {
						book.setHaving(having);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * notifyDataSetChanged tells the list the data changed; invalidateViews also forces rows
	 * already on screen to be redrawn.
	 */
	public void refreshListView() {
		searchResultAdapter.notifyDataSetChanged();
		ListView searchResultView = (ListView)findViewById(R.id.search_result_list);
		searchResultView.invalidateViews();
	}

	/**
	 * Checks only the last row, relying on the marker always being appended at the end of the
	 * list.
	 */
	private void removeSeeMoreItem() {
		Book lastBook;
		if(searchResultAdapter.getCount() > 0) {
			lastBook = (Book)searchResultAdapter.getItem(searchResultAdapter.getCount()-1);
			if(lastBook.getBookType() == BookType.SEE_MORE) {
				searchResultAdapter.remove(lastBook);
			}
		}
	}
	
	/**
	 * Fetches one page of an existing query and posts it to searchResultHandler under the given
	 * handle key; the keyword and index are not echoed, since the click listener already holds
	 * them.
	 */
	private class BookSearchThread extends Thread {
		private String keyword = null;
		private String index = null;
		private int page = -1;
		private int handleKey = -1;

		public BookSearchThread(String keyword, String index, int page, int handleKey) {
			this.keyword = keyword;
			this.index = index;
			this.page = page;
			this.handleKey = handleKey;
		}

		@Override
		public void run() {
			Message message = new Message();
			Bundle data = new Bundle();
			data.putInt("handle_key", handleKey);
			
			try{
				BookPager bookPager = null;
				if(index.equals("Shelf_Search")){
					bookPager = BooklogManager.requestShelfSearch(keyword, page,
						searchResultHandler, SearchResultActivity.this);
				} else {
					bookPager = BooklogManager.requestSearch(keyword, index, page,
						searchResultHandler, SearchResultActivity.this);
				}
				
				// Any non-null pager is sent, even one with an empty list; the handler ignores
				// such a page.
				if (bookPager != null) {
					data.putSerializable("bookpager", bookPager);
				} else {
					data.putString("bookpager", "NULL");
				}
			} catch (BooklogMaintenanceException e) {
				data.putSerializable("bookpager", e);
			} catch (ConnectException e) {
				data.putSerializable("bookpager", e);
			} catch (Exception e) {
				data.putSerializable("bookpager", e);
			}

			message.setData(data);
			searchResultHandler.sendMessage(message);
		}
	}
}
