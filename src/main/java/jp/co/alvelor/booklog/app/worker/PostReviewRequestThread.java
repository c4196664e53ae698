/*
 * Submits review text for one book through BooklogManager.requestPostReview on a background thread
 * and posts one Message to the Handler. The message has no handle key; it carries the book and the
 * review text along with the outcome.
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

public class PostReviewRequestThread extends Thread {
    
    private Book book = null;
    private String description = null;
    private Handler handler = null;
    private Activity activity = null;

    public PostReviewRequestThread(Book book, String description, Handler handler, Activity activity) {
        this.book = book;
        this.description = description;
        this.handler = handler;
        this.activity = activity;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        bundle.putString("review_text", description);
        BooklogResult ret = null;
        try {
            ret = BooklogManager.requestPostReview(book, description, activity);
            // Success goes under "post_review_result", while a caught maintenance or connection
            // exception goes under "exception". When run finishes normally, one of the two keys
            // tells the receiver which case occurred.
            bundle.putSerializable("post_review_result", ret);
        } catch (BooklogMaintenanceException e) {
            bundle.putSerializable("exception", e);
        } catch (ConnectException e) {
            bundle.putSerializable("exception", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
