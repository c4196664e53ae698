/*
 * Checks the settings screen opened from the shelf's menu: the shelf design and the public/private
 * flag, which is sent to the API server and shows on the next shelf load. The shelf's controller
 * is kept so that, after settings closes, a test can restart and resume that same shelf as the
 * platform would on returning to it. Plan changes on the server reach the app only when the shelf
 * owner is reloaded, so each test sets the plan before the load that depends on it.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Job 22: settings, opened from the shelf's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ApiServer api;
    /**
     * Kept so tests can drive the shelf's lifecycle after settings closes; set only by
     * openSettings.
     */
    private ActivityController<BookshelfActivity> shelfScreen;
    private BookshelfActivity shelf;

    @Before
    public void setUp() {
        api = Screens.freshStart();
        Screens.saveAccount("hana", "hanapass1");
    }

    private SettingsActivity openSettings() {
        // setup runs create through resume. The rows are awaited so the owner, plan included, is
        // loaded before settings opens.
        shelfScreen = Robolectric.buildActivity(BookshelfActivity.class).setup();
        shelf = shelfScreen.get();
        Screens.shelfRows(shelf);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_SETTINGS);
        SettingsActivity settings = Screens.next(shelf, SettingsActivity.class);
        // Moves the shelf to stopped, as it would be behind settings, so the later
        // restart().resume() is a valid lifecycle step.
        shelfScreen.pause().stop();
        return settings;
    }

    /**
     * Taps the preference, picks the item from the list dialog it opens and runs the work the
     * choice posted.
     */
    private static void choose(PreferenceActivity screen, String key, int item) {
        Screens.clickPreference(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws NullPointerException if the key has no preference or the preference has no summary.
     */
    private static String summary(PreferenceActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    /** Paid plan: design "Vintage" and "private" (sent to the stand-in); back on the shelf both show. */
    @Test
    public void shelfDesignAndPrivateShelf() {
        // Set before openSettings, because the plan is read when the shelf loads its owner.
        api.setPlan("hana", 1);
        SettingsActivity settings = openSettings();
        assertEquals("Public", summary(settings, "bookshelf_public"));

        choose(settings, "bookshelf_design", 1);
        assertEquals("Vintage", summary(settings, "bookshelf_design"));
        choose(settings, "bookshelf_public", 1);
        // The private flag goes to the server on a worker thread, and the summary changes only
        // after the server answers.
        Screens.waitUntil("the server's answer", () -> "Private".equals(summary(settings, "bookshelf_public")));

        settings.onBackPressed();
        // Returning reloads the shelf, so its title and rows reflect what the server now holds.
        shelfScreen.restart().resume();
        Screens.shelfRows(shelf);
        // the shelf, read again from the stand-in, is private now; the rows wear the vintage design
        assertEquals("hana" + shelf.getString(R.string.text_post_bookshelf_title) + " "
                + shelf.getString(R.string.text_post_bookshelf_title_private), shelf.getTitle().toString());
        ListView list = shelf.findViewById(R.id.book_list);
        assertEquals(R.drawable.shelf_vintage,
                shadowOf(list.getAdapter().getView(0, null, list).getBackground()).getCreatedFromResId());
    }

    /** The code's own check: private on the free plan only opens the premium page; after a purchase, private is sent. */
    @Test
    public void privateShelfOnTheFreePlanOpensThePremiumPage() throws Exception {
        SettingsActivity settings = openSettings();
        // On the free plan the choice only starts a browser intent; the summary stays Public and
        // nothing is sent.
        choose(settings, "bookshelf_public", 1);
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shelf-service.example/premium", browser.getDataString());
        assertEquals("Public", summary(settings, "bookshelf_public"));

        // after the purchase, the shelf reloaded: "private" is sent, and the stand-in's shelf is private
        api.setPlan("hana", 1);
        settings.onBackPressed();
        shelfScreen.restart().resume();
        // The owner is cached process-wide; reopening my shelf reloads it, and the wait ends once
        // the paid plan is seen.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_MY_BOOKSHELF);
        Screens.waitUntil("hana's plan", () -> BooklogUserManager.getBookshelfOwner().getPlanId() == 1);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_SETTINGS);
        SettingsActivity again = Screens.next(shelf, SettingsActivity.class);
        choose(again, "bookshelf_public", 1);
        Screens.waitUntil("the server's answer", () -> "Private".equals(summary(again, "bookshelf_public")));
        // Reads the account straight from the API, outside the app's caches, to confirm the server
        // now stores 0 for public.
        assertEquals(0, BooklogManager.getBooklog().getUsers("hana", "hanapass1", -1, -1, -1, -1, 20, ImageSize.MEDIUM, 1)
                .getShelf().getPublic());
    }
}
