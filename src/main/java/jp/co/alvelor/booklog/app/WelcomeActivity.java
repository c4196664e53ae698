/*
 * Shows the welcome layout without a title bar, logs a page view and wires three buttons: the
 * first opens the top menu, and the other two open the ranking and new-release screens. Each
 * button logs its own analytics event before starting the screen.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import jp.co.alvelor.booklog.app.util.BooklogUtil;

public class WelcomeActivity extends Activity {
    GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        
        // The click listeners read this field when a button is pressed, so it has to be set during
        // creation.
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 10, this);
        tracker.trackPageView("/welcomeActivity");
        
        // The layout must contain these button ids; otherwise findViewById returns null and
        // setting the listener throws.
        final Button btnCondition = (Button)findViewById(R.id.button_start_booklog);
        btnCondition.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("welcomeActivity", "button", "start", -1);
            	final Intent intent = new Intent(getApplication(), TopActivity.class);
            	startActivity(intent);
            }
        });
        
        final Button btnRanking = (Button)findViewById(R.id.button_view_ranking);
        btnRanking.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                tracker.trackEvent("welcomeActivity", "button", "ranking", -1);
            	BooklogUtil.startIntent(WelcomeActivity.this, RankingActivity.class);
            }
        });
        
        final Button btnRelease= (Button)findViewById(R.id.button_view_release);
        btnRelease.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
            	tracker.trackEvent("welcomeActivity", "button", "release", -1);
            	BooklogUtil.startIntent(WelcomeActivity.this, ReleaseActivity.class);
            }
        });
    }
}
