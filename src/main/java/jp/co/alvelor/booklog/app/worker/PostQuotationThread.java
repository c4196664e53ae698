/*
 * Submits a quotation from one book, with a page number, through
 * BooklogManager.requestPostQuotation on a background thread. It sends the outcome to the Handler
 * in one Message, without a handle key or any echo of the inputs.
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

public class PostQuotationThread extends Thread {
    
    private Book book = null;
    private String quotation = null;
    /**
     * page starts at -1 but always takes the constructor's argument, which is passed to
     * requestPostQuotation unchanged.
     */
    private int page = -1;
    private Handler handler = null;
    private Activity activity = null;

    public PostQuotationThread(Book book, String quotation, int page, Handler handler, Activity activity) {
        this.book = book;
        this.quotation = quotation;
        this.page = page;
        this.handler = handler;
        this.activity = activity;
    }


    @Override
    public void run() {
        Message sendMessage = new Message();
        Bundle bundle = new Bundle();
        BooklogResult ret = null;
        try {
            ret = BooklogManager.requestPostQuotation(book, quotation, page, activity);
            // On success only "post_quotation_result" is set, and on any of the six caught
            // exceptions only "exception" is set, so the receiver distinguishes outcomes by key.
            // Other exceptions end the thread with no message.
            bundle.putSerializable("post_quotation_result", ret);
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
            bundle.putSerializable("exception", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
