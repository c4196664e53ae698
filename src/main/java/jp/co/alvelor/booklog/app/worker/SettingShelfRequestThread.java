/*
 * Sends a shelf secret value through BooklogManager.requestShelfSecret on a background thread and
 * posts the outcome to the Handler, tagged with the caller's handle key. The requested value is
 * echoed under "shelf_secret" so the receiver has it next to the result.
 */
package jp.co.alvelor.booklog.app.worker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.util.BooklogManager;

public class SettingShelfRequestThread extends Thread {
    
    private String secret = null;
    private Handler handler = null;
    private int handleKey = -1;
    private Activity activity = null;

    public SettingShelfRequestThread(String secret, Handler handler, int handleKey, Activity activity) {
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
        bundle.putString("shelf_secret", secret);
        
        BooklogResult ret;
        try {
            ret = BooklogManager.requestShelfSecret(secret, activity);
            // "setting_shelf_result" holds the returned BooklogResult, or on failure the caught
            // maintenance or connection exception under the same key, so the receiver must check
            // its type.
            bundle.putSerializable("setting_shelf_result", ret);
        } catch (BooklogMaintenanceException e) {
            bundle.putSerializable("setting_shelf_result", e);
        } catch (ConnectException e) {
            bundle.putSerializable("setting_shelf_result", e);
        }
        sendMessage.setData(bundle);
        handler.sendMessage(sendMessage);
    }

}
