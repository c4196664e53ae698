/*
 * Drives the review, private memo and quotation editors through BookEditActivity under
 * Robolectric, checking both the summary line the edit screen shows and what the shelf has stored
 * afterwards. Each test opens the edit screen for a shelf row, clicks a menu row to start an
 * editor with openEditor, types and presses update through post, and then hands the editor's
 * result back to the edit screen by hand with back, since receiveResult is how Robolectric
 * delivers a result to the starting activity. The order matters: the editor has to finish before
 * back copies its result code and intent, which is why post waits on isFinishing first. setUp
 * resets shared state and opens the same account's shelf before every test, so each test starts
 * from the same stored books.
 */
package jp.co.alvelor.booklog.app;

import static jp.co.alvelor.booklog.app.BookEditActivityTest.choose;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.confirm;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.list;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.openEdit;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.openShelf;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.row;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.stored;
import static jp.co.alvelor.booklog.app.BookEditActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.Quotation;

/** Jobs 17, 18, 19 and 24: the review, private memo and quotation editors opened from BookEditActivity. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Opened in setUp and kept for the whole test; rows are read from its book list and stored
     * data is looked up through it, so the edit screens of one test all work on the same shelf.
     */
    private BookshelfActivity shelf;

    @Before
    public void setUp() {
        // The reset comes before the shelf is opened, so no data written by an earlier test shows
        // up on it.
        Screens.freshStart();
        shelf = openShelf("hana", "hanapass1");
    }

    /** BookEdit row → the editor it starts. */
    private static <T extends Activity> T openEditor(BookEditActivity edit, int row, Class<T> type) {
        // The row's click starts the editor; Screens.next is given the expected editor class to
        // turn that started intent into the running activity the caller works with.
        edit.findViewById(row).performClick();
        return Screens.next(edit, type);
    }

    /** The editor's result back to BookEdit, as the framework delivers it. */
    private static void back(BookEditActivity edit, Activity editor) {
        // The editor's own launching intent is used as the request, and the result code and result
        // intent are whatever the editor set before finishing, so the edit screen sees exactly
        // what the editor left.
        shadowOf(edit).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void type(Activity editor, int field, String text) {
        ((EditText) editor.findViewById(field)).setText(text);
    }

    /** Types the text, presses update and waits for the stand-in's answer to close the editor. */
    private static void post(BookEditActivity edit, Activity editor, int field, String text) {
        type(editor, field, text);
        editor.findViewById(R.id.button_update).performClick();
        // Empty text means a deletion, which the editor confirms with a dialog before posting
        // (checked step by step in writeChangeAndDeleteReview); without accepting it the editor
        // would not finish.
        if (text.isEmpty()) {
            confirm();
        }
        // The post completes later, so back has to wait until the editor is finishing; calling it
        // earlier would pass on a result the editor has not set yet.
        Screens.waitUntil("the editor's post", editor::isFinishing);
        back(edit, editor);
    }

    /** Job 17: closing an editor given no review; write a review, change another one, then empty it: the editor asks, and it is deleted. */
    @Test
    public void writeChangeAndDeleteReview() throws Exception {
        // Row 0 starts without a review, so its summary shows the not-yet-posted text.
        BookEditActivity edit = openEdit(shelf, 0);
        assertEquals(edit.getString(R.string.text_not_yet_post_review), text(edit, R.id.sub_title_book_edit_item_review));
        // Started directly with only the book extra, the editor gets no existing review; cancel
        // with nothing typed must close it without asking anything.
        EditReviewActivity unchanged = Screens.start(EditReviewActivity.class,
                new Intent().putExtra("book", row(list(shelf, R.id.book_list), 0)));
        unchanged.findViewById(R.id.button_cancel).performClick(); // no review passed in, nothing typed: it just closes
        assertTrue(unchanged.isFinishing());
        post(edit, openEditor(edit, R.id.edit_menu_review, EditReviewActivity.class), R.id.edit_review, "Read it in one sitting.");
        assertEquals("Read it in one sitting.", text(edit, R.id.sub_title_book_edit_item_review));
        // The row is read again after the post so that stored looks up the book as the list holds
        // it now.
        Book written = row(list(shelf, R.id.book_list), 0);
        assertEquals("Read it in one sitting.", stored(shelf, written).getReview().getDescription());

        BookEditActivity edit2 = openEdit(shelf, 1);
        Book reviewed = row(list(shelf, R.id.book_list), 1);
        // Row 1 already has a review; its stored text must appear in the editor unchanged before
        // more is appended to it.
        String before = stored(shelf, reviewed).getReview().getDescription();
        EditReviewActivity editor = openEditor(edit2, R.id.edit_menu_review, EditReviewActivity.class);
        assertEquals(before, text(editor, R.id.edit_review));
        post(edit2, editor, R.id.edit_review, before + " Still lovely.");
        assertEquals(before + " Still lovely.", text(edit2, R.id.sub_title_book_edit_item_review));

        // A fresh editor from the same edit screen; emptying the field and pressing update must
        // bring up the delete question instead of posting.
        editor = openEditor(edit2, R.id.edit_menu_review, EditReviewActivity.class);
        type(editor, R.id.edit_review, "");
        editor.findViewById(R.id.button_update).performClick();
        assertEquals(editor.getString(R.string.message_delete_review),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the question deletes the review: the summary goes back to the not-yet-posted
        // text and the stored review becomes null.
        confirm();
        Screens.waitUntil("the deletion", editor::isFinishing);
        back(edit2, editor);
        assertEquals(edit2.getString(R.string.text_not_yet_post_review), text(edit2, R.id.sub_title_book_edit_item_review));
        assertNull(stored(shelf, reviewed).getReview());
    }

    /** Job 18: write a private memo on one book (a memo without text closes unasked); change, then delete, the memo of another. */
    @Test
    public void writeChangeAndDeleteProtectedMemo() throws Exception {
        BookEditActivity edit = openEdit(shelf, 0);
        post(edit, openEditor(edit, R.id.edit_menu_protected_memo, EditProtectedMemoActivity.class),
                R.id.edit_protected_memo, "Ask Kenji about the sequel.");
        assertEquals("Ask Kenji about the sequel.", text(edit, R.id.sub_title_book_edit_item_protected_memo));
        Book first = row(list(shelf, R.id.book_list), 0);
        assertEquals("Ask Kenji about the sequel.", stored(shelf, first).getProtectedMemo().getDescription());
        // Given a ProtectedMemo with no text plus the book, the memo editor behaves like the
        // review editor given no review: cancel closes it without a question.
        EditProtectedMemoActivity textless = Screens.start(EditProtectedMemoActivity.class,
                new Intent().putExtra("book", first).putExtra("book_protected_memo", new ProtectedMemo()));
        textless.findViewById(R.id.button_cancel).performClick(); // a memo without text, nothing typed: it just closes
        assertTrue(textless.isFinishing());

        BookEditActivity edit2 = openEdit(shelf, 1);
        Book second = row(list(shelf, R.id.book_list), 1);
        // Row 1 already has a memo, and the editor must open with its stored text.
        EditProtectedMemoActivity editor = openEditor(edit2, R.id.edit_menu_protected_memo, EditProtectedMemoActivity.class);
        assertEquals(stored(shelf, second).getProtectedMemo().getDescription(), text(editor, R.id.edit_protected_memo));
        post(edit2, editor, R.id.edit_protected_memo, "Lent to Kenji.");
        assertEquals("Lent to Kenji.", text(edit2, R.id.sub_title_book_edit_item_protected_memo));
        // Reopened from the same edit screen, the editor shows the text just posted rather than
        // the memo it was first opened with.
        editor = openEditor(edit2, R.id.edit_menu_protected_memo, EditProtectedMemoActivity.class);
        assertEquals("Lent to Kenji.", text(editor, R.id.edit_protected_memo));
        // Empty text takes post's confirm branch; after the deletion the summary shows the
        // not-yet-posted text and the stored memo is null.
        post(edit2, editor, R.id.edit_protected_memo, "");
        assertEquals(edit2.getString(R.string.text_not_yet_post_protected_memo),
                text(edit2, R.id.sub_title_book_edit_item_protected_memo));
        assertNull(stored(shelf, second).getProtectedMemo());
    }

    /** Job 19: two quotations with pages are listed and stored; a page below 1, or too long a number, shows the error and posts nothing. */
    @Test
    public void addQuotationsWithPages() throws Exception {
        BookEditActivity edit = openEdit(shelf, 0);
        assertEquals(edit.getString(R.string.message_no_quotations), text(edit, R.id.sub_title_book_edit_item_quotation));
        EditQuotationActivity editor = openEditor(edit, R.id.edit_menu_quotation, EditQuotationActivity.class);
        // The editor adds one child view per accepted quotation, so the child count tells when
        // each post has arrived.
        LinearLayout listed = editor.findViewById(R.id.layout_quotation);
        quote(editor, "Boats drift where the paper folds.", "12");
        Screens.waitUntil("the first quotation", () -> listed.getChildCount() == 1);

        // Page 0 is below 1: the editor shows the invalid-page error and posts nothing, which the
        // final stored list of exactly two quotations confirms.
        quote(editor, "Dawn is a shared secret.", "0");
        assertEquals(editor.getString(R.string.error_message_page_num_is_invalid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With this dialog dismissed, the isShowing check after the next attempt can only pass if
        // that attempt opened a dialog of its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // 99999999999 is larger than the largest int, 2147483647.
        quote(editor, "Dawn is a shared secret.", "99999999999"); // too long for a page number
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Only the page is retyped; the quotation text from the rejected attempt is still in its
        // field, so update posts it with page 30, matching the stored description checked at the
        // end.
        type(editor, R.id.edit_page, "30");
        editor.findViewById(R.id.button_update).performClick();
        Screens.waitUntil("the second quotation", () -> listed.getChildCount() == 2);
        // A listed page reads " (P" plus the number plus ")", leading space included; the edit
        // screen's summary joins text and page the same way, e.g. the first quotation becomes
        // "Boats drift where the paper folds. (P12)".
        assertEquals(" (P30)", ((TextView) listed.getChildAt(1).findViewById(R.id.text_page)).getText().toString());

        // Cancel is how the editor is left here; back delivers its result, and the summary shows
        // the first quotation only.
        editor.findViewById(R.id.button_cancel).performClick();
        back(edit, editor);
        assertEquals("Boats drift where the paper folds. (P12)", text(edit, R.id.sub_title_book_edit_item_quotation));
        // Stored quotations keep the order they were posted in: index 0 has page 12, index 1 the
        // second text with page 30.
        List<Quotation> quotes = stored(shelf, row(list(shelf, R.id.book_list), 0)).getQuotationList();
        assertEquals(2, quotes.size());
        assertEquals(12, quotes.get(0).getPage());
        assertEquals("Dawn is a shared secret.", quotes.get(1).getDescription());
        assertEquals(30, quotes.get(1).getPage());
    }

    /**
     * Fills both fields and presses update without waiting; callers either wait for the list to
     * grow or check the error dialog.
     */
    private static void quote(EditQuotationActivity editor, String text, String page) {
        type(editor, R.id.edit_quotation, text);
        type(editor, R.id.edit_page, page);
        editor.findViewById(R.id.button_update).performClick();
    }

    /** Job 24: the voice button of each editor; the chosen candidate goes in at the cursor; no result shows the error. */
    @Test
    public void voiceInputInTheThreeEditors() {
        // Row 1 has existing text, so each check also shows where the spoken text is placed
        // relative to it.
        BookEditActivity edit = openEdit(shelf, 1);
        EditReviewActivity review = openEditor(edit, R.id.edit_menu_review, EditReviewActivity.class);
        String written = text(review, R.id.edit_review);
        // The cursor is left where the editor put it, at the end of the loaded review, so
        // candidate 1 ("second candidate") is appended.
        speak(review, R.id.edit_review, 1);
        assertEquals(written + "second candidate", text(review, R.id.edit_review));

        // The memo's cursor is moved to position 0 before speaking, so candidate 0 lands in front
        // of the existing memo text.
        EditProtectedMemoActivity memo = openEditor(edit, R.id.edit_menu_protected_memo, EditProtectedMemoActivity.class);
        ((EditText) memo.findViewById(R.id.edit_protected_memo)).setSelection(0);
        String memoText = text(memo, R.id.edit_protected_memo);
        speak(memo, R.id.edit_protected_memo, 0);
        assertEquals("first candidate" + memoText, text(memo, R.id.edit_protected_memo));

        EditQuotationActivity quotation = openEditor(edit, R.id.edit_menu_quotation, EditQuotationActivity.class);
        // Focus is put on the quotation field before speaking; it starts empty, so afterwards it
        // holds only the picked candidate.
        quotation.findViewById(R.id.edit_quotation).requestFocus();
        speak(quotation, R.id.edit_quotation, 1);
        assertEquals("second candidate", text(quotation, R.id.edit_quotation));

        // A cancelled recognizer result with no data must show the voice-input error toast and
        // leave the field's text as it was.
        quotation.findViewById(R.id.button_voice_input).performClick();
        shadowOf(quotation).receiveResult(shadowOf(quotation).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(quotation.getString(R.string.error_message_voice_input_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("second candidate", text(quotation, R.id.edit_quotation));
    }

    /** Presses the voice button, answers the recognizer with two candidates and picks one. */
    private static void speak(Activity editor, int field, int pick) {
        // Checks that the button starts a speech recognition request, answers it with RESULT_OK
        // and two EXTRA_RESULTS entries, requires the editor to offer both in a chooser in the
        // same order, and picks by index: 0 is "first candidate", 1 is "second candidate".
        editor.findViewById(R.id.button_voice_input).performClick();
        Intent recognizer = shadowOf(editor).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("first candidate", "second candidate")));
        shadowOf(editor).receiveResult(recognizer, Activity.RESULT_OK, answer);
        assertEquals(Arrays.asList("first candidate", "second candidate"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        choose(pick);
    }
}
