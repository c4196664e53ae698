/*
 * Tests the signed-in account's shelf: paging, narrowing it with search conditions, and the
 * rate-this-app prompt. Each test loads shelves with Screens.shelfRows and compares titles.
 * Narrowing goes from the shelf's condition button to MultipleSearchConditionActivity. There,
 * choose picks a preference value, and back returns to the shelf. The shelf's controller is paused
 * and stopped while the narrowing screen is in front, then restarted and resumed. The checks
 * therefore see the shelf reloaded with the chosen conditions.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ijsbrandslob.appirater.Appirater;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.ImageManager;

/** Jobs 5, 6 and 25: my shelf page by page, narrowing it, and the rate-this-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfActivityTest {

    @Before
    public void setUp() {
        Screens.freshStart();
        Screens.saveAccount("hana", "hanapass1");
    }

    /**
     * Maps SEE_MORE rows to "(see more)" so a whole page can be compared as a list of strings.
     */
    private static List<String> titles(List<Book> rows) {
        List<String> titles = new ArrayList<>();
        for (Book b : rows) {
            titles.add(b.getBookType() == BookType.SEE_MORE ? "(see more)" : b.getTitle());
        }
        return titles;
    }

    /** Job 5: rows (title, author, rating, cover), "see more" loads the next page. */
    @Test
    public void myShelfPageByPage() {
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        List<Book> rows = Screens.shelfRows(shelf);
        // hana's 35 registrations, 20 a page, newest first; "see more" ends the first page
        assertEquals(21, rows.size());
        assertEquals("Paper Boats at Dawn", rows.get(0).getTitle());
        assertEquals(BookType.SEE_MORE, rows.get(20).getBookType());

        ListView list = shelf.findViewById(R.id.book_list);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("The Lantern Keeper", ((TextView) row.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Ellen Marsh", ((TextView) row.findViewById(R.id.book_author)).getText().toString());
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.book_rating)).getRating(), 0f);
        // assertSame requires the very bitmap ImageManager returns for that book, not an equal
        // copy.
        assertSame(ImageManager.getBookshelfImage(rows.get(1), shelf),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.book_image)).getDrawable()).getBitmap());

        // Clicking row 20, the SEE_MORE row, loads the next page.
        list.performItemClick(list.getAdapter().getView(20, null, list), 20, 20);
        rows = Screens.shelfRows(shelf);
        // The second page adds the remaining 15 books in place of the SEE_MORE row: 20 + 15 = 35.
        assertEquals(35, rows.size());
        assertEquals("Paper Boats at Dawn", rows.get(0).getTitle());
        assertEquals("Garden Notes Vol. 20", rows.get(33).getTitle());
        assertEquals("Notes on Slow Cooking", rows.get(34).getTitle());
    }

    /** Opens the narrowing screen from the shelf's condition button, as a user does. */
    private static PreferenceActivity narrowDown(ActivityController<BookshelfActivity> shelfScreen) {
        BookshelfActivity shelf = shelfScreen.get();
        shelf.findViewById(R.id.button_search_condition).performClick();
        // Item 0 of the condition dialog is the one that opens the narrowing screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.waitUntil("the narrowing screen", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        PreferenceActivity narrowing = Screens.next(shelf, MultipleSearchConditionActivity.class);
        // The shelf is paused and stopped so the caller's restart().resume() is a valid lifecycle
        // step.
        shelfScreen.pause().stop();
        return narrowing;
    }

    private static void choose(PreferenceActivity screen, String key, int item) {
        Screens.clickPreference(screen, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling the main looper runs the item's handler, so the choice is stored before the next
        // step.
        ShadowLooper.idleMainLooper();
    }

    /** Job 6: condition button → "narrow down" → back; the list and the condition text follow, and a new shelf screen keeps them. */
    @Test
    public void narrowMyShelfByGenreStatusAndCategory() {
        ActivityController<BookshelfActivity> shelfScreen = Robolectric.buildActivity(BookshelfActivity.class).setup();
        BookshelfActivity shelf = shelfScreen.get();
        Screens.shelfRows(shelf);

        // the categories can't be fetched: the maintenance notice, and no narrowing screen
        ApiServer.shared().setMaintenance(true);
        shelf.findViewById(R.id.button_search_condition).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Screens.waitUntil("the maintenance notice", Screens::maintenanceNoticeShown);
        assertNull(shadowOf(shelf).peekNextStartedActivity());
        ApiServer.shared().setMaintenance(false);

        PreferenceActivity narrowing = narrowDown(shelfScreen);
        choose(narrowing, "search_genre", 1); // Books
        choose(narrowing, "search_condition_status", 3); // Finished
        // Pressing back on the narrowing screen returns to the shelf.
        narrowing.onBackPressed();
        shelfScreen.restart().resume();
        assertEquals(List.of("The Lantern Keeper", "Salt and Cedar", "Garden Notes Vol. 1", "Garden Notes Vol. 5",
                "Garden Notes Vol. 9", "Garden Notes Vol. 13", "Garden Notes Vol. 17"), titles(Screens.shelfRows(shelf)));

        narrowing = narrowDown(shelfScreen);
        choose(narrowing, "search_category", 0); // hana's first category, Novels
        narrowing.onBackPressed();
        shelfScreen.restart().resume();
        assertEquals(List.of("The Lantern Keeper", "Salt and Cedar"), titles(Screens.shelfRows(shelf)));
        // The condition text puts genre, category and status on separate lines, in that order.
        assertEquals("Genre: Books\nCategory: Novels\nStatus: Finished",
                ((TextView) shelf.findViewById(R.id.title_search_condition_text)).getText().toString());

        // a new shelf screen loads with the stored conditions
        assertEquals(List.of("The Lantern Keeper", "Salt and Cedar"),
                titles(Screens.shelfRows(Screens.start(BookshelfActivity.class, new Intent()))));
    }

    /**
     * Returns the first showing dialog that contains the Appirater rate button, or null if none is
     * showing.
     */
    private static Dialog ratePrompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.appirater_rate_button) != null) {
                return d;
            }
        }
        return null;
    }

    /** Job 25: the rate prompt comes with the LAUNCHES_UNTIL_PROMPT-th shelf launch; "rate" opens the market. */
    @Test
    public void rateThisAppPromptAfterEnoughLaunches() {
        Screens.saveAccount("yuki", "yukipass3");
        BookshelfActivity shelf = null;
        // The prompt must be absent before every launch, up to and including the last one. With
        // LAUNCHES_UNTIL_PROMPT at 3, for example, it is checked absent before launches 1, 2 and 3
        // and expected after the third.
        for (int launch = 1; launch <= Appirater.LAUNCHES_UNTIL_PROMPT; launch++) {
            assertNull("prompt before launch " + launch, ratePrompt());
            shelf = Screens.start(BookshelfActivity.class, new Intent());
            Screens.shelfRows(shelf);
        }
        Dialog prompt = ratePrompt();
        assertNotNull(prompt);
        assertNotNull(prompt.findViewById(R.id.appirater_rate_later_button));
        assertNotNull(prompt.findViewById(R.id.appirater_cancel_button));

        prompt.findViewById(R.id.appirater_rate_button).performClick();
        Intent market = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI carries this app's package name as its id.
        assertEquals("market://details?id=" + shelf.getPackageName(), market.getDataString());
    }
}
