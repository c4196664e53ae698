package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.ImageManager;

/**
 * Drives the app's screens under Robolectric against the API stand-in: the app's worker threads
 * call the stand-in over HTTP and post back to the main looper, which runs here only when idled.
 */
final class Screens {

    private Screens() {
    }

    /**
     * The stand-in, reseeded; the app's process-wide account caches are cleared, as on a fresh
     * start.
     */
    static ApiServer freshStart() {
        ApiServer api = ApiServer.shared();
        api.reset();
        Activity any = Robolectric.buildActivity(Activity.class).get();
        BooklogUserManager.deleteAllUserAccount(any);
        BooklogUserManager.setBookshelfOwner(null);
        return api;
    }

    /** Saves the account as the default and current one, as sign-in does. */
    static void saveAccount(String account, String password) {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        BooklogUserManager.setDefault(new BooklogUser(account, password, true), any);
    }

    /** Runs the main looper until the condition holds (the app's threads answer meanwhile). */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity with the intent, through onResume. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that the activity started next, itself started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Whether the app's maintenance notice (BooklogUtil.showMaintenanceDialog) is up. */
    static boolean maintenanceNoticeShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_booklog_information) != null;
    }

    /** Taps the preference with the key in the screen's list, as a user does. */
    static void clickPreference(PreferenceActivity screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle(); // draws a dialog the click opened
                return;
            }
        }
        fail("no preference " + key + " on " + screen.getClass().getSimpleName());
    }

    /**
     * Waits until the shelf has loaded (no progress dialog; rows, or "no items") and the rows'
     * covers have come, then returns its rows.
     */
    static List<Book> shelfRows(BookshelfActivity shelf) {
        ListView list = shelf.findViewById(R.id.book_list);
        TextView empty = shelf.findViewById(R.id.book_list_empty);
        String noItems = shelf.getString(R.string.text_no_items);
        waitUntil("the shelf", () -> !loading() && (list.getAdapter() != null && list.getAdapter().getCount() > 0
                || noItems.equals(empty.getText().toString())));
        List<Book> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((Book) list.getAdapter().getItem(i));
        }
        waitUntil("the covers", () -> rows.stream().allMatch(
                b -> b.getBookType() != BookType.NORMAL || ImageManager.getBookshelfImage(b, shelf) != null));
        return rows;
    }

    private static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the list, as its adapter holds them. */
    @SuppressWarnings("unchecked")
    static <T> List<T> rows(ListView list) {
        List<T> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((T) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * The row of the position after its book has lost its aggregate data, bound into the view of
     * the row before, as the list recycles views; returns its user-count text.
     */
    static String recycledWithoutAggregate(ListView list, int position) {
        ((Book) list.getAdapter().getItem(position)).setAggregate(null);
        View row = list.getAdapter().getView(position, list.getAdapter().getView(position - 1, null, list), list);
        return ((TextView) row.findViewById(R.id.book_register_user_num)).getText().toString();
    }

    /** Taps the list's last row ("see more") and waits until the next page has changed the rows. */
    static void seeMore(ListView list) {
        int before = list.getAdapter().getCount();
        Object seeMore = list.getAdapter().getItem(before - 1);
        list.performItemClick(null, before - 1, before - 1);
        waitUntil("the next page", () -> list.getAdapter().getCount() != before
                || list.getAdapter().getItem(before - 1) != seeMore);
    }

    /** Makes an installed app answer the intent action (a scanner, a recognizer). */
    static void installApp(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "installed." + action.toLowerCase(Locale.ROOT);
        info.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    /** Waits for a dialog other than before and other than a progress dialog, and returns it. */
    static AlertDialog nextDialog(Dialog before) {
        waitUntil("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The URL of the browser (ACTION_VIEW) intent that the activity started next. */
    static String browsed(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Taps the button (a genre) and waits until the list shows other rows; returns them. */
    static <T> List<T> tapAndWait(Activity screen, ListView list, int button) {
        List<Object> before = rows(list);
        screen.findViewById(button).performClick();
        waitUntil("the list after the tap", () -> !rows(list).equals(before));
        return rows(list);
    }

    /** Taps the list's row and returns the menu dialog it opens. */
    static AlertDialog rowMenu(ListView list, int position) {
        list.performItemClick(null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of the book rows (not "see more"). */
    static List<String> titles(List<Book> rows) {
        List<String> titles = new ArrayList<>();
        for (Book book : rows) {
            if (book.getBookType() == BookType.NORMAL) {
                titles.add(book.getTitle());
            }
        }
        return titles;
    }
}
