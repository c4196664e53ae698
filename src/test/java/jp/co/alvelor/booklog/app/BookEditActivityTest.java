/*
 * Tests editing and removing books on the signed-in account's shelf. openShelf saves an account,
 * starts BookshelfActivity and waits for its adapter and shelf owner. openEdit clicks a row, waits
 * for the shelf to queue an intent, and follows it into BookEditActivity. Edits are made by
 * clicking an edit menu view and picking an item from the latest AlertDialog with choose. Each
 * edit is checked twice: by polling the shelf's rows, so it counts only once it reaches the shelf,
 * and by asking the ApiServer again through stored().
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.util.StringUtil;

/** Jobs 16 and 20: editing and removing books of my shelf through BookEditActivity and the shelf. */
@RunWith(RobolectricTestRunner.class)
public class BookEditActivityTest {

    /**
     * The ApiServer returned by Screens.freshStart, kept so a test can set an account's plan.
     */
    private ApiServer api;

    @Before
    public void setUp() {
        api = Screens.freshStart();
    }

    /** The signed-in account's shelf, loaded from the stand-in. */
    static BookshelfActivity openShelf(String account, String password) {
        Screens.saveAccount(account, password);
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        ListView list = shelf.findViewById(R.id.book_list);
        // Both conditions are needed: the adapter alone can exist before the load has recorded the
        // shelf owner.
        Screens.waitUntil("the shelf", () -> list.getAdapter() != null && BooklogUserManager.getBookshelfOwner() != null);
        return shelf;
    }

    static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Every item is cast to Book, including the "see more" row, which is a Book of type SEE_MORE.
     */
    static Book row(ListView list, int position) {
        return (Book) list.getAdapter().getItem(position);
    }

