/*
 * Lets the user write, change or clear the review of one book and reports the outcome to the
 * screen that started it. The book and, if present, the current review come in as intent extras,
 * and its text fills the field. Update posts the text, or null once clearing is confirmed, through
 * a PostReviewRequestThread whose reply reaches postReviewHandler. On success the activity
 * finishes with RESULT_OK and the returned review. Cancel and Back compare the field with the
 * review received at start and either ask before discarding or finish with RESULT_CANCELED.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputButtonClickListener;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputResultDialogClickListener;
import jp.co.alvelor.booklog.app.worker.PostReviewRequestThread;

public class EditReviewActivity extends Activity {

	// レビューテキスト
	private EditText editReview = null;
	
	// 表示中の本
	private Book book = null;
	
	// 現在表示中のレビュー
	private Review review = null;

	
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテンツのセットアップ
		setContentView(R.layout.review);
		setTitle(R.string.title_edit_review);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 10, this);
		tracker.trackPageView("/editReviewActivity");
		

		// Looked up before the extras are read, because restoring the review writes into this
		// field.
		editReview = (EditText) findViewById(R.id.edit_review);
		
		// 他の画面から受け取ったデータを復元
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// Read without a containsKey check, so a missing "book" extra leaves book null, and
			// that null is passed to the worker thread on update.
			book = (Book) extras.get("book");
			
			if (extras.containsKey("book_review")) {
				// 現在表示中のレビューを復元
				review = (Review) extras.get("book_review");
				
				// レビューテキストの復元
				String reviewDescription = review.getDescription();
				// Only a non-empty description is restored; setSelection with its length puts the
				// cursor at the end, e.g. index 40 for a 40-character review.
				if (reviewDescription != null && reviewDescription.length() > 0) {
					editReview.setText(reviewDescription);
					editReview.setSelection(reviewDescription.length());
				}			
			}
		}
		
		// 音声入力ボタンのクリックリスナーを設定
		ImageButton voiceInputButton = (ImageButton) findViewById(R.id.button_voice_input);
		voiceInputButton.setOnClickListener(new OnVoiceInputButtonClickListener(this));
		
		// レビューテキストの更新ボタンのクリックリスナーを設定
		Button updateButton = (Button) findViewById(R.id.button_update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String reviewDescription = editReview.getText().toString();
				
				// Clearing the field means deleting the review: OK posts null rather than an empty
				// string, and the dialog's Cancel has no listener, so it only closes the dialog.
				if (reviewDescription == null || reviewDescription.length() == 0) {
					
					// ユーザがレビューテキストを削除した状態で更新ボタンを押下された場合は、レビューの削除確認ダイアログを表示する
					AlertDialog.Builder builder = new AlertDialog.Builder(EditReviewActivity.this);
					builder.setTitle(R.string.dialog_title_review);
					builder.setMessage(R.string.message_delete_review);
					builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 編集中のレビューの情報を更新
								postReview(null);
							}
						}
					);
					builder.setNegativeButton(R.string.button_cancel, null);
					AlertDialog confirmDeleteDialog = builder.create();
					confirmDeleteDialog.show();
					
				} else {
					// 編集中のレビューの情報を更新
					postReview(reviewDescription);
				}
			}
		});

		// レビューテキストのキャンセルボタンのクリックリスナーを設定
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ユーザが編集したレビューの内容を確認して遷移
				checkInputReview();
			}
		});
	}
	
	/**
	 * 編集されたレビューは未保存のため「閉じる」ボタンが選択された際には、
	 * レビューに変更があった場合、編集破棄の確認ダイアログの表示します。
	 */
	private void checkInputReview() {
		// String.equals is exact, so a review saved as "Great" and a field holding "Great " differ
		// and the discard dialog appears.
		String reviewDescription = editReview.getText().toString();
		
		// With no review passed in ("book_review"), or a null stored description, the text counts
		// as unchanged only if the field is also empty.
		if (review == null || review.getDescription() == null) {
			if (reviewDescription != null && reviewDescription.length() > 0) {
				// 編集破棄の確認ダイアログを表示
				showCloseConfirmDialog();
			} else {
				// レビューに変更なしの場合は遷移先に通知して終了
				finishForCancel();
			}
		} else if (!review.getDescription().equals(reviewDescription)) {
			// 編集破棄の確認ダイアログを表示
			showCloseConfirmDialog();
		} else {
			// レビューに変更なしの場合は遷移先に通知して終了
			finishForCancel();
		}
	}
	
	/**
	 * 「キャンセル」として編集画面を終了します。
	 */
	private void finishForCancel() {
		// No data intent is set, so the caller gets no review back.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * レビューの更新要求ハンドラ
	 */
	private Handler postReviewHandler = new Handler() {
		// Runs on the main thread, where the activity object and this Handler are created; the
		// progress dialog is closed first in every branch.
		public void handleMessage(Message msg) {
			
			// プログレスダイアログの終了
			BooklogUtil.closeProgressDialog(EditReviewActivity.this);
			
			android.os.Bundle bundle = msg.getData();
			// Checked in order: result, then exception, then a generic toast; only the result
			// branch calls finish here.
			if (bundle.containsKey("post_review_result")) {
				BooklogResult result = (BooklogResult) bundle.get("post_review_result");
				
				// 編集したレビュー情報を取得
				Review resultReview = (Review) result.getResultObject("review");
				
				// 遷移元にレビュー情報と一緒に終了
				Intent intent = new Intent();
				// The review from the response is returned, not the field text, under the same key
				// onCreate reads.
				intent.putExtra("book_review", resultReview);

				// 結果をセットして終了
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (bundle.containsKey("exception")) {
				Exception exception = (Exception) bundle.get("exception");
				BooklogUtil.checkErrorResponseObject(exception, EditReviewActivity.this);
			}
			else {
				Toast.makeText(EditReviewActivity.this,
						R.string.error_message_post_review_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * レビューを更新します。
	 * @param newReviewDescription 編集後のレビューテキスト（削除の場合はnull）
	 */
	private void postReview(String newReviewDescription) {
		
		// プログレスダイアログの表示
		BooklogUtil.showProgressDialog(R.string.message_please_wait, this);
		
		// レビューの送信
		Thread thread = new PostReviewRequestThread(book, newReviewDescription, postReviewHandler, this);
		// The progress dialog is shown before the thread starts, so it is already up before the
		// handler can close it.
		thread.start();
	}
	
	/**
	 * 編集破棄の確認ダイアログを表示します。
	 */
	private void showCloseConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_review);
		builder.setMessage(R.string.message_close_edit_review);
		builder.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				// Same effect as finishForCancel, RESULT_CANCELED with no data; the negative
				// button only closes the dialog and editing goes on.
				public void onClick(DialogInterface dialog, int which) {
					// 遷移先に通知して終了
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		);
		builder.setNegativeButton(R.string.button_cancel, null);
		AlertDialog confirmDeleteDialog = builder.create();
		confirmDeleteDialog.show();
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
		// Only voice input is handled here. Every code still reaches super below.
		case BooklogConstants.REQUEST_CODE_VOICE_INPUT:
			// 音声入力の結果
			if (resultCode == Activity.RESULT_OK) {
				// Array and list keep the same order, so a row's position in the dialog matches
				// the list index given to the listener; any other result code only shows a toast.
				ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");

				String[] resultArray = results.toArray(new String[results.size()]);

				// 音声入力結果の選択ダイアログを表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title_voice_input);
				builder.setItems(resultArray, new OnVoiceInputResultDialogClickListener(results, editReview));
				AlertDialog resultDialog = builder.create();
				resultDialog.show();
			} else {
				Toast.makeText(this,
						R.string.error_message_voice_input_failed,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * キーイベントを制御します。
	 * @param event キーイベント
	 * @return キーイベントを処理した場合はfalse
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down runs the same unsaved-change check as Cancel and skips super for that
		// event; key-up events and other keys go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// ユーザが編集したレビューの内容を確認して遷移
				checkInputReview();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
