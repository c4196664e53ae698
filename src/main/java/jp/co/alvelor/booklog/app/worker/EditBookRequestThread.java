/*
 * Sends an edit of one book's category, status, rating and secret value through
 * BooklogManager.requestEdit on a background thread, then posts one Message to the Handler. The
 * message carries the caller's handle key and echoes every requested value, so the receiver has
 * them alongside the outcome.
 */
package jp.co.alvelor.booklog.app.worker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.util.BooklogManager;

public class EditBookRequestThread extends Thread {
    
    private Book book = null;
    private String categoryId = null;
    /**
     * status and rating start at -1, but the constructor always overwrites them, and run passes
     * them unchanged to requestEdit.
     */
    private int status = -1;
    private int rating = -1;
    private String secret = null;
    private Handler handler = null;
    private int handleKey = -1;
    private Activity activity = null;

    public EditBookRequestThread(Book book, String categoryId, int status, int rating, String secret, Handler handler, int handleKey, Activity activity) {
        this.book = book;
        this.categoryId = categoryId;
        this.status = status;
        this.rating = rating;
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
        bundle.putString("book_category", categoryId);
        bundle.putInt("book_status", status);
        bundle.putInt("book_rating", rating);
        bundle.putString("book_secret", secret);
        
        BooklogResult ret;
        try {
            ret = BooklogManager.requestEdit(book, categoryId, status, rating, secret, activity);
            // "edit_book_result" holds the BooklogResult on success, or the caught maintenance or
            // connection exception under the same key, so the receiver must check its type.
            bundle.putSerializable("edit_book_result", ret);
        } catch (BooklogMaintenanceException e) {
            bundle.putSerializable("edit_book_result", e);
        } catch (ConnectException e) {
            bundle.putSerializable("edit_book_result", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
