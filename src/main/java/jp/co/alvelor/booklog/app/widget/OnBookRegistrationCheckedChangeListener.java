/*
 * Ties a "registered on shelf" toggle to the server. Checking it opens a reading-status dialog
 * and, once a status is chosen, posts the book through PostBookRequestThread. Unchecking it snaps
 * the toggle back on, fetches the book's archives on a background thread, and then opens
 * BookEditActivity with them. Both workers reply to mainHandler, which dispatches on handle_key,
 * updates the Book and the shared ranking and search lists, and closes the progress dialog.
 * Programmatic toggle changes go through setChecked, which raises stopListening so the resulting
 * callback is ignored.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import java.io.Serializable;

import jp.co.alvelor.booklog.api.AuthenticationException;
import jp.co.alvelor.booklog.api.BooklogException;
import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.ReadingStatus;
import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.app.BookEditActivity;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.worker.PostBookRequestThread;

public class OnBookRegistrationCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	/**
	 * These handle keys travel with each message so mainHandler can tell which worker replied.
	 */
	private static final int HANDLE_KEY_POST_BOOK = 1;
	private static final int HANDLE_KEY_ARCHIVES = 2;

	/**
	 * True only while setChecked is changing the button, so that onCheckedChanged skips those
	 * callbacks.
	 */
	private boolean stopListening = false;
	
	private Activity parentActivity = null;
	private Book mBook = null;
	/**
	 * Remembered from the latest callback so that the handler and dialog code can revert the
	 * toggle; null until the first callback arrives.
	 */
	private CompoundButton parentButton = null;
	
	// プレミアム機能：非公開登録用のフラグ
	private boolean isPrivate = false;
	
	public OnBookRegistrationCheckedChangeListener(Book book, Activity activity) {
		mBook = book;
		parentActivity = activity;
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button is recorded before the stopListening check, so setChecked always targets the
		// latest toggle.
		parentButton = buttonView;
		
		if (!stopListening) {
			
			// 本棚へ追加の場合 - 追加ダイアログを表示
			if (isChecked) {
				
				// The chosen row goes to OnBookStatusClickListener, and cancelling the dialog
				// unchecks the toggle.
				BooklogUtil.showStatusDialog(mBook,
						"[" + parentActivity.getString(R.string.text_book_registration_2) + "] - " + mBook.getTitle(),
						isPrivate,
						new OnBookStatusClickListener(),
						new OnBookStatusDialogCancelListener(),
						parentActivity);
				
			// チェックが外された場合
			} else {
				
				// チェックを戻し、アーカイブスを取得して書籍編集画面を開く
				setChecked(true);
				
				// The toggle has just been checked again, so unchecking never removes the book
				// here; it only leads to the edit screen once the archives arrive.
				BooklogUtil.showProgressDialog(R.string.message_please_wait, parentActivity);
				new ArchivesRequestThread().start();
			}
		}
	}

	/**
	 * The stopListening guard keeps this listener silent. Without it, a revert would re-enter
	 * onCheckedChanged: setting true would reopen the status dialog, and setting false would start
	 * another archives request.
	 */
	private void setChecked(boolean checked) {
		if (parentButton != null) {
			stopListening = true;
			parentButton.setChecked(checked);
			stopListening = false;
		}
	}
	
	/**
	 * メインの処理用Handler
	 */
	private Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			// A message without handle_key reads as 0 and falls to the default branch, which only
			// closes the progress dialog.
			int handleKey = bundle.getInt("handle_key");
			
			switch (handleKey) {
			case HANDLE_KEY_POST_BOOK:
				Serializable responseObj = bundle.getSerializable("post_book_result");
				
				if (responseObj instanceof BooklogResult) {
					
					boolean having = false;
					
					BooklogResult result = (BooklogResult)responseObj;
					
					// Code "0" means the book was registered. It is marked as owned, a status of 0
					// becomes -1 (shelf only), the rank resets to 0, and the public flag follows
					// isPrivate. The book is then inserted into the shelf at index 0.
					if ("0".equals(result.getCode())) {
						
						// 書籍の検索条件を元に戻す
						BooklogUtil.resetSearchCondition(parentActivity);
						
						having = true;
						mBook.setHaving(having);
						
						// status でないときには棚登録のみの場合
						if (mBook.getStatus() == 0) {
							mBook.setStatus(-1);
						}
						
						// 評価は 0 : 未評価がデフォルト
						mBook.setRank(0);
						
						// プレミアム機能：非公開登録の場合
						if (isPrivate) {
							mBook.setPublic(BooklogConstants.BOOK_PRIVATE);
						
						// 非公開以外の場合は 1 を設定しておく
						} else {
							mBook.setPublic(BooklogConstants.BOOK_PUBLIC);
						}
						
						BooklogUtil.insertBookToBookshelf(mBook, 0);
						BooklogUtil.notify(parentActivity.getString(R.string.message_registration_successful), parentActivity);
						
					} else if ("204".equals(result.getCode())) {
						
						// Code "204" means the book is already on the shelf, so it is still marked
						// as owned and the toggle stays checked; any other code unchecks the
						// toggle.
						having = true;
						
						BooklogUtil.showToast(R.string.error_message_already_registered, parentActivity);
						
					} else {
						
						having = false;
						
						// 登録に失敗したのでチェックを戻す
						setChecked(false);
						BooklogUtil.showToast(R.string.error_message_registration_failed, parentActivity);
					}
					// The final having value is copied into the ranking and search result lists so
					// that their toggles match.
					mBook.setHaving(having);
					
					// ランキング・検索結果の書籍の所持状態も更新
					BooklogUtil.setHavingFromRankingBook(mBook, having);
					BooklogUtil.setHavingFromSearchResult(mBook, having);
					BooklogUtil.refreshSearchResultView();
					
				} else {
					// A reply that is not a BooklogResult unchecks the toggle and is passed to
					// checkErrorResponseObject.
					setChecked(false);
					mBook.setHaving(false);
					BooklogUtil.checkErrorResponseObject(responseObj, parentActivity);
				}
				BooklogUtil.refreshSearchResultView();
				break;
			
			case HANDLE_KEY_ARCHIVES:
				
				Object archivesObject = bundle.get("archives");
				
				// An Archives object opens the editor. A ResponseException with status 500 is
				// treated as "book not found" and unchecks the toggle; any other status shows a
				// generic error.
				if (archivesObject instanceof Archives) {
					BooklogUtil.clearBookImageDialog();
					startBookEditActivity((Archives)archivesObject);
					
				} else if (archivesObject instanceof ResponseException) {
					
					ResponseException responseException = (ResponseException)archivesObject;
					int statusCode = responseException.getResponseCode();
					
					switch (statusCode) {
					case 500:
						setChecked(false);
						mBook.setHaving(false);
						BooklogUtil.refreshSearchResultView();
						BooklogUtil.showToast(R.string.error_message_book_not_found, parentActivity);
						BooklogUtil.closeProgressDialog(parentActivity);
						// Both cases return after closing the dialog themselves, because the
						// shared close after the outer switch is skipped.
						return;
						
					default:
						BooklogUtil.showToast(R.string.error_message_unexpected_error, parentActivity);
						BooklogUtil.closeProgressDialog(parentActivity);
						return;
					}
					
				} else {
					// エラー表示
					BooklogUtil.checkErrorResponseObject(archivesObject, parentActivity);
				}
				
				break;
				
			default:
				break;
			}
			BooklogUtil.closeProgressDialog(parentActivity);
		}
		
	};
	
	/**
	 * Requests the archives for mBook off the UI thread. It sends one HANDLE_KEY_ARCHIVES message
	 * carrying, under "archives", either the Archives object, the string "NULL", or the caught
	 * exception.
	 */
	private class ArchivesRequestThread extends Thread {

		@Override
		public void run() {

			Message message = new Message();
			Bundle bundle = new Bundle();
			
			bundle.putInt("handle_key", HANDLE_KEY_ARCHIVES);
			
			try {
				Archives archives = BooklogManager.requestArchives(mBook, parentActivity);
				
				if (archives != null) {
					bundle.putSerializable("archives", archives);
				} else {
					bundle.putString("archives", "NULL");
				}
				
			} catch (BooklogMaintenanceException e) {
				bundle.putSerializable("archives", e);
			} catch (ConnectException e) {
				bundle.putSerializable("archives", e);
			} catch (ResponseException e) {
				bundle.putSerializable("archives", e);
			} catch (AuthenticationException e) {
				bundle.putSerializable("archives", e);
			} catch (ConvertException e) {
				bundle.putSerializable("archives", e);
			} catch (BooklogException e) {
				bundle.putSerializable("archives", e);
			}
			
			message.setData(bundle);
			mainHandler.sendMessage(message);
		}
	}
	
	private void startBookEditActivity(Archives archives) {
		Intent intent = new Intent(parentActivity.getApplicationContext(), BookEditActivity.class);
		intent.putExtra("archives", archives);
		// If a BookEditActivity is already in the task, the activities above it are closed and the
		// intent is delivered to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parentActivity.startActivity(intent);
	}

	private class OnBookStatusClickListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			switch (which) {
				
			// 非公開にする場合は、フリープランではプレミアムへの誘導を表示
			case 5:
				if (BooklogUserManager.getBookshelfOwner() == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
					BooklogUtil.startBrowser("http://bookshelf-site.example/premium", parentActivity);
					// チェックを戻しておく
					setChecked(false);
				}
				
				// プレミアム機能：非公開
				else {
					isPrivate = true;
					
					BooklogUtil.showStatusDialog(mBook,
							"[" + parentActivity.getString(R.string.text_private)
							+ " : " + parentActivity.getString(R.string.text_book_registration_2) + "] - " + mBook.getTitle(),
							isPrivate,
							new OnBookStatusClickListener(),
							new OnBookStatusDialogCancelListener(),
							parentActivity);
					
				}
				break;
				
			default:
				// Any other index maps to a ReadingStatus, whose number is stored on the book. The
				// book is then posted in the background with "1" as the private marker when
				// isPrivate is set, and the reply goes to mainHandler under HANDLE_KEY_POST_BOOK.
				ReadingStatus readingStatus = ReadingStatus.getReadingStatus(which);
				mBook.setStatus(readingStatus.getStatusNum());
				
				String secret = "";
				if (isPrivate) {
					secret = "1";
				}
				
				BooklogUtil.showProgressDialog(R.string.message_please_wait, parentActivity);
				new PostBookRequestThread(mBook, readingStatus, secret, mainHandler, HANDLE_KEY_POST_BOOK, parentActivity).start();
				break;
				
			}
		}
	}
	
	private class OnBookStatusDialogCancelListener implements DialogInterface.OnCancelListener {

		public void onCancel(DialogInterface dialog) {
			// Cancelling unchecks the toggle and drops the private choice, so the next dialog
			// starts as public.
			setChecked(false);
			isPrivate = false;
		}
	}
}
