/*
 * Exercises the four search paths from a signed-in shelf. The options-menu search shows a chooser
 * when a speech recognizer is installed and an install prompt when not. The condition button
 * offers a shelf search, and voice and barcode results are fed back through receiveResult. Each
 * test drives real views and waits with Screens.waitUntil, because searches answer on worker
 * threads and reach the screen only when the main looper is idled. Result screens are reached by
 * taking the intent the previous screen started and starting it with Screens.next. New dialogs are
 * told apart from old ones by keeping the latest dialog before acting.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.alvelor.booklog.api.ProductGroup;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Jobs 8-11: keyword / author search, shelf search, voice search, barcode lookup (hana's shelf). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by setUp before each test; every test starts from this shelf.
     */
    private BookshelfActivity shelf;

    @Before
    public void setUp() {
        // Clears accounts and reseeds the server first, so the account saved next is the only one
        // and is the default.
        Screens.freshStart();
        Screens.saveAccount("hana", "hanapass1");
        shelf = Screens.start(BookshelfActivity.class, new Intent());
        // Waits out the first load so that its progress dialog and pending answers cannot satisfy
        // or disturb a test's own waits.
        Screens.shelfRows(shelf);
    }

    /** Job 8: "garden" over Books spans two pages (30 Garden Notes + Weekly Garden Life); author search; no result. */
    @Test
    public void keywordAndAuthorSearch() {
        // With a recognizer present, the search menu item opens a chooser instead of the install
        // prompt; item 1 is keyword search and item 0 voice search (see voiceSearch).
        Screens.installApp(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_SEARCH);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SearchKeywordActivity form = Screens.next(shelf, SearchKeywordActivity.class);

        // Genre position 0 is the Books group, which the loop below checks on every row.
        SearchResultActivity result = search(form, 0, "garden");
        ListView list = result.findViewById(R.id.search_result_list);
        List<Book> rows = Screens.rows(list);
        // A first page holds 20 books and a trailing see-more row, hence 21, with the last of type
        // SEE_MORE.
        assertEquals(21, rows.size());
        assertEquals(BookType.SEE_MORE, rows.get(20).getBookType());
        // Binds row 0 into a fresh view (convertView null) to read the text the adapter writes:
        // the title, then the information line joined by slashes.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Weekly Garden Life", ((TextView) row.findViewById(R.id.book_title)).getText().toString());
        assertEquals("Greenleaf Media/Magazine/380", ((TextView) row.findViewById(R.id.book_information)).getText().toString());
        // Row 1 loses its aggregate and is bound into row 0's view; the empty text shows the user
        // count is cleared rather than left over from row 0.
        assertEquals("", Screens.recycledWithoutAggregate(list, 1));
        // Kept so that nextDialog skips whatever dialog was already latest and waits for the one
        // the cover tap opens.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row.findViewById(R.id.book_image).performClick();
        assertEquals("Weekly Garden Life", shadowOf(Screens.nextDialog(before)).getTitle().toString());
        // After the next page, 31 rows remain, and each must have the keyword in its title or
        // author and be in Books.
        Screens.seeMore(list);
        rows = Screens.rows(list);
        assertEquals(31, rows.size());
        for (Book book : rows) {
            assertTrue(book.getTitle(), (book.getTitle() + BooklogUtil.getAuthor(book)).toLowerCase(Locale.ROOT).contains("garden"));
            assertEquals(ProductGroup.BOOKS, book.getProductGroup());
        }

        // Position 1 searches by author; the title gains an author: prefix, and the rows hold
        // three books, with see-more rows left out by Screens.titles.
        result = search(form, 1, "Ellen Marsh");
        assertEquals("[author:Ellen Marsh] " + result.getText(R.string.text_search_result), result.getTitle().toString());
        assertEquals(Arrays.asList("The Lantern Keeper", "A Map of Quiet Rivers", "Paper Boats at Dawn"),
                Screens.titles(Screens.rows(result.findViewById(R.id.search_result_list))));

        // Uses type, not search: a search with no hits starts no activity, so search's wait would
        // time out; the toast is awaited instead, and the test asserts nothing started.
        type(form, 0, "zzyzx");
        Screens.waitUntil("the no-result toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.message_no_results_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** Job 9: the condition button's "search bookshelf" preselects my shelf; 21 of hana's entries match. */
    @Test
    public void searchWithinMyShelf() {
        // Item 1 of the condition dialog is the shelf search, which opens the form with the genre
        // spinner already at position 6.
        shelf.findViewById(R.id.button_search_condition).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        SearchKeywordActivity form = Screens.next(shelf, SearchKeywordActivity.class);
        assertEquals(6, ((Spinner) form.findViewById(R.id.spinner_genre)).getSelectedItemPosition());

        // Passing -1 leaves that preselected position in place.
        SearchResultActivity result = search(form, -1, "garden");
        ListView list = result.findViewById(R.id.search_result_list);
        assertEquals(21, list.getAdapter().getCount());
        // The count stays 21 here (20 books plus see-more before, 21 books after). seeMore's wait
        // therefore ends on the last row changing, not on the count, and row 20 becomes the 21st
        // match.
        Screens.seeMore(list);
        List<Book> rows = Screens.rows(list);
        assertEquals(21, rows.size());
        assertEquals("Garden Notes Vol. 20", rows.get(20).getTitle());
        for (Book book : rows) {
            // Every row must be on the account's shelf (isHaving) and contain the keyword,
            // capitalised as in the titles.
            assertTrue(book.getTitle(), book.isHaving() && book.getTitle().contains("Garden"));
        }
    }

    /** Job 10: no recognizer → install prompt, "no" falls back to keywords; a recognized "garden" searches all products. */
    @Test
    public void voiceSearch() {
        // No recognizer is installed yet, so the menu item shows an install prompt.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_SEARCH);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.message_google_voice_search_install), shadowOf(prompt).getMessage().toString());
        // The negative button falls back to the keyword form; idling lets the click's posted work
        // start it.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SearchKeywordActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());

        // Once a recognizer is installed, the same menu item opens the chooser, and item 0 starts
        // the speech intent.
        Screens.installApp(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_SEARCH);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent asked = shadowOf(shelf).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The answer lists two candidates; the result title shows only the first, "garden", as the
        // term searched.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("garden", "guardian")));
        shadowOf(shelf).receiveResult(asked, Activity.RESULT_OK, heard);
        // The shelf handles the recognizer result itself and starts the result screen only once
        // the search answers.
        Screens.waitUntil("the voice result", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        SearchResultActivity result = Screens.next(shelf, SearchResultActivity.class);

        assertEquals("[garden] " + result.getText(R.string.text_search_result), result.getTitle().toString());
        ListView list = result.findViewById(R.id.search_result_list);
        // The first page holds 20 hits plus see-more. After the next page there are 32 book
        // titles, one more than the Books-only keyword search found, and "Garden of Echoes" is
        // among them.
        assertEquals(21, list.getAdapter().getCount());
        Screens.seeMore(list);
        List<String> titles = Screens.titles(Screens.rows(list));
        assertEquals(32, titles.size());
        assertTrue(titles.contains("Garden of Echoes"));
    }

    /** Job 11: no scanner → install prompt; scanned ISBNs show the book (registered or not); an unknown one says so. */
    @Test
    public void barcodeLookup() {
        // Without a scanner, the barcode item prompts to install one; the positive button opens
        // the store page for the scanner package.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_BARCODE);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.message_barcode_scnner_install), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=" + BooklogUtil.PACKAGE_NAME_BARCODE_SCANNER, Screens.browsed(shelf));

        // From here on, the barcode item starts the scanner intent, which scan answers.
        Screens.installApp(BooklogUtil.INTENT_ACTION_BARCODE_SCANNER);
        // This book is not on the shelf, so its register toggle is off.
        AlertDialog found = scan("9784101000033");
        assertEquals("A Map of Quiet Rivers", text(found, R.id.book_title));
        assertEquals("Northwind House/Hardcover/1890", text(found, R.id.book_information));
        assertFalse(((ToggleButton) found.findViewById(R.id.button_is_register)).isChecked());

        // This book is registered: the toggle is on, and the user count appears followed by the
        // registration-count label.
        found = scan("9784101000011");
        assertEquals("The Lantern Keeper", text(found, R.id.book_title));
        assertEquals("26" + shelf.getText(R.string.text_number_of_user_registration), text(found, R.id.book_register_user_num));
        assertTrue(((ToggleButton) found.findViewById(R.id.button_is_register)).isChecked());

        // An unknown ISBN gives a result dialog whose view is a plain TextView message, with no
        // book layout.
        AlertDialog none = scan("9780000000000");
        assertNull(none.findViewById(R.id.book_title));
        assertEquals(shelf.getString(R.string.message_no_results_found), ((TextView) shadowOf(none).getView()).getText().toString());
        assertEquals(shelf.getString(R.string.dialog_title_barcode_result), shadowOf(none).getTitle().toString());
    }

    /**
     * Feeds the ISBN back as the scanner's SCAN_RESULT extra and returns the dialog the lookup
     * shows.
     */
    private AlertDialog scan(String isbn) {
        // The previous scan's dialog stays latest until the new one shows, so it is passed to
        // nextDialog to be skipped.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_BARCODE);
        Intent scanner = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BooklogUtil.INTENT_ACTION_BARCODE_SCANNER, scanner.getAction());
        shadowOf(shelf).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", isbn));
        return Screens.nextDialog(before);
    }

    /** Searches on the form (genre: spinner position, -1 keeps it) and opens the result screen. */
    private static SearchResultActivity search(SearchKeywordActivity form, int genre, String keyword) {
        type(form, genre, keyword);
        // The result screen starts only once the worker thread's answer reaches the main looper;
        // peek leaves the intent in place for Screens.next to take.
        Screens.waitUntil("results of " + keyword, () -> shadowOf(form).peekNextStartedActivity() != null);
        return Screens.next(form, SearchResultActivity.class);
    }

    /**
     * A genre below 0 keeps the spinner's current position. The keyword is set before the click,
     * which reads the form.
     */
    private static void type(SearchKeywordActivity form, int genre, String keyword) {
        if (genre >= 0) {
            ((Spinner) form.findViewById(R.id.spinner_genre)).setSelection(genre);
        }
        ((EditText) form.findViewById(R.id.edit_search_keyword)).setText(keyword);
        form.findViewById(R.id.button_search_keyword).performClick();
    }

    /**
     * If the id is missing from the dialog's layout, findViewById gives null and this throws
     * NullPointerException.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
