/*
 * Checks the ranking screen as an account whose shelf is empty. setUp saves the account, opens the
 * shelf, waits until the shelf owner is known, opens the ranking from the options menu and waits
 * for the first rows, so both tests start on the default ranking. rankingsByGenre checks the first
 * page, "see more", each genre button's title and top two rows, and the row menu; buyLinks follows
 * the shop entries of row menus, with and without a shop URL, and the buy button on the review
 * screen.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Jobs 12 and 21: rankings by genre and the buy links, as yuki (nothing on her shelf). */
@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

    /**
     * Set in setUp; ranking is the running screen and list its ranking list, which the Screens
     * helpers read rows from and tap.
     */
    private RankingActivity ranking;
    private ListView list;

    @Before
    public void setUp() {
        Screens.freshStart();
        Screens.saveAccount("yuki", "yukipass3");
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        // The ranking menu item is clicked only after the shelf has loaded its owner.
        Screens.waitUntil("yuki's shelf", () -> BooklogUserManager.getBookshelfOwner() != null);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_RANKING);
        ranking = Screens.next(shelf, RankingActivity.class);
        list = ranking.findViewById(R.id.ranking_list);
        // Waiting for a non-empty adapter means each test begins with the first page already
        // shown.
        Screens.waitUntil("the ranking", () -> list.getAdapter().getCount() > 0);
    }

    /** Job 12: most registered in 30 days (all time for honour) per genre button; "see more"; the row menu. */
    @Test
    public void rankingsByGenre() {
        List<Book> rows = Screens.rows(list);
        // After "see more" the list has 36 rows, with the see-more row at index 35, so 35 books
        // come before it.
        assertEquals(21, rows.size());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("1", "The Lantern Keeper", "\u26053.88", "26" + ranking.getText(R.string.text_number_of_user_registration)),
                Arrays.asList(text(row, R.id.ranking_num), text(row, R.id.book_title), text(row, R.id.book_rating_average_text),
                        text(row, R.id.book_register_user_num)));
        Screens.seeMore(list);
        rows = Screens.rows(list);
        assertEquals(35 + 1, rows.size());
        assertEquals(BookType.SEE_MORE, rows.get(35).getBookType());

        // Each entry holds the genre button, the string naming the genre in the title, and the
        // expected first and second titles; the title must read the ranking title, a space, then
        // the genre name in square brackets.
        Object[][] genres = {
            {R.id.button_ranking_book, R.string.text_ranking_book, "The Lantern Keeper", "The Glass Harbor"},
            {R.id.button_ranking_pbook, R.string.text_ranking_pbook, "Short Circuits", "Signals in the Fog"},
            {R.id.button_ranking_comic, R.string.text_ranking_comic, "Moonlit Bakery", "Sky Pirates of Tamba 1"},
            {R.id.button_ranking_dvd, R.string.text_ranking_dvd, "The Long Summer Road", "Harbor Lights"},
            {R.id.button_ranking_music, R.string.text_ranking_music, "Rainy Day Waltzes", "Blue Hour Sessions"},
            {R.id.button_ranking_game, R.string.text_ranking_game, "Star Courier", "Castle Builder Deluxe"},
            {R.id.button_ranking_honour, R.string.text_ranking_honour, "The Lantern Keeper", "A Map of Quiet Rivers"},
            {R.id.button_ranking_default, R.string.text_ranking_default, "The Lantern Keeper", "Moonlit Bakery"},
        };
        for (Object[] g : genres) {
            rows = Screens.tapAndWait(ranking, list, (Integer) g[0]);
            assertEquals(ranking.getText(R.string.top_pref_title_ranking) + " [" + ranking.getText((Integer) g[1]) + "]",
                    ranking.getTitle().toString());
            assertEquals(Arrays.asList(g[2], g[3]), Arrays.asList(rows.get(0).getTitle(), rows.get(1).getTitle()));
        }

        // In the comic ranking, row 1's menu is titled with the book and offers four items; item 1
        // starts BookReviewActivity with that row's book in the "book" extra.
        Screens.tapAndWait(ranking, list, R.id.button_ranking_comic);
        AlertDialog menu = Screens.rowMenu(list, 1);
        assertEquals("Sky Pirates of Tamba 1", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList(ranking.getString(R.string.text_book_registration), ranking.getString(R.string.text_see_reviews),
                ranking.getString(R.string.text_buy_from_rakuten), ranking.getString(R.string.text_buy_from_amazon)),
                Arrays.asList(shadowOf(menu).getItems()));
        shadowOf(menu).clickOnItem(1);
        Intent review = shadowOf(ranking).getNextStartedActivity();
        assertEquals(BookReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("4088000011", ((Book) review.getSerializableExtra("book")).getAsin());
    }

    /** Job 21: Rakuten and Amazon from the row menus (with and without a shop URL) and the review screen's buy button. */
    @Test
    public void buyLinks() {
        // Row 0 of the default ranking has a shop URL: menu item 2 opens it, and item 3 opens the
        // other shop's page for the same book code.
        shadowOf(Screens.rowMenu(list, 0)).clickOnItem(2);
        assertEquals("http://shop.example/item/4101000011", Screens.browsed(ranking));
        shadowOf(Screens.rowMenu(list, 0)).clickOnItem(3);
        assertEquals("http://amazon.example/dp/4101000011", Screens.browsed(ranking));

        Screens.tapAndWait(ranking, list, R.id.button_ranking_comic);
        // This comic row has no shop URL, so its menu has three items instead of four, and item 2
        // opens a product page built from the book's code.
        AlertDialog menu = Screens.rowMenu(list, 0);
        assertEquals(3, shadowOf(menu).getItems().length);
        shadowOf(menu).clickOnItem(2);
        assertEquals("http://www.amazon.co.jp/gp/product/4088000033", Screens.browsed(ranking));

        // In the three-item menu, index 1 opens the review screen for the same book.
        shadowOf(Screens.rowMenu(list, 0)).clickOnItem(1);
        BookReviewActivity reviews = Screens.next(ranking, BookReviewActivity.class);
        // The buy button is clicked only once it is enabled, after the reviews have loaded.
        Screens.waitUntil("the reviews", () -> reviews.findViewById(R.id.button_buy).isEnabled());
        reviews.findViewById(R.id.button_buy).performClick();
        assertEquals("http://shelf.example/buy/1/4088000033", Screens.browsed(reviews));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
