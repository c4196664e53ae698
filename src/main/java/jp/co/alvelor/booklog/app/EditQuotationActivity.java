/*
 * Shows the quotations already stored for one book and lets the user add more, each with an
 * optional page number. The book and current list arrive in intent extras and are drawn as rows by
 * createQuotationItemView. Update checks the text and page, then posts through a
 * PostQuotationThread. postQuotationHandler appends the returned quotation to quotationList and
 * the layout and clears the inputs, so several quotations can be added in one visit. quotationList
 * is shared by onCreate, the handler and finishForOK, which Cancel and Back both use to return
 * RESULT_OK with the list.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Quotation;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputButtonClickListener;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputResultDialogClickListener;
import jp.co.alvelor.booklog.app.worker.PostQuotationThread;

public class EditQuotationActivity extends Activity {

	// ページ数未入力値
	private final static int INVALID_PAGE_NUM = -1;

	
	// 引用入力テキスト
	private EditText editQuotation = null;
	
	// ページ数入力テキスト
	private EditText editPage = null;
	
	// 音声入力ボタン
	private ImageButton voiceInputButton = null;

	// 表示中の本
	private Book book = null;
	
	// 現在表示中の引用リスト
	private ArrayList<Quotation> quotationList = null;

	
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテンツのセットアップ
		setContentView(R.layout.quotation);
		setTitle(R.string.title_edit_quotation);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 10, this);
		tracker.trackPageView("/editQuotationActivity");
		

		// 音声入力ボタンのクリックリスナーを設定
		voiceInputButton = (ImageButton) findViewById(R.id.button_voice_input);
		voiceInputButton.setOnClickListener(new OnVoiceInputButtonClickListener(this));

		// 引用入力テキストのFocusChangeListenerを設定
		editQuotation = (EditText) findViewById(R.id.edit_quotation);
		// Paired with the page field's listener below, which does the opposite, so the voice
		// button is usable while the quotation is being typed and not while the page is.
		editQuotation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				// 引用入力テキストにフォーカスがある時のみ、音声入力ボタンを有効化
				if (hasFocus) {
					voiceInputButton.setEnabled(true);
				} else {
					voiceInputButton.setEnabled(false);
				}
			}
		});

		LinearLayout layoutQuotation = (LinearLayout) findViewById(R.id.layout_quotation);
		
		// 他の画面から受け取ったデータを復元
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// Read without a containsKey check, so without a "book" extra book stays null and is
			// passed as such to the worker thread.
			book = (Book) extras.get("book");
			
			// The stored quotations are drawn in list order; without this key quotationList stays
			// null until the handler creates it on the first successful post.
			if (extras.containsKey("book_quotation_list")) {
				// 現在表示中の引用リストを復元
				quotationList = (ArrayList<Quotation>) extras.get("book_quotation_list");
				for (Quotation quotation : quotationList) {
					View quotationItemView = createQuotationItemView(quotation);
					layoutQuotation.addView(quotationItemView);
				}
			}
		}
		
		// 引用ページ数入力テキストのFocusChangeListenerを設定
		editPage = (EditText) findViewById(R.id.edit_page);
		editPage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					voiceInputButton.setEnabled(false);
				} else {
					voiceInputButton.setEnabled(true);
				}
			}
		});
		
		// 引用入力テキストの更新ボタンのクリックリスナーを設定
		Button updateButton = (Button) findViewById(R.id.button_update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String quotationDescription = editQuotation.getText().toString();
				
				// 引用入力がなければ何もせず終了
				if (quotationDescription == null || quotationDescription.length() <= 0) {
					// An empty quotation ends the click silently, even if a page number was typed.
					return ;
				}

				// Stays -1 when the page field is blank, so a quotation without a page is posted
				// with -1 rather than rejected.
				int page = INVALID_PAGE_NUM;

				// ページ番号を設定
				String pageStr = editPage.getText().toString();
				if (pageStr != null && pageStr.length() > 0) {
					// Pages below 1 are rejected before posting. For example, "0" shows the error
					// dialog, while "12" is posted as page 12. A number too long for an int is
					// rejected the same way.
					try {
						page = Integer.parseInt(pageStr);
					} catch (NumberFormatException e) {
						page = 0;
					}
					
					// ページ番号が1未満はNG
					if (page < 1) {
						// エラーメッセージ
						AlertDialog.Builder builder = new AlertDialog.Builder(EditQuotationActivity.this);
						builder.setTitle(R.string.dialog_title_error);
						builder.setMessage(R.string.error_message_page_num_is_invalid);
						builder.setPositiveButton(R.string.button_ok, null);
						AlertDialog confirmDeleteDialog = builder.create();
						confirmDeleteDialog.show();
						
						// Returning here keeps both fields as typed so only the page needs
						// correcting.
						return ;
					}
				}

				// 編集中の引用を更新
				postQuotation(quotationDescription, page);
			}
		});

		// 引用入力テキストのキャンセルボタンのクリックリスナーを設定
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// Cancel does not undo anything: every quotation already returned by the handler is in
			// quotationList, so closing reports RESULT_OK with that list.
			public void onClick(View v) {
				// 閉じる
				finishForOK();
			}
		});
	}

	/**
	 * 他のActivityのFinishによる戻りを処理します。
	 * @param requestCode このActivityを終了させるためのリクエストコード
	 * @param resultCode 終了させるActivityのresultコード
	 * @param data 終了させるActivityから送信されるデータ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case BooklogConstants.REQUEST_CODE_VOICE_INPUT:
				// 音声入力の結果
				if (resultCode == Activity.RESULT_OK) {
					// 音声入力結果の文字列リストを取得
					ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
	
					String[] resultArray = results.toArray(new String[results.size()]);
	
					// 音声入力結果の選択ダイアログを表示
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.dialog_title_voice_input);
					// The pick list is tied to editQuotation, never to the page field.
					builder.setItems(resultArray, new OnVoiceInputResultDialogClickListener(results, editQuotation));
					AlertDialog resultDialog = builder.create();
					resultDialog.show();
				} else {
					// 音声入力失敗のメッセージを表示
					Toast.makeText(this,
							R.string.error_message_voice_input_failed,
							Toast.LENGTH_SHORT).show();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 引用の更新要求ハンドラ
	 */
	private Handler postQuotationHandler = new Handler() {
		// Created with the activity object on the main thread, so this runs there; the progress
		// dialog from postQuotation is closed before any branch.
		public void handleMessage(Message msg) {
			
			// プログレスダイアログの終了
			BooklogUtil.closeProgressDialog(EditQuotationActivity.this);
			
			android.os.Bundle bundle = msg.getData();
			if (bundle.containsKey("post_quotation_result")) {
				BooklogResult result = (BooklogResult) bundle.get("post_quotation_result");
				
				// 追加された引用を取得
				Quotation newQuotation = (Quotation) result.getResultObject("quote");
				
				// Created here when the screen opened without a list, so the first added quotation
				// is still handed back by finishForOK.
				if (quotationList == null) {
					quotationList = new ArrayList<Quotation>();
				}
				
				// 引用リストに引用を追加
				quotationList.add(newQuotation);
	
				// 追加された引用をViewに追加
				View quotationItemView = createQuotationItemView(newQuotation);
				// The new row goes after all existing rows, matching its place at the end of
				// quotationList.
				LinearLayout layoutQuotation = (LinearLayout) findViewById(R.id.layout_quotation);
				layoutQuotation.addView(quotationItemView);
	
				// ソフトキーボードを閉じる
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// After hiding the keyboard and clearing both fields, focus returns to the
				// quotation field, whose focus listener re-enables the voice button, ready for the
				// next entry.
				inputMethodManager.hideSoftInputFromWindow(editQuotation.getWindowToken(), 0);
	
				// 引用入力テキストを消去
				editQuotation.setText(null);
	
				// 引用ページ入力テキストを消去
				editPage.setText(null);
				
				// 引用入力テキストにフォーカスを移動
				editQuotation.requestFocus();
	
				// 更新メッセージを表示
				BooklogUtil.notify(EditQuotationActivity.this.getString(R.string.message_quotation_updated), EditQuotationActivity.this);
			}
			else if (bundle.containsKey("exception")) {
				Exception exception = (Exception) bundle.get("exception");
				BooklogUtil.checkErrorResponseObject(exception, EditQuotationActivity.this);
			}
			else {
				// In both failure branches the typed text and page stay in the fields, so Update
				// can be pressed again.
				Toast.makeText(EditQuotationActivity.this,
						R.string.error_message_post_quotation_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 引用を更新します。
	 * @param description 引用テキスト
	 * @param page ページ番号(未入力の場合は-1)
	 */
	private void postQuotation(String description, int page) {

		// プログレスダイアログの表示
		BooklogUtil.showProgressDialog(R.string.message_please_wait, this);
		
		// 引用の送信
		Thread postQuotationThread = new PostQuotationThread(book, description, page, postQuotationHandler, this);
		postQuotationThread.start();
	}
	
	/**
	 * 「閉じる」として編集画面を終了します。
	 */
	private void finishForOK() {
		// 遷移先に更新された引用リストと一緒に終了
		Intent intent = new Intent();
		// If no list was passed in and nothing was added, quotationList is still null and the
		// extra carries null.
		intent.putExtra("book_quotation_list", quotationList);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Inflates one row for the list. A page above 0 is shown as a suffix, e.g. page 12 gives "
	 * (P12)"; 0 or the blank marker -1 leaves the page text empty.
	 */
	private View createQuotationItemView(Quotation quotation) {
		View quotationItemView = LayoutInflater.from(this).inflate(R.layout.quotation_item, null);
		
		// 引用リストにリスト項目を作成
		TextView quotationTextView = (TextView) quotationItemView.findViewById(R.id.text_quotation);
		quotationTextView.setText(quotation.getDescription());
		
		TextView pageView = (TextView) quotationItemView.findViewById(R.id.text_page);
		if (quotation.getPage() > 0) {
			pageView.setText(" (P" + quotation.getPage() + ")");
		} else {
			pageView.setText(null);
		}
		
		return quotationItemView;
	}

	/**
	 * キーイベントを制御します。
	 * @param event キーイベント
	 * @return キーイベントを処理した場合はfalse
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down is handled like Cancel, via finishForOK, and super is not called for it,
		// so it returns RESULT_OK with the list; other keys and key-up events go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// 「閉じる」として終了
				finishForOK();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
