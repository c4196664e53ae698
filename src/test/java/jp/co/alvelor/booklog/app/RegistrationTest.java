/*
 * Registers books to an empty shelf from three places (a search result's toggle, the ranking row
 * menu and the release row menu) and checks the shelf list after each. The ranking and release
 * screens are started while earlier screens stay open, and the shelf's list is polled until its
 * count grows, so each registration is seen to land before the next one starts. Two refusals are
 * checked in between: registering a book already on the shelf, and choosing the private option on
 * the free plan. At the end the shelf lists the books newest first, and each book's stored status
 * is the index picked in the status dialog.
 */
package jp.co.alvelor.booklog.app;

import static jp.co.alvelor.booklog.app.BookEditActivityTest.choose;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.clickRow;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.list;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.openShelf;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.row;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.bean.Book;

/** Job 15: registering books to my shelf from search results, the ranking menu and the release menu. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        Screens.freshStart();
    }

    /** The "registered" toggle of a search result row, as the adapter builds it. */
    private static ToggleButton toggle(ListView results, int position) {
        // getView is called with no view to reuse, so each call builds a fresh row whose toggle
        // reflects the adapter's current state.
        return results.getAdapter().getView(position, null, results).findViewById(R.id.button_is_register);
    }

    @Test
    public void registerFromSearchResultsRankingAndRelease() throws Exception {
        BookshelfActivity shelf = openShelf("yuki", "yukipass3"); // an empty shelf
        ListView books = list(shelf, R.id.book_list);
        assertEquals(0, books.getAdapter().getCount());

        SearchKeywordActivity keyword = Screens.start(SearchKeywordActivity.class, new Intent());
        ((EditText) keyword.findViewById(R.id.edit_search_keyword)).setText("Ellen Marsh");
        keyword.findViewById(R.id.button_search_keyword).performClick();
        // peekNextStartedActivity leaves the intent queued, so Screens.next can still take it once
        // the search has started the results screen.
        Screens.waitUntil("search results", () -> shadowOf(keyword).peekNextStartedActivity() != null);
        SearchResultActivity search = Screens.next(keyword, SearchResultActivity.class);
        ListView results = list(search, R.id.search_result_list);
        assertEquals(3, results.getAdapter().getCount());

        // The ranking's top book (also the first search result) from its row menu: register, "want to read".
        RankingActivity ranking = Screens.start(RankingActivity.class, new Intent());
        ListView ranked = list(ranking, R.id.ranking_list);
        Screens.waitUntil("the ranking", () -> ranked.getAdapter().getCount() > 0);
        Book top = row(ranked, 0);
        // The top ranked book is also the first search result; registering it here sets up the
        // duplicate refusal later.
        assertEquals(top.getAsin(), row(results, 0).getAsin());
        // Opens the row menu; choose(0) picks registration and choose(1) the status that is later
        // stored as 1.
        clickRow(ranked, 0);
        choose(0);
        choose(1);
        Screens.waitUntil("the ranked book on my shelf", () -> books.getAdapter().getCount() == 1);

        // The second search result by its toggle, "finished".
        toggle(results, 1).performClick();
        // Status index 3 is stored as 3; the toggle must be checked once the book is on the shelf.
        choose(3);
        Screens.waitUntil("the searched book on my shelf", () -> books.getAdapter().getCount() == 2);
        assertTrue(toggle(results, 1).isChecked());

        // The code's checks: the first result is already registered; private on the free plan opens the premium page.
        toggle(results, 0).performClick();
        // Result 0 was registered from the ranking, so any status choice is refused with the
        // already-registered toast and the toggle stays checked.
        choose(2);
        Screens.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(search.getString(R.string.error_message_already_registered), ShadowToast.getTextOfLatestToast());
        assertTrue(toggle(results, 0).isChecked());
        toggle(results, 2).performClick();
        // Option 5 is the private choice: on the free plan it opens a view intent ending in
        // "/premium" instead of registering, and the toggle stays unchecked.
        choose(5);
        Intent premium = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, premium.getAction());
        assertTrue(premium.getDataString().endsWith("/premium"));
        assertFalse(toggle(results, 2).isChecked());

        // The newest release from its row menu: register, "reading".
        ReleaseActivity release = Screens.start(ReleaseActivity.class, new Intent());
        ListView released = list(release, R.id.release_list);
        Screens.waitUntil("the releases", () -> released.getAdapter().getCount() > 0);
        Book newest = row(released, 0);
        clickRow(released, 0);
        // choose(0) registers and choose(2) sets the status stored as 2.
        choose(0);
        choose(2);
        Screens.waitUntil("the released book on my shelf", () -> books.getAdapter().getCount() == 3);

        // The shelf lists books newest first, the reverse of registration order: release, then
        // search, then ranking.
        Book searched = row(results, 1);
        assertEquals(newest.getAsin(), row(books, 0).getAsin());
        assertEquals(searched.getAsin(), row(books, 1).getAsin());
        assertEquals(top.getAsin(), row(books, 2).getAsin());
        assertEquals(2, stored(shelf, newest).getBook().getStatus());
        assertEquals(3, stored(shelf, searched).getBook().getStatus());
        assertEquals(1, stored(shelf, top).getBook().getStatus());
        // Result 2 never reached the shelf, so looking it up in stored data throws
        // ResponseException.
        assertThrows(ResponseException.class, () -> stored(shelf, row(results, 2)));
    }
}
