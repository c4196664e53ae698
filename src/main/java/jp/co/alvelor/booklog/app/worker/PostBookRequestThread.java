/*
 * Submits one book with a reading status and secret value through BooklogManager.requestPostBook
 * on a background thread and reports to the Handler in one Message. The message carries the
 * caller's handle key, the book itself and a "post_book_result" entry.
 */
package jp.co.alvelor.booklog.app.worker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.ReadingStatus;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.util.BooklogManager;

public class PostBookRequestThread extends Thread {
    
    private Book book = null;
    /**
     * Defaults to ReadingStatus.None, though the constructor always replaces it with its argument,
     * null included.
     */
    private ReadingStatus readingStatus = ReadingStatus.None;
    private String secret = null;
    private Handler handler = null;
    private int handleKey = -1;
    private Activity activity = null;

    public PostBookRequestThread(Book book, ReadingStatus readingStatus, String secret, Handler handler, int handleKey, Activity activity) {
        this.book = book;
        this.readingStatus = readingStatus;
        this.secret = secret;
        this.handler = handler;
        this.handleKey = handleKey;
        this.activity = activity;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("handle_key", handleKey);
        bundle.putSerializable("book", book);
        BooklogResult ret = null;
        
        try {
            ret = BooklogManager.requestPostBook(book, readingStatus, secret, activity);
            if (ret != null) {
                bundle.putSerializable("post_book_result", ret);
            } else {
                // A null result becomes the String "NULL". "post_book_result" may therefore hold a
                // BooklogResult, that String, or a caught maintenance or connection exception.
                bundle.putString("post_book_result", "NULL");
            }
        } catch (BooklogMaintenanceException e) {
            bundle.putSerializable("post_book_result", e);
        } catch (ConnectException e) {
            bundle.putSerializable("post_book_result", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
