/*
 * Lets the user type a keyword, pick a genre from a spinner and run a book search on a background
 * thread. The click handler maps the spinner label to an index, shows a progress dialog and starts
 * BookSearchThread, which calls BooklogManager and posts the outcome to searchKeywordHandler in
 * one Bundle. The handler runs on the main thread. It opens SearchResultActivity for a non-empty
 * result, otherwise reports maintenance, connection failure or no results, and then closes the
 * progress dialog. An intent extra "spinner_default" equal to "Shelf_Search" preselects a spinner
 * entry.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.util.StringUtil;

public class SearchKeywordActivity extends Activity {
	private static final int HANDLE_KEY_KEYWORD_SEARCH = 1;
	/**
	 * Set from the intent in onCreate and read by createGenreSpinner, so it must be assigned
	 * before that call.
	 */
	private String spinnerDefault = "";

	/**
	 * Created while the activity is being constructed on the main thread, so messages posted by
	 * BookSearchThread are handled there, where views and dialogs can be touched.
	 */
	private Handler searchKeywordHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();

			// A message without "handle_key" gets -1 and falls to default, which still closes the
			// progress dialog.
			int handleKey = -1;
			if (data.containsKey("handle_key")) {
				handleKey = data.getInt("handle_key");
			}

			switch (handleKey) {
			case HANDLE_KEY_KEYWORD_SEARCH:
				// The thread stores one of four kinds of value under "bookpager": a BookPager,
				// either of two exception types, or the string "NULL" for an empty or missing
				// result, which lands in the last branch.
				Object responseBookPager = data.get("bookpager");
				if (responseBookPager instanceof BookPager) {
					// 検索に行って、その結果を検索結果Activityに表示するためにそちらのActivityを開く
					startSearchResultActivity(data.getString("search_keyword"),
							data.getString("search_index"),
							(BookPager) responseBookPager);
				} else if(responseBookPager instanceof BooklogMaintenanceException) {
					BooklogUtil.showMaintenanceDialog(SearchKeywordActivity.this);
				} else if(responseBookPager instanceof ConnectException) {
					BooklogUtil.showToast(R.string.error_message_connection_failed, SearchKeywordActivity.this);
				} else {
					// 検索結果がありません。
					BooklogUtil.showToast(R.string.message_no_results_found,
							SearchKeywordActivity.this);
				}
				break;
			default:
				break;
			}
			// Reached for every message this handler receives, whatever its key or outcome, so the
			// dialog opened by the click is dismissed here.
			BooklogUtil.closeProgressDialog(SearchKeywordActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.search_keyword);

		setTitle(R.string.title_search_keyword);

		// AdMobの処理
		if (BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
			AdView adView;
			adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

		final Intent intent = getIntent();
		if (intent != null) {
			if (intent.getStringExtra("spinner_default") != null) {
				if(intent.getStringExtra("spinner_default").equals("Shelf_Search")){
					spinnerDefault = "Shelf_Search";
				}
			}
		}
		createGenreSpinner();

		final EditText editText = (EditText) findViewById(R.id.edit_search_keyword);
		Button btnSearch = (Button) findViewById(R.id.button_search_keyword);
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String keyword = null;
				// keyword stays null when the field has no text, and isNullOrEmpty then skips the
				// search.
				if (editText.getText() != null) {
					keyword = editText.getText().toString();
				}
				if (!StringUtil.isNullOrEmpty(keyword)) {
					Spinner spinnerGenre = (Spinner) findViewById(R.id.spinner_genre);
					String index = BooklogUtil.getGenreValue(spinnerGenre
							.getSelectedItem().toString(),
							SearchKeywordActivity.this);
					// An author search is sent as a Books search with a prefixed keyword: input "
					// abc " becomes "author: abc " and, after the trim below, "author: abc".
					if(index.equals("Books_Author")){
						index = "Books";
						keyword = "author:" + keyword;
					}
					// ローディングダイアログを表示させる
					BooklogUtil.showProgressDialog(R.string.message_searching,
							SearchKeywordActivity.this);
					// [キーワード　>>　インデックス　>>　ハンドルキー]
					new BookSearchThread(keyword.trim(), index,
							HANDLE_KEY_KEYWORD_SEARCH).start();
				}
			}
		});

		// キーワード入力に自動的にフォーカスを当て、ソフトキーボードを表示
		BooklogUtil.showSoftInput(searchKeywordHandler, this, editText);
	}

	/**
	 * Passes the keyword and index on with the pager, so the result activity can request later
	 * pages of the same query.
	 */
	private void startSearchResultActivity(String searchKeyword,
			String searchIndex, BookPager bookPager) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("search_keyword", searchKeyword);
		intent.putExtra("search_index", searchIndex);
		intent.putExtra("bookpager", bookPager);
		startActivity(intent);
	}

	private void createGenreSpinner() {
		Spinner spinnerGenre = (Spinner) findViewById(R.id.spinner_genre);
		ArrayAdapter<CharSequence> adapterGenre = ArrayAdapter
				.createFromResource(this, R.array.genre,
						android.R.layout.simple_spinner_item);
		adapterGenre
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerGenre.setAdapter(adapterGenre);
		// Position 6 is the seventh entry of R.array.genre; it is selected only when the caller
		// asked for "Shelf_Search".
		if(spinnerDefault.equals("Shelf_Search")){
			spinnerGenre.setSelection(6);
		}
	}

	/**
	 * Runs one search off the main thread and reports through searchKeywordHandler; the handle key
	 * is echoed back in the Bundle so the handler can pick its branch.
	 */
	private class BookSearchThread extends Thread {
		private String keyword = null;
		private String index = null;
		private int handleKey = -1;

		public BookSearchThread(String keyword, String index, int handleKey) {
			this.keyword = keyword;
			this.index = index;
			this.handleKey = handleKey;
		}

		@Override
		public void run() {
			Message message = new Message();
			Bundle data = new Bundle();
			data.putInt("handle_key", handleKey);

			try {
				BookPager bookPager = null;
				// "Shelf_Search" uses the shelf request, which takes no page number; every other
				// index asks for page 1.
				if(index.equals("Shelf_Search")){
					bookPager = BooklogManager.requestShelfSearch(keyword,
						searchKeywordHandler,  SearchKeywordActivity.this);
					data.putString("search_keyword", keyword);
					data.putString("search_index", index);
				} else {
					bookPager = BooklogManager.requestSearch(keyword, index, 1,
						searchKeywordHandler, SearchKeywordActivity.this);
					data.putString("search_keyword", keyword);
					data.putString("search_index", index);
				}

				// Only a pager with at least one book counts as a result; a null pager, a null
				// list and an empty list all become the "NULL" string.
				if (bookPager != null && bookPager.getBookList() != null
						&& bookPager.getBookList().size() > 0) {
					data.putSerializable("bookpager", bookPager);
				} else {
					data.putString("bookpager", "NULL");
				}
			} catch (BooklogMaintenanceException e) {
				// Both exception types go into the Bundle under the same key as a result, so the
				// handler tells them apart by type.
				data.putSerializable("bookpager", e);
			} catch (ConnectException e) {
				data.putSerializable("bookpager", e);
			}

			message.setData(data);
			searchKeywordHandler.sendMessage(message);
		}
	}
}
