/*
 * Shows the splash layout for one second, resetting the search conditions first. It picks the next
 * screen by whether a default user is stored: with a user, that account becomes current and
 * BookshelfActivity follows; otherwise WelcomeActivity follows. A posted runnable then starts the
 * chosen activity and closes the splash.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

public class SplashActivity extends Activity {
    /**
     * Delay before the next activity starts, in milliseconds.
     */
    private static final int SPLUSH_MILLIS = 1000; //スプラッシュを表示する時間
	GoogleAnalyticsTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		this.tracker = GoogleAnalyticsTracker.getInstance();
		this.tracker.startNewSession("UA-XXXXXXXX-X", 10, this);

		// Window features must be requested before setContentView adds content; otherwise the
		// platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int orientation = getResources().getConfiguration().orientation; 
        setContentView(R.layout.splash);

        BooklogUtil.resetSearchCondition(SplashActivity.this);
        
        //スプラッシュ後に起動するアクティビティを設定する
        MainActivityStartHandler activityStartHandler;
        // ユーザ設定されているか？［なければウェルカム画面へ］
		BooklogUser user = BooklogUserManager.getDefault(this);
		if (user != null) {
			BooklogUserManager.setCurrentUserAccount(user.getAccount(), this);
			activityStartHandler = new MainActivityStartHandler(BookshelfActivity.class);
		} else {
			activityStartHandler = new MainActivityStartHandler(WelcomeActivity.class);
		}
		this.tracker.trackPageView("/splashActivity");
        // The Handler is bound to the main thread, so the runnable starts the next screen there
        // after SPLUSH_MILLIS.
        new Handler().postDelayed(activityStartHandler, SPLUSH_MILLIS);
    }
    
    private class MainActivityStartHandler implements Runnable{
    	private Class<?> startActivityClazz = null;
    	private Map<String,Serializable> extras = null;
    	
        public MainActivityStartHandler(Class<?> clazz){
        	this.startActivityClazz = clazz;
        }
        
		@Override
		public void run() {
            Intent intent = new Intent(getApplication(), startActivityClazz);
            // 引数設定
        	if(extras != null){
        		Set<String> keys = extras.keySet();
        		for(String key : keys){
        			intent.putExtra(key, extras.get(key));
        		}
        	}
        	startActivity(intent);
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish();
        }
    }
}
