package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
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

    /** Saves the account as the default one, as sign-in does. */
    static void saveAccount(String account, String password) {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        BooklogUserManager.setDefault(new BooklogUser(account, password, true), any);
        BooklogUserManager.setCurrentUserAccount(account, any);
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

    /** Taps the preference with the key in the screen's list, as a user does. */
    static void clickPreference(PreferenceActivity screen, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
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
}
