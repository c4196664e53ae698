/*
 * On a cover tap, shows a wait dialog and fetches the large cover image on a new background
 * thread. It then posts a Message to the given handler whose bundle holds the handle key and the
 * Book. The bundle also holds the image under "large_book_image" when the download returned bytes;
 * otherwise that key is absent. Closing the dialog is left to whoever owns the handler.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;

public class OnBookImageClickListener implements View.OnClickListener {

	private Book book = null;
	private Handler handler = null;
	private int handleKey = -1;
	private Activity activity = null;
	
	public OnBookImageClickListener(Book book, Handler handler, int handleKey, Activity activity) {
		this.book = book;
		this.handler = handler;
		this.handleKey = handleKey;
		this.activity = activity;
	}
	
	public void onClick(View v) {
		
		BooklogUtil.showProgressDialog(R.string.message_please_wait, activity);
		
		// The download runs off the UI thread, and sendMessage hands the result back to the
		// handler's own thread.
		Thread thread = new Thread() {

			public void run() {
				
				Message message = new Message();
				Bundle bundle = new Bundle();
				
				bundle.putInt("handle_key", handleKey);
				bundle.putSerializable("book", book);
				
				// 大サイズの書籍画像のリクエスト
				byte[] bookImageBytes = ImageManager.requestBookImageBytes(book, ImageSize.LARGE);
				
				if (bookImageBytes != null) {
					bundle.putByteArray("large_book_image", bookImageBytes);
				}
				
				message.setData(bundle);
				handler.sendMessage(message);
			}
			
		};
		thread.start();
		
	}

}
