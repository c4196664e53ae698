/*
 * Fetches the archives for one book on a background thread and reports the outcome to a Handler in
 * one Message. run calls BooklogManager.requestArchives with the stored book and activity. It then
 * packs the caller's handle key and a single "archives" entry into the message data, which is
 * delivered on the handler's Looper thread.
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
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.app.util.BooklogManager;

public class ArchivesRequestThread extends Thread {
    
    private Book book = null;
    private Handler handler = null;
    private int handleKey = -1;
    private Activity activity = null;

    public ArchivesRequestThread(Book book, Handler handler, int handleKey, Activity activity) {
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
        Archives archives = null;
        try {
            archives = BooklogManager.requestArchives(book, activity);
            if (archives != null) {
                bundle.putSerializable("archives", archives);
            } else {
                // A null result is sent as the String "NULL" rather than left out. The "archives"
                // entry can therefore be an Archives, a String or an exception, and the receiver
                // must check its type.
                bundle.putString("archives", "NULL");
            }
        } catch (BooklogMaintenanceException e) {
            // Each listed exception goes under the same "archives" key a success would use. An
            // exception of any other type ends the thread before a message is sent.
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
        
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
