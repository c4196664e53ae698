/*
 * Lets the user edit, clear or abandon the private memo of one book and reports the outcome to the
 * screen that started it. The book and, if present, the current memo come in through intent
 * extras, and the memo text fills the field. Update posts the text, or null once the user confirms
 * clearing it, on a PostProtectedMemoThread whose reply reaches postProtectedMemoHandler. On
 * success that handler finishes with RESULT_OK and the returned memo. Cancel and Back compare the
 * field with the memo received at start and either ask before discarding or finish with
 * RESULT_CANCELED.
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
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputButtonClickListener;
import jp.co.alvelor.booklog.app.widget.OnVoiceInputResultDialogClickListener;
import jp.co.alvelor.booklog.app.worker.PostProtectedMemoThread;

public class EditProtectedMemoActivity extends Activity {

	// 非公開メモテキスト
	private EditText editProtectedMemo = null;
	
	// 表示中の本
	private Book book = null;
	
	// 現在表示中の非公開メモ
	private ProtectedMemo protectedMemo = null;

	
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// コンテンツのセットアップ
		setContentView(R.layout.protected_memo);
		setTitle(R.string.title_edit_protected_memo);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", 10, this);
		tracker.trackPageView("/editProtectedMemoActivity");
		

		// Looked up before the extras are read, because restoring the memo writes its text into
		// this field.
		editProtectedMemo = (EditText) findViewById(R.id.edit_protected_memo);
		
		// 他の画面から受け取ったデータを復元
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// Read without a containsKey check, so a missing "book" extra leaves book null, and
			// that null is what the worker thread would receive.
			book = (Book) extras.get("book");
			
			if (extras.containsKey("book_protected_memo")) {
				// 現在表示中の非公開メモを復元
				protectedMemo = (ProtectedMemo) extras.get("book_protected_memo");
				
				// 非公開メモテキストの復元
				String protectedMemoDescription = protectedMemo.getDescription();
				// A null or empty stored description leaves the field blank. Otherwise the cursor
				// is moved past the last character: a 12-character memo gives setSelection(12), so
				// typing continues at the end.
				if (protectedMemoDescription != null && protectedMemoDescription.length() > 0) {
					editProtectedMemo.setText(protectedMemoDescription);
					editProtectedMemo.setSelection(protectedMemoDescription.length());
				}			
			}
		}
		
		// 音声入力ボタンのクリックリスナーを設定
		ImageButton voiceInputButton = (ImageButton) findViewById(R.id.button_voice_input);
		voiceInputButton.setOnClickListener(new OnVoiceInputButtonClickListener(this));
		
		// 非公開メモテキストの更新ボタンのクリックリスナーを設定
		Button updateButton = (Button) findViewById(R.id.button_update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String protectedMemoDescription = editProtectedMemo.getText().toString();
				
				// An empty field is treated as a delete request: after OK, null is posted instead
				// of an empty string. The dialog's Cancel has no listener, so it only closes the
				// dialog and nothing is sent.
				if (protectedMemoDescription == null || protectedMemoDescription.length() == 0) {
					
					// ユーザが非公開メモテキストを削除した状態で更新ボタンを押下された場合は、非公開メモの削除確認ダイアログを表示する
					AlertDialog.Builder builder = new AlertDialog.Builder(EditProtectedMemoActivity.this);
					builder.setTitle(R.string.dialog_title_protected_memo);
					builder.setMessage(R.string.message_delete_protected_memo);
					builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 編集中の非公開メモの情報を更新
								postProtectedMemo(null);
							}
						}
					);
					builder.setNegativeButton(R.string.button_cancel, null);
					AlertDialog confirmDeleteDialog = builder.create();
					confirmDeleteDialog.show();
					
				} else {
					// 編集中の非公開メモの情報を更新
					postProtectedMemo(protectedMemoDescription);
				}
			}
		});

		// 非公開メモテキストのキャンセルボタンのクリックリスナーを設定
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ユーザが編集した非公開メモの内容を確認して遷移
				checkInputProtectedMemo();
			}
		});
	}
	
	/**
	 * 編集された非公開メモは未保存のため「閉じる」ボタンが選択された際には、
	 * 非公開メモに変更があった場合、編集破棄の確認ダイアログの表示します。
	 */
	private void checkInputProtectedMemo() {
		// The comparison is exact: String.equals treats a stored "Good" and a typed "Good " as
		// different, so even an added trailing space brings up the discard dialog.
		String protectedMemoDescription = editProtectedMemo.getText().toString();
		
		// With no memo passed in, or one without text, any non-empty text counts as an unsaved
		// change.
		if (protectedMemo == null || protectedMemo.getDescription() == null) {
			if (protectedMemoDescription != null && protectedMemoDescription.length() > 0) {
				// 編集破棄の確認ダイアログを表示
				showCloseConfirmDialog();
			} else {
				// 非公開メモに変更なしの場合は遷移先に通知して終了
				finishForCancel();
			}
		} else if (!protectedMemo.getDescription().equals(protectedMemoDescription)) {
			// 編集破棄の確認ダイアログを表示
			showCloseConfirmDialog();
		} else {
			// 非公開メモに変更なしの場合は遷移先に通知して終了
			finishForCancel();
		}
	}
	
	/**
	 * 「キャンセル」として編集画面を終了します。
	 */
	private void finishForCancel() {
		// No data intent is attached, so a cancelled edit returns no memo.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * 非公開メモの更新要求ハンドラ
	 */
	private Handler postProtectedMemoHandler = new Handler() {
		// The Handler is created with the activity object on the main thread, so this runs there
		// and may show dialogs and finish the activity. The progress dialog from postProtectedMemo
		// is closed before any branch.
		public void handleMessage(Message msg) {
			
			// プログレスダイアログの終了
			BooklogUtil.closeProgressDialog(EditProtectedMemoActivity.this);
			
			android.os.Bundle bundle = msg.getData();
			// A result key is checked before an exception key; a message carrying neither shows a
			// generic failure toast and leaves the screen open so Update can be pressed again.
			if (bundle.containsKey("post_protected_memo_result")) {
				BooklogResult result = (BooklogResult) bundle.get("post_protected_memo_result");
				
				// 編集した非公開メモ情報を取得
				ProtectedMemo resultProtectedMemo = (ProtectedMemo) result.getResultObject("memo");
				
				// 遷移元に非公開メモ情報と一緒に終了
				Intent intent = new Intent();
				// The memo taken from the response is returned rather than the field text, under
				// the same key onCreate reads.
				intent.putExtra("book_protected_memo", resultProtectedMemo);
				
				// 結果をセットして終了
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (bundle.containsKey("exception")) {
				Exception exception = (Exception) bundle.get("exception");
				// This branch does not call finish, so after the error is reported the user stays
				// on the edit screen.
				BooklogUtil.checkErrorResponseObject(exception, EditProtectedMemoActivity.this);
			}
			else {
				Toast.makeText(EditProtectedMemoActivity.this,
						R.string.error_message_post_protected_memo_failed,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 非公開メモを更新します。
	 * @param protectedMemoDescription 非公開メモのテキスト（削除の場合はnull）
	 */
	private void postProtectedMemo(String protectedMemoDescription) {
		
		// プログレスダイアログの表示
		BooklogUtil.showProgressDialog(R.string.message_please_wait, this);
		
		// 非公開メモの送信
		Thread thread = new PostProtectedMemoThread(book, protectedMemoDescription, postProtectedMemoHandler, this);
		thread.start();
	}
	
	/**
	 * 編集破棄の確認ダイアログを表示します。
	 */
	private void showCloseConfirmDialog() {
		// Only OK leaves the screen, through finishForCancel; the negative button has no listener,
		// so it just closes the dialog and the edited text stays in place.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_protected_memo);
		builder.setMessage(R.string.message_close_edit_protected_memo);
		builder.setPositiveButton(R.string.button_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 遷移先に通知して終了
					finishForCancel();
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
				// The array and the list hold the same phrases in the same order, so a row's
				// position in the dialog matches its index in the list given to the listener. Any
				// other result code only shows a toast.
				ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");

				String[] resultArray = results.toArray(new String[results.size()]);

				// 音声入力結果の選択ダイアログを表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_title_voice_input);
				builder.setItems(resultArray, new OnVoiceInputResultDialogClickListener(results, editProtectedMemo));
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
		// Only the key-down of Back is intercepted: it runs the same unsaved-change check as the
		// Cancel button and returns without calling super, so the default handling of that
		// key-down is skipped. Key-up events and all other keys go to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// ユーザが編集した非公開メモの内容を確認して遷移
				checkInputProtectedMemo();
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
