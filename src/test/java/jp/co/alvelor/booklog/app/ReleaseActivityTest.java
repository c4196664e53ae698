/*
 * Checks the new-release screen for a signed-in account: opens the shelf, waits for its rows,
 * opens releases from the options menu and waits for the first page. It then checks that first
 * page, a "see more" during maintenance followed by the same request succeeding, each genre
 * button's title and leading titles, and the row menus of the last genre shown.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Job 13: new releases by genre, newest first, as hana. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseActivityTest {

    @Before
    public void setUp() {
        Screens.freshStart();
    }

    @Test
    public void releasesByGenre() {
        Screens.saveAccount("hana", "hanapass1");
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        // The release menu item is clicked only after the shelf has loaded its rows.
        Screens.shelfRows(shelf);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_NEW_RELEASE);
        ReleaseActivity release = Screens.next(shelf, ReleaseActivity.class);
        ListView list = release.findViewById(R.id.release_list);
        Screens.waitUntil("the releases", () -> list.getAdapter().getCount() > 0);

        List<Book> rows = Screens.rows(list);
        assertEquals(21, rows.size());
        assertEquals(Arrays.asList("Garden Notes Vol. 1", "Paper Boats at Dawn"), Screens.titles(rows).subList(0, 2));
        assertEquals("", Screens.recycledWithoutAggregate(list, 1));
        // "see more" during maintenance shows the notice; page 2 is asked for again afterwards
        ApiServer.shared().setMaintenance(true);
        // Position 20 is the last of the 21 rows; clicking it during maintenance must show the
        // notice, and after maintenance ends Screens.seeMore asks for page 2 again.
        list.performItemClick(null, 20, 20);
        Screens.waitUntil("the maintenance notice", Screens::maintenanceNoticeShown);
        ApiServer.shared().setMaintenance(false);
        Screens.seeMore(list);
        rows = Screens.rows(list);
        // After the second page the list has 39 rows, with the see-more row at index 38.
        assertEquals(38 + 1, rows.size());
        assertEquals(BookType.SEE_MORE, rows.get(38).getBookType());

        // Entries differ in length: after the button and the genre string come the expected
        // leading titles, so the comic entry checks 3 titles and the magazine entry 2.
        Object[][] genres = {
            {R.id.button_release_comic, R.string.text_release_comic, "Sky Pirates of Tamba 2", "Sky Pirates of Tamba 1", "Moonlit Bakery"},
            {R.id.button_release_magazine, R.string.text_release_magazine, "Monthly Bicycle Journal", "Weekly Garden Life"},
            {R.id.button_release_dvd, R.string.text_release_dvd, "Harbor Lights", "The Long Summer Road", "Garden of Echoes"},
            {R.id.button_release_music, R.string.text_release_music, "Blue Hour Sessions", "Rainy Day Waltzes", "Northern Lights Live"},
            {R.id.button_release_book, R.string.text_release_book, "Garden Notes Vol. 1", "Paper Boats at Dawn"},
            {R.id.button_release_game, R.string.text_release_game, "Castle Builder Deluxe", "Star Courier"},
        };
        for (Object[] g : genres) {
            rows = Screens.tapAndWait(release, list, (Integer) g[0]);
            assertEquals(release.getText(R.string.top_pref_title_release) + " [" + release.getText((Integer) g[1]) + "]",
                    release.getTitle().toString());
            // g.length - 2 is the number of expected titles, e.g. 5 - 2 = 3 for comics.
            List<String> titles = Screens.titles(rows).subList(0, g.length - 2);
            if ((Integer) g[0] == R.id.button_release_magazine) {
                Collections.sort(titles); // a "yyyy-MM" date sorts as its month's 1st: the order varies with today's date
            }
            assertEquals(Arrays.asList(g).subList(2, g.length), titles);
        }

        // The loop ends on the game genre; row 1's menu has three items starting with
        // registration.
        AlertDialog menu = Screens.rowMenu(list, 1);
        assertEquals(3, shadowOf(menu).getItems().length);
        assertEquals(release.getString(R.string.text_book_registration), shadowOf(menu).getItems()[0].toString());
        menu.dismiss();
        // Row 0's menu has no registration item, only reviews and the two shops; item 0 starts
        // BookReviewActivity with the first game release.
        menu = Screens.rowMenu(list, 0);
        assertEquals(Arrays.asList(release.getString(R.string.text_see_reviews), release.getString(R.string.text_buy_from_rakuten),
                release.getString(R.string.text_buy_from_amazon)), Arrays.asList(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(0);
        Intent review = shadowOf(release).getNextStartedActivity();
        assertEquals(BookReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("Castle Builder Deluxe", ((Book) review.getSerializableExtra("book")).getTitle());
    }
}
