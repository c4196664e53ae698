/*
 * Drives the account flows end to end under Robolectric. Each test opens screens by clicking views
 * and preferences, then follows the started intents with Screens.next. It checks the outcome in
 * dialogs, toasts, the Top preference list and BooklogUserManager. Top is built with an
 * ActivityController and is paused and stopped while a child screen is in front. It is then
 * restarted and resumed, so the checks see Top back in the foreground. Replies from the ApiServer
 * arrive in the background, so every check on them sits behind a Screens.waitUntil condition
 * rather than straight after the click.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Jobs 2, 3 and 4: sign in, sign up, open a saved account's shelf and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Screens.freshStart();
    }

    /**
     * Sets the text straight on the view found by id. A view that isn't an EditText throws
     * ClassCastException, and an id missing from the layout gives a NullPointerException.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Job 2: Welcome "start" → Top → user setting → sign in; the account is then listed on Top and current, and Ranking and New releases open from there. */
    @Test
    public void signInKeepsTheAccount() {
        Screens.saveAccount("kenji", "kenjipass2"); // an earlier account, current until the sign-in
        // Welcome's start button only records an intent. Building TopActivity from
        // getNextStartedActivity() turns that intent into a live screen, and setup() takes it
        // through create, start and resume.
        WelcomeActivity welcome = Screens.start(WelcomeActivity.class, new Intent());
        welcome.findViewById(R.id.button_start_booklog).performClick();
        ActivityController<TopActivity> topScreen =
                Robolectric.buildActivity(TopActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        TopActivity top = topScreen.get();
        Screens.clickPreference(top, "booklog_user_setting");
        BooklogUserActivity login = Screens.next(top, BooklogUserActivity.class);
        // Top is paused and stopped here so that the restart().resume() after the sign-in is a
        // valid lifecycle step.
        topScreen.pause().stop();

        // an empty password does nothing: no request, no message
        type(login, R.id.edit_account, "hana");
        login.findViewById(R.id.button_save).performClick();
        // A null latest dialog shows that no dialog of any kind appeared, not even a progress
        // dialog for a request.
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.edit_password, "wrongpass");
        login.findViewById(R.id.button_save).performClick();
        // ProgressDialog extends AlertDialog, so while the request runs the latest alert dialog is
        // the progress dialog. The wait ends once another dialog replaces it, or once none is
        // shown, because null is not an instance of anything.
        Screens.waitUntil("the authentication error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(login.getString(R.string.error_message_authentication_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused sign-in leaves the login screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.edit_password, "hanapass1");
        login.findViewById(R.id.button_save).performClick();
        // The login screen finishing is the only sign awaited that the sign-in was accepted.
        Screens.waitUntil("the sign-in", login::isFinishing);
        topScreen.restart().resume();
        assertNotNull(top.getPreferenceScreen().findPreference("user_hana"));
        // The account saved before the sign-in is no longer current: the new one has replaced it.
        assertEquals("hana", BooklogUserManager.getCurrent(top).getAccount());

        // Ranking and New releases, twice each, before any shelf has loaded its owner
        Object[][] screens = {{"ranking", RankingActivity.class, R.id.ranking_list}, {"new_release", ReleaseActivity.class, R.id.release_list}};
        for (Object[] screen : screens) {
            for (int i = 0; i < 2; i++) {
                Screens.clickPreference(top, (String) screen[0]);
                // The cast from Object is unchecked because the rows mix strings, classes and ids
                // in one array.
                @SuppressWarnings("unchecked")
                Activity opened = Screens.next(top, (Class<Activity>) screen[1]);
                ListView list = opened.findViewById((Integer) screen[2]);
                // The list counts as loaded once its adapter reports at least one row.
                Screens.waitUntil("the list", () -> list.getAdapter().getCount() > 0);
            }
        }
    }

    /** Job 3: Top → sign up (a taken account is refused) → the new account on Top, its shelf "no items". */
    @Test
    public void signUpSavesTheAccountWithAnEmptyShelf() {
        // Top is built with no intent, as a plain launch. Its controller is kept so Top can be
        // restarted after the sign-up.
        ActivityController<TopActivity> topScreen = Robolectric.buildActivity(TopActivity.class).setup();
        TopActivity top = topScreen.get();
        Screens.clickPreference(top, "signup");
        SignupActivity signup = Screens.next(top, SignupActivity.class);
        topScreen.pause().stop();

        type(signup, R.id.register_account, "hana");
        type(signup, R.id.register_password, "mika2024");
        type(signup, R.id.register_email, "mika@example.com");
        // A single ACTION_DOWN at (1,1) is dispatched to the birthday field, and the test then
        // expects a DatePickerDialog to be the latest dialog.
        signup.findViewById(R.id.register_birthday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 5 is June, and the field later reads
        // "1992-06-07".
        picker.updateDate(1992, 5, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the field holds the
        // date before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("1992-06-07", ((EditText) signup.findViewById(R.id.register_birthday)).getText().toString());

        // the stand-in refuses a taken account; its refusal is shown
        signup.findViewById(R.id.button_register).performClick();
        // The message is read into a local first so the lambda can compare against it on every
        // check.
        String taken = signup.getString(R.string.error_message_account_already_exists);
        // The refusal arrives as a toast, so it is checked with ShadowToast rather than as a
        // dialog.
        Screens.waitUntil("the refusal", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signup.isFinishing());

        // the service under maintenance: its notice, and nothing is saved
        type(signup, R.id.register_account, "mika");
        ApiServer.shared().setMaintenance(true);
        signup.findViewById(R.id.button_register).performClick();
        Screens.waitUntil("the maintenance notice", Screens::maintenanceNoticeShown);
        assertFalse(signup.isFinishing());
        // Maintenance is switched off again so the following register attempt, with the same
        // fields, can succeed.
        ApiServer.shared().setMaintenance(false);

        signup.findViewById(R.id.button_register).performClick();
        Screens.waitUntil("the sign-up", signup::isFinishing);
        topScreen.restart().resume();

        // A saved account appears on Top as a preference keyed "user_" followed by the account
        // name.
        Screens.clickPreference(top, "user_mika");
        BookshelfActivity shelf = Screens.next(top, BookshelfActivity.class);
        assertTrue(Screens.shelfRows(shelf).isEmpty());
        // Opening the shelf makes the clicked account the BooklogUserManager shelf owner.
        assertEquals("mika", BooklogUserManager.getBookshelfOwner().getAccount());
        assertEquals(shelf.getString(R.string.text_no_items),
                ((TextView) shelf.findViewById(R.id.book_list_empty)).getText().toString());
    }

    /** Job 4: Top → a saved account → its shelf; options "logout" → confirm → Top without accounts. */
    @Test
    public void openSavedAccountsShelfAndLogOut() {
        Screens.saveAccount("kenji", "kenjipass2");
        TopActivity top = Screens.start(TopActivity.class, new Intent());
        Screens.clickPreference(top, "user_kenji");
        // Choosing a saved account finishes Top as it opens the shelf.
        assertTrue(top.isFinishing());
        BookshelfActivity shelf = Screens.next(top, BookshelfActivity.class);
        List<Book> rows = Screens.shelfRows(shelf);
        assertEquals(7, rows.size());
        assertEquals("A Map of Quiet Rivers", rows.get(1).getTitle());

        // The logout item is clicked by the option id from BooklogUtil, the id the shelf's options
        // menu uses.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_LOGOUT);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.message_logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm button's work finish, so the shelf has finished and started Top
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(shelf.isFinishing());
        TopActivity after = Screens.next(shelf, TopActivity.class);
        // After logout the account's preference is gone, while the sign-in entry is still offered.
        assertNull(after.getPreferenceScreen().findPreference("user_kenji"));
        assertNotNull(after.getPreferenceScreen().findPreference("booklog_user_setting"));
    }
}
