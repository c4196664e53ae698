/*
 * Asks BooklogManager.requestDeleteBook to delete one book on a background thread and posts the
 * outcome to a Handler in one Message, tagged with the caller's handle key.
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

public class DeleteBookThread extends Thread {
    
    private Book book = null;
    private Handler handler = null;
    private int handleKey = -1;
    private Activity activity = null;

    public DeleteBookThread(Book book, Handler handler, int handleKey, Activity activity) {
        this.book = book;
        this.handler = handler;
        this.handleKey = handleKey;
        this.activity = activity;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("handle_key", handleKey);
        // The book travels with the reply so the handler knows which entry the result refers to.
        bundle.putSerializable("book", book);
        
        BooklogResult ret;
        try {
            ret = BooklogManager.requestDeleteBook(book, activity);
            // "delete_book_result" holds either the returned BooklogResult or one of the two
            // caught exceptions. Unlike the archives and post-book threads, a null result gets no
            // "NULL" placeholder.
            bundle.putSerializable("delete_book_result", ret);
        } catch (BooklogMaintenanceException e) {
            bundle.putSerializable("delete_book_result", e);
        } catch (ConnectException e) {
            bundle.putSerializable("delete_book_result", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
