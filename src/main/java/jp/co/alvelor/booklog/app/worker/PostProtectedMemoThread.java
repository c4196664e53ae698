/*
 * Submits a protected memo for one book through BooklogManager.requestPostProtectedMemo on a
 * background thread and reports to the Handler in one Message. Unlike the handle-keyed threads,
 * the message carries no handle key and no echo of the book or memo, only the outcome.
 */
package jp.co.alvelor.booklog.app.worker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.alvelor.booklog.api.AuthenticationException;
import jp.co.alvelor.booklog.api.BooklogException;
import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.app.util.BooklogManager;

public class PostProtectedMemoThread extends Thread {
    
    private Book book = null;
    private String protectedMemo = null;
    private Handler handler = null;
    private Activity activity = null;

    public PostProtectedMemoThread(Book book, String protectedMemo, Handler handler, Activity activity) {
        this.book = book;
        this.protectedMemo = protectedMemo;
        this.handler = handler;
        this.activity = activity;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        BooklogResult ret = null;
        try {
            ret = BooklogManager.requestPostProtectedMemo(book, protectedMemo, activity);
            // Success and failure use different keys: "post_protected_memo_result" for the
            // returned result, and "exception" for any of the six caught types. The receiver tells
            // the outcomes apart by which key is present.
            bundle.putSerializable("post_protected_memo_result", ret);
        } catch (AuthenticationException e) {
            bundle.putSerializable("exception", e);
        } catch (ConnectException e) {
            bundle.putSerializable("exception", e);
        } catch (ConvertException e) {
            bundle.putSerializable("exception", e);
        } catch (ResponseException e) {
            bundle.putSerializable("exception", e);
        } catch (BooklogException e) {
            bundle.putSerializable("exception", e);
        } catch (BooklogMaintenanceException e) {
            // This catch can follow BooklogException only because BooklogMaintenanceException is
            // not a subtype of it. Java rejects a catch that an earlier one already covers.
            bundle.putSerializable("exception", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
