/*
 * Follows each link Top offers with no account signed in, then the matching options-menu items on
 * a signed-in shelf. Each tap must start a browser intent to an expected URL, read with
 * Screens.browsed, which also consumes it so the next tap's intent is the one checked. The
 * related-applications dialog is checked before and after a scanner is installed, to see its
 * scanner button switch from install to a disabled installed state. Last, the premium item is
 * tapped again after the plan turns paid and the owner reloads, and it must open a different page.
 */
package jp.co.alvelor.booklog.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiServer;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;

/** Job 23: web pages, related apps and the version, from Top and from the shelf's options menu. */
@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

    @Test
    public void webPagesRelatedAppsAndVersion() throws Exception {
        ApiServer api = Screens.freshStart();
        TopActivity top = Screens.start(TopActivity.class, new Intent());
        // The version row's summary must equal the installed package's versionName.
        assertEquals(top.getPackageManager().getPackageInfo(top.getPackageName(), 0).versionName,
                top.getPreferenceScreen().findPreference("application_version").getSummary().toString());
        // Each entry pairs a preference key with the page its tap must open.
        String[][] pages = {
            {"premium", "http://reading-log.example/premium"},
            {"information", "http://info.reading-log.example/"},
            {"terms", "http://reading-log.example/term"},
            {"puboo", "http://p.reading-log.example"},
            {"recommended_ebooks", "http://ebooks.reading-log.example/"},
        };
        for (String[] page : pages) {
            Screens.clickPreference(top, page[0]);
            assertEquals(page[1], Screens.browsed(top));
        }

        // No scanner is installed yet, so the scanner button is enabled and labelled install.
        Screens.clickPreference(top, "related_applications");
        AlertDialog related = ShadowAlertDialog.getLatestAlertDialog();
        Button scanner = related.findViewById(R.id.button_barcode_install);
        assertTrue(scanner.isEnabled());
        assertEquals(top.getString(R.string.button_install), scanner.getText().toString());
        related.findViewById(R.id.button_voice_search_install).performClick();
        // The voice-search install button closes the dialog before opening the store page.
        assertFalse(related.isShowing());
        assertEquals("market://details?id=" + BooklogUtil.PACKAGE_NAME_VOICE_SEARCH, Screens.browsed(top));

        Screens.saveAccount("hana", "hanapass1");
        BookshelfActivity shelf = Screens.start(BookshelfActivity.class, new Intent());
        Screens.shelfRows(shelf);
        // Installed before the menu tap, so the dialog built by that tap finds the scanner and
        // disables its button.
        Screens.installApp(BooklogUtil.INTENT_ACTION_BARCODE_SCANNER);
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_RELATED_APPLICATIONS);
        scanner = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_barcode_install);
        assertFalse(scanner.isEnabled());
        assertEquals(top.getString(R.string.button_installed), scanner.getText().toString());

        // Each entry pairs an options-menu item id with the page it must open; the id is unboxed
        // from Integer when tapped.
        Object[][] items = {
            {BooklogUtil.OPTION_MENU_ITEM_ID_INFORMATION, "http://info.shelfapp.example/"},
            {BooklogUtil.OPTION_MENU_ITEM_ID_TERMS, "http://shelfapp.example/term"},
            {BooklogUtil.OPTION_MENU_ITEM_ID_SECONDARY_USE, "http://shelfapp.example/setting/secondaryuse"},
            {BooklogUtil.OPTION_MENU_ITEM_ID_PREMIUM, "http://shelfapp.example/premium"},
        };
        for (Object[] item : items) {
            shadowOf(shelf).clickMenuItem((Integer) item[0]);
            assertEquals(item[1], Screens.browsed(shelf));
        }
        api.setPlan("hana", 1);
        // Reloading my shelf re-reads the owner; the wait ends once the cached owner shows the
        // paid plan.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_MY_BOOKSHELF);
        Screens.waitUntil("hana's plan", () -> BooklogUserManager.getBookshelfOwner().getPlanId() == 1);
        // On the paid plan, the premium item opens the premium settings page instead of the plain
        // premium page.
        shadowOf(shelf).clickMenuItem(BooklogUtil.OPTION_MENU_ITEM_ID_PREMIUM);
        assertEquals("http://shelfapp.example/premium/setting", Screens.browsed(shelf));
    }
}