    /** Clicks the row the list's adapter builds for the position. */
    static void clickRow(ListView list, int position) {
        // getView is called with a null convertView, so a fresh row view is built. The position is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks an item of the dialog shown last. */
    static void choose(int item) {
        // Uses whichever alert dialog was shown last, so the dialog the item belongs to must be
        // the newest one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void confirm() {
        // Presses the positive button of the alert dialog shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shelf row → its archives from the stand-in → BookEditActivity. */
    static BookEditActivity openEdit(BookshelfActivity shelf, int position) {
        clickRow(list(shelf, R.id.book_list), position);
        // The shelf fetches the book's archives before starting the edit screen. Peeking leaves
        // the queued intent in place for Screens.next to consume.
        Screens.waitUntil("the edit screen", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        return Screens.next(shelf, BookEditActivity.class);
    }

    /** What the stand-in holds for the book on the signed-in account's shelf. */
    static Archives stored(Activity activity, Book book) throws Exception {
        // Asks the server afresh, so the result is what is stored, not what a screen shows. For a
        // removed entry this throws ResponseException, as the removal test expects.
        return BooklogManager.requestArchives(book, activity);
    }

    /** Job 16: status and rating of one book, category and privacy of another; the rows follow. */
    @Test
    public void editStatusRatingCategoryAndPrivacy() throws Exception {
        api.setPlan("hana", 1); // private books need a paid plan
        BookshelfActivity shelf = openShelf("hana", "hanapass1");
        ListView books = list(shelf, R.id.book_list);

        BookEditActivity edit = openEdit(shelf, 0);
        edit.findViewById(R.id.edit_menu_status).performClick();
        // In the status dialog, index 3 gives status 3, shown as "finished reading".
        choose(3);
        Screens.waitUntil("status", () -> row(books, 0).getStatus() == 3);
        assertEquals(edit.getString(R.string.search_condition_status_finished_reading),
                text(edit, R.id.sub_title_book_edit_item_status));
        edit.findViewById(R.id.edit_menu_rating).performClick();
        choose(1); // four stars
        Screens.waitUntil("rating", () -> row(books, 0).getRank() == 4);
        // A fresh row view is built so the rating is read from the adapter's current data.
        RatingBar stars = books.getAdapter().getView(0, null, books).findViewById(R.id.book_rating);
        assertEquals(4f, stars.getRating(), 0f);

        BookEditActivity edit2 = openEdit(shelf, 1);
        edit2.findViewById(R.id.edit_menu_category).performClick();
        // The category dialog's third item is "Comics", and choosing it stores category id "102";
        // index 1 later gives "101".
        assertEquals("Comics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2].toString());
        choose(2);
        Screens.waitUntil("category", () -> "102".equals(row(books, 1).getCategoryId()));
        assertEquals("Comics", text(edit2, R.id.sub_title_book_edit_item_category));
        assertEquals("Comics", row(books, 1).getCategoryName());
        edit2.findViewById(R.id.edit_menu_secret).performClick();
        choose(1); // private
        // getPublic() of 0 marks the book private.
        Screens.waitUntil("privacy", () -> row(books, 1).getPublic() == 0);
        assertEquals(edit2.getString(R.string.search_secret_private), text(edit2, R.id.sub_title_book_edit_item_secret));
        ImageView lock = books.getAdapter().getView(1, null, books).findViewById(R.id.book_public);
        // getCreatedFromResId tells which drawable resource the lock icon was made from.
        assertEquals(R.drawable.icon_private, shadowOf(lock.getDrawable()).getCreatedFromResId());

        Book first = stored(shelf, row(books, 0)).getBook();
        assertEquals(3, first.getStatus());
        assertEquals(4, first.getRank());
        Book second = stored(shelf, row(books, 1)).getBook();
        assertEquals("102", second.getCategoryId());
        assertEquals(0, second.getPublic());

        // an entry that carries no category id takes a category too
        Archives noCategory = stored(shelf, row(books, 1));
        // Clearing the category id on a copy from the server makes an entry with no category,
        // passed under the "archives" extra key that the shelf also uses.
        noCategory.getBook().setCategoryId(null);
        BookEditActivity edit3 = Screens.start(BookEditActivity.class, new Intent().putExtra("archives", noCategory));
        edit3.findViewById(R.id.edit_menu_category).performClick();
        choose(1);
        // The shelf's row 1 still updates, because this entry is the same book as the one at that
        // position.
        Screens.waitUntil("category", () -> "101".equals(row(books, 1).getCategoryId()));
    }

    /** Job 16, the code's check: private on the free plan opens the premium page instead. */
    @Test
    public void privateOnFreePlanOpensPremiumPage() throws Exception {
        // Unlike the test above, no paid plan is set for the account.
        BookshelfActivity shelf = openShelf("hana", "hanapass1");
        BookEditActivity edit = openEdit(shelf, 0);
        edit.findViewById(R.id.edit_menu_secret).performClick();
        choose(1);

        // Instead of saving, the edit screen starts a VIEW intent whose URL ends in "/premium".
        Intent browser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/premium"));
        assertEquals(edit.getString(R.string.search_secret_public), text(edit, R.id.sub_title_book_edit_item_secret));
        // The stored entry keeps public 1, so nothing was sent.
        assertEquals(1, stored(shelf, row(list(shelf, R.id.book_list), 0)).getBook().getPublic());
    }

    /** Job 20: BookEdit "delete" (confirmed), then the shelf's long-press menu with and without a shop link. */
    @Test
    public void removeFromEditScreenAndLongPressMenu() {
        BookshelfActivity shelf = openShelf("hana", "hanapass1");
        ListView books = list(shelf, R.id.book_list);
        // The row count before any removal; each removal below must lower it by exactly one.
        int rows = books.getAdapter().getCount();
        // The book is kept now because positions shift once rows are removed.
        Book fromEdit = row(books, 0);

        BookEditActivity edit = openEdit(shelf, 0);
        edit.findViewById(R.id.button_delete_book).performClick();
        confirm();
        Screens.waitUntil("deleted from the edit screen", edit::isFinishing);
        assertEquals(rows - 1, books.getAdapter().getCount());

        // Row 0 has a shop link, so its long-press menu has five items, while a row without a URL
        // has four.
        Book withLink = longPressDelete(shelf, books, 0, 5);
        int noLinkRow = 0;
        // Walks down from the top to the first row whose URL is null or empty.
        while (!StringUtil.isNullOrEmpty(row(books, noLinkRow).getUrl())) {
            noLinkRow++;
        }
        Book withoutLink = longPressDelete(shelf, books, noLinkRow, 4);
        // Three removals in all: one from the edit screen and two from the long-press menu.
        assertEquals(rows - 3, books.getAdapter().getCount());

        for (Book gone : new Book[] {fromEdit, withLink, withoutLink}) {
            ResponseException e = assertThrows(ResponseException.class, () -> stored(shelf, gone));
            // The server answers 500 for the archives of an entry that was removed.
            assertEquals(500, e.getResponseCode());
            for (int i = 0; i < books.getAdapter().getCount(); i++) {
                // Rows are matched by ASIN, so no row with a removed book's ASIN may remain.
                assertTrue(!gone.getAsin().equals(row(books, i).getAsin()));
            }
        }
    }

    /**
     * Long-presses a row, checks the menu size and that the last item is delete, picks it, waits
     * for the count to drop by one, and returns the removed book.
     */
    private static Book longPressDelete(BookshelfActivity shelf, ListView books, int position, int menuSize) {
        Book book = row(books, position);
        int before = books.getAdapter().getCount();
        // The listener is called directly with a freshly built row view, in place of a real long
        // press on that row.
        books.getOnItemLongClickListener().onItemLongClick(books, books.getAdapter().getView(position, null, books), position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        CharSequence[] items = shadowOf(menu).getItems();
        assertEquals(menuSize, items.length);
        assertEquals(shelf.getString(R.string.button_delete_book), items[menuSize - 1].toString());
        choose(menuSize - 1);
        Screens.waitUntil("deleted by the long-press menu", () -> books.getAdapter().getCount() == before - 1);
        return book;
    }
}
