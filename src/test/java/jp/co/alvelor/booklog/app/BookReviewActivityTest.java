/*
 * Tests the review screen and a reviewer's shelf. setUp signs an account in, opens the shelf, and
 * uses its options menu to reach the ranking. It waits for the ranking rows, then picks item 0 of
 * the first row's menu to open BookReviewActivity. The ranking screen and its list stay in fields,
 * so a test can open another book from the ranking later. The tests check the header texts, paging
 * of the reviews, and the large cover dialog. They also check that a reviewer's book opens the
 * edit screen when the signed-in account owns it and the review screen otherwise.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.ReviewType;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;

/** Jobs 14 and 7: "The Lantern Keeper" (26 public reviews), opened from the ranking as hana; a reviewer's shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookReviewActivityTest {

    private BookReviewActivity reviews;
    private ListView list;
    private RankingActivity ranking;
    private ListView rankingList;

    @Before
    public void setUp() {
        Screens.freshStart();
        Screens.saveAccount("hana", "hanapass1");
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        // The shelf is loaded before its options menu is used; the returned rows are not needed.
        Screens.shelfRows(shelf);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_RANKING);
        ranking = Screens.next(shelf, RankingActivity.class);
        rankingList = ranking.findViewById(R.id.ranking_list);
        Screens.waitUntil("the ranking", () -> rankingList.getAdapter().getCount() > 0);
        // Screens.rowMenu gives the menu for a ranking row, and item 0 opens that book's review
        // screen.
        shadowOf(Screens.rowMenu(rankingList, 0)).clickOnItem(0);
        reviews = Screens.next(ranking, BookReviewActivity.class);
        list = reviews.findViewById(R.id.review_list);
        Screens.waitUntil("the reviews", () -> list.getAdapter() != null);
    }

    /** Job 14: the book's aggregate, everyone's reviews newest first over two pages, the large cover; a book without reviews. */
    @Test
    public void detailsReviewsAndLargeCover() {
        assertEquals("The Lantern Keeper", text(R.id.book_title));
        assertEquals("Ellen Marsh", text(R.id.book_author));
        assertEquals("Northwind House/Hardcover/1680", text(R.id.book_information));
        // The count text is the number followed by the registration label, and the average appears
        // in parentheses after the rating label.
        assertEquals("26" + reviews.getText(R.string.text_number_of_user_registration), text(R.id.book_register_user_num));
        assertEquals(reviews.getText(R.string.text_rating) + "(3.88)", text(R.id.book_rating_average_text));
        // The register toggle is checked because the book is on the signed-in account's shelf.
        assertTrue(((ToggleButton) reviews.findViewById(R.id.button_is_register)).isChecked());

        List<Review> rows = Screens.rows(list);
        // One page holds 20 reviews, with a SEE_MORE row added at index 20.
        assertEquals(21, rows.size());
        assertEquals(ReviewType.SEE_MORE, rows.get(20).getReviewType());
        assertEquals(Arrays.asList("Reader 1", "Hana", "Kenji"),
                Arrays.asList(rows.get(0).getNickname(), rows.get(1).getNickname(), rows.get(2).getNickname()));
        assertEquals("Beautiful pacing; the ending stayed with me.", rows.get(2).getDescription());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Reader 1" + reviews.getText(R.string.text_user_review), ((TextView) row.findViewById(R.id.reviewer_account)).getText().toString());
        assertEquals("Reader 1: a lovely, gentle book.", ((TextView) row.findViewById(R.id.review_text)).getText().toString());
        Screens.seeMore(list);
        rows = Screens.rows(list);
        // "See more" replaces the SEE_MORE row with the remaining 6 reviews: 20 + 6 = 26.
        assertEquals(26, rows.size());
        assertEquals("Reader 24", rows.get(25).getNickname());

        // Remembering the latest dialog lets Screens.nextDialog tell the cover dialog apart from
        // anything shown before.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        reviews.findViewById(R.id.book_image).performClick();
        AlertDialog cover = Screens.nextDialog(before);
        assertEquals("The Lantern Keeper", shadowOf(cover).getTitle().toString());
        assertTrue(((ToggleButton) cover.findViewById(R.id.button_is_register)).isChecked());
        Book plain = new Book(); // a cover URL without a query
        plain.setImageUrl(ApiServer.shared().url() + "/images/4101000011.png");
        assertNotNull(ImageManager.requestBookImageBytes(plain, ImageSize.LARGE));

        // a book with registrations but no public review
        int orchard = Screens.titles(Screens.rows(rankingList)).indexOf("Winter Orchard");
        shadowOf(Screens.rowMenu(rankingList, orchard)).clickOnItem(0);
        BookReviewActivity none = Screens.next(ranking, BookReviewActivity.class);
        TextView empty = none.findViewById(R.id.review_list_empty);
        // The empty view's text is polled until it reads the no-reviews message.
        Screens.waitUntil("no reviews", () -> none.getString(R.string.text_no_reviews).equals(empty.getText().toString()));
    }

    /** Job 7: Kenji's review opens his shelf (public entries only); his book opens its review, or my edit screen if I own it; signed out, its review. */
    @Test
    public void reviewerShelf() {
        // Walks the reviews to the first one whose account is "kenji".
        int kenji = 0;
        while (!"kenji".equals(((Review) list.getAdapter().getItem(kenji)).getAccount())) {
            kenji++;
        }
        // The click passes a null view and uses the position as the id.
        list.performItemClick(null, kenji, kenji);
        BookshelfActivity shelf = Screens.next(reviews, BookshelfActivity.class);
        List<Book> rows = Screens.shelfRows(shelf);
        // The title is the shelf owner's account followed by the shelf title suffix.
        assertEquals("kenji" + shelf.getText(R.string.text_post_bookshelf_title), shelf.getTitle().toString());
        assertEquals(Arrays.asList("The Lantern Keeper", "A Map of Quiet Rivers", "Sky Pirates of Tamba 1",
                "Letters from Alder Street", "Winter Orchard", "Garden Notes Vol. 25"), Screens.titles(rows));

        ListView books = shelf.findViewById(R.id.book_list);
        // Position 1 is a book the signed-in account doesn't own, so the review screen opens with
        // a Book whose isHaving() is false.
        books.performItemClick(null, 1, 1);
        Screens.waitUntil("the review screen", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent other = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookReviewActivity.class.getName(), other.getComponent().getClassName());
        Book book = (Book) other.getSerializableExtra("book");
        assertEquals("A Map of Quiet Rivers", book.getTitle());
        assertFalse(book.isHaving());

        // Position 0 is owned, so the edit screen opens with the account's own entry, whose rank
        // of 5 differs from the reviewer's.
        books.performItemClick(null, 0, 0);
        Screens.waitUntil("the edit screen", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent mine = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookEditActivity.class.getName(), mine.getComponent().getClassName());
        Book entry = ((Archives) mine.getSerializableExtra("archives")).getBook();
        assertEquals("4101000011", entry.getAsin());
        assertEquals(5, entry.getRank());

        // signed out, a book of his opens its review and no dialog stays up
        BooklogUserManager.deleteAllUserAccount(shelf);
        BookshelfActivity visitor = Screens.start(BookshelfActivity.class, new Intent().putExtra("account", "kenji"));
        Screens.shelfRows(visitor);
        ((ListView) visitor.findViewById(R.id.book_list)).performItemClick(null, 1, 1);
        assertEquals(BookReviewActivity.class.getName(), shadowOf(visitor).getNextStartedActivity().getComponent().getClassName());
        // A dialog must have been shown here, since getLatestDialog() is dereferenced, and it must
        // be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(int id) {
        return ((TextView) reviews.findViewById(id)).getText().toString();
    }
}
