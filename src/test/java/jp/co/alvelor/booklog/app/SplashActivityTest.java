package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceScreen;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the launcher opens the welcome screen, or a saved account's shelf. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Screens.freshStart();
    }

    private SplashActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Screens.start(SplashActivity.class, launcher);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void withoutAccountWelcomeThenTop() {
        SplashActivity splash = launch();
        assertTrue(splash.isFinishing());
        WelcomeActivity welcome = Screens.next(splash, WelcomeActivity.class);

        welcome.findViewById(R.id.button_start_booklog).performClick();
        TopActivity top = Screens.next(welcome, TopActivity.class);
        PreferenceScreen screen = top.getPreferenceScreen();
        assertEquals(top.getString(R.string.top_category_user), screen.getPreference(0).getTitle().toString());
        assertTrue(screen.getPreferenceCount() >= 4);
        assertTrue(screen.findPreference("booklog_user_setting") != null);
        assertTrue(screen.findPreference("signup") != null);
    }
}
