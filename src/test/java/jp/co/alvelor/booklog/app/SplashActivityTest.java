/*
 * Launches the splash screen as the launcher does and follows where it leads. With no saved
 * account it goes to the welcome screen and then Top; with a saved default account it goes
 * straight to that account's shelf. launch idles the main looper across one second of its clock,
 * so work the splash posted with a delay runs before the next started activity is read.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceScreen;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.alvelor.booklog.api.bean.Book;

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
        // Runs tasks due within the next second of the looper's clock, including those the splash
        // posted with a delay of up to one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return splash;
    }

    @Test
    public void withoutAccountWelcomeThenTop() {
        SplashActivity splash = launch();
        // The splash finishes itself once it has handed over to the next screen.
        assertTrue(splash.isFinishing());
        WelcomeActivity welcome = Screens.next(splash, WelcomeActivity.class);

        welcome.findViewById(R.id.button_start_booklog).performClick();
        TopActivity top = Screens.next(welcome, TopActivity.class);
        PreferenceScreen screen = top.getPreferenceScreen();
        assertEquals(top.getString(R.string.top_category_user), screen.getPreference(0).getTitle().toString());
        assertEquals(5, screen.getPreferenceCount()); // user, meet, others, e-books, about
        assertTrue(screen.findPreference("booklog_user_setting") != null);
        assertTrue(screen.findPreference("signup") != null);
    }

    /** Job 1, second part: a saved default account starts on that account's shelf. */
    @Test
    public void savedAccountOpensItsShelf() {
        // Saved before launch, so the splash finds a default account when it starts.
        Screens.saveAccount("kenji", "kenjipass2");
        SplashActivity splash = launch();
        assertTrue(splash.isFinishing());
        BookshelfActivity shelf = Screens.next(splash, BookshelfActivity.class);

        List<Book> rows = Screens.shelfRows(shelf);
        // The title is the account name followed by the shelf-title suffix, with no private suffix
        // on this shelf.
        assertEquals("kenji" + shelf.getString(R.string.text_post_bookshelf_title), shelf.getTitle().toString());
        // kenji's seven registrations, newest first; the private one too, as kenji is the owner
        assertEquals(7, rows.size());
        assertEquals("The Lantern Keeper", rows.get(0).getTitle());
        assertEquals("Salt and Cedar", rows.get(5).getTitle());
        assertEquals("Garden Notes Vol. 25", rows.get(6).getTitle());
    }
}
