/*
 * Drives the hub activity through allowing, installing, updating, opening, hiding and deleting
 * downloads, and checks each step by its visible effects: screen text, toasts, dialogs, started
 * intents, Store values and the Downloads log. Most tests call allowInstalls before open. They
 * then tap a card or menu entry and wait until the download's file name shows in Store's download
 * list. Only after that do they feed installer results through installerSays or
 * installerSaysAgain. Steps within a test share state through Store and the log, so later
 * assertions depend on the earlier taps.
 */
package app.hub;

import static android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED;
import static android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION;
import static android.content.pm.PackageInstaller.STATUS_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

/** Allowing installs, installing, updating, opening, the long-press menu,
 *  the hub's own update and the downloaded files. */
public class InstallTest extends HubCase {

    @Test
    public void allowInstallsBannerOpensTheSystemPage() {
        open();
        // allowInstalls is not called here, so the banner is present; its allow button leads
        // through a confirmation dialog to the system's unknown-sources page for the hub's own
        // package.
        tap(hub.getString(R.string.allow_button));
        tapInDialog(hub.getString(R.string.allow_go));
        Intent page = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.getAction());
        assertEquals("package:app.hub", page.getDataString());
        // Install without permission asks the same question and starts nothing.
        tapOnCard("Kim's Notes", "Install");
        assertTrue(dialogText().contains(hub.getString(R.string.allow_ask)));
        assertFalse(Installer.busy("org.sample.notes"));
    }

    @Test
    public void installFetchesFromTheMirrorLogsAndFollowsTheInstaller() {
        allowInstalls();
        open();
        tapOnCard("Kim's Notes", "Install");
        // The download finishes off the test thread, so the test polls until the file name is
        // recorded before reading the log.
        waitFor(() -> Store.downloads(hub, "hub").contains("org.sample.notes.apk"));
        // The main address is gone (404): the mirror gave the file.
        assertTrue(Downloads.list(hub, "hub").get(0).url.endsWith("/files/notes.apk"));
        Intent sheet = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the system confirm intent; the card must show the
        // confirm state and the hub must start that same intent.
        installerSays(STATUS_PENDING_USER_ACTION, sheet);
        assertTrue(screen(), screen().contains(hub.getString(R.string.state_confirm)));
        assertEquals(sheet.getAction(), shadowOf().getNextStartedActivity().getAction());

        // The package is marked installed at 1.3 before success is reported, so the card can show
        // that version afterwards.
        installed("org.sample.notes", "1.3");
        installerSaysAgain(STATUS_SUCCESS, null);
        assertEquals(hub.getString(R.string.installed_ok), toast());
        // After success the apk is gone from the hub's folder and its log entry reads INSTALLED.
        assertFalse(hubFile("org.sample.notes.apk").exists());
        assertEquals(Downloads.INSTALLED, Downloads.list(hub, "hub").get(0).state);
        assertTrue(screen().contains("Installed 1.3"));
    }

    @Test
    public void cancelAndFailureShowOnTheCard() {
        allowInstalls();
        open();
        tapOnCard("Kim's Your Book", "Install");
        // An aborted status shows as a cancellation; any other code, here 7, is put into the
        // generic install error with the number filled in.
        installerSays(STATUS_FAILURE_ABORTED, null);
        assertTrue(screen().contains("Failed: " + hub.getString(R.string.err_cancelled)));
        // The same card accepts a second install after the first failed.
        tapOnCard("Kim's Your Book", "Install");
        installerSays(7, null);
        assertTrue(screen().contains("Failed: " + hub.getString(R.string.err_install, 7)));
    }

    @Test
    public void updateAllAndAutomaticUpdatesInstallTheNewerVersion() {
        allowInstalls();
        open();
        // The plural form for one item matches the update-all button when a single update is
        // listed; here that update is the hub itself.
        tap(hub.getResources().getQuantityString(R.plurals.update_all, 1, 1));
        waitFor(() -> Store.downloads(hub, "hub").contains("app.hub.apk"));
        installerSays(STATUS_SUCCESS, null);
        // Automatic updates: switched on in the menu, the update starts by itself.
        Store.setDownloads(hub, "hub", "");
        // The menu entry is labelled by the current off state; tapping it turns automatic updates
        // on.
        menu(hub.getString(R.string.m_auto_off));
        assertTrue(Store.autoUpdate(hub));
        waitFor(() -> Store.downloads(hub, "hub").contains("app.hub.apk"));
    }

    @Test
    public void openStartsTheInstalledApp() {
        installed("org.sample.notes", "1.3");
        // The package needs both an installed version and a launch entry before open, so the card
        // offers Open.
        launchable("org.sample.notes");
        open();
        tapOnCard("Kim's Notes", hub.getString(R.string.open));
        assertEquals("org.sample.notes", started().getComponent().getPackageName());
    }

    @Test
    public void longPressHidesUnhidesAndReinstalls() {
        open();
        longPress("Kim's Notes");
        tapInDialog(hub.getString(R.string.m_hide));
        assertNull(find(hub.getWindow().getDecorView(), "Kim's Notes"));
        // Still hidden in a new activity.
        controller.pause().stop().destroy();
        open();
        // The chip's label carries the hidden count, 1; it switches the list to hidden entries
        // only, which is why the other book is absent.
        tap(hub.getString(R.string.chip_hidden, 1));
        assertTrue(screen().contains("Kim's Notes") && !screen().contains("Kim's Your Book"));
        longPress("Kim's Notes");
        tapInDialog(hub.getString(R.string.m_unhide));
        assertTrue(screen().contains("Kim's Your Book"));
        // Unhiding must also drop the package from Store's ignored set, not just show the card
        // again.
        assertFalse(Store.ignored(hub).contains("org.sample.notes"));

        allowInstalls();
        longPress("Kim's Hub");
        // Reinstall from the hub's own card starts a fresh download of app.hub.apk.
        tapInDialog(hub.getString(R.string.m_reinstall));
        waitFor(() -> Store.downloads(hub, "hub").contains("app.hub.apk"));
    }

    @Test
    public void thisHubInstallsItsNewerListedVersion() {
        allowInstalls();
        open();
        menu("This hub");
        waitFor(() -> toast().equals(hub.getString(R.string.self_found, "1.12")));
        waitFor(() -> Store.downloads(hub, "hub").contains("app.hub.apk"));
        // Not listed anywhere: it says so.
        Cfg.setHubForTest("public|" + base + "/semi/apps.json", "");
        menu("This hub");
        waitFor(() -> toast().equals(hub.getString(R.string.self_not_listed)));
    }

    @Test
    public void downloadedFilesAreCountedAndDeleted() {
        allowInstalls();
        open();
        menu(hub.getString(R.string.m_files));
        // With nothing downloaded yet, the files entry only toasts that there are none.
        assertEquals(hub.getString(R.string.files_none), toast());
        tapOnCard("Kim's Notes", "Install");
        waitFor(() -> Store.downloads(hub, "hub").contains("org.sample.notes.apk"));
        // After one download the menu label carries the left-over count, 1, so the exact label is
        // needed to reach the entry.
        menu(hub.getString(R.string.m_files_left, 1));
        tapInDialog(hub.getString(R.string.files_delete));
        assertTrue(toast(), toast().startsWith("1 file deleted"));
        assertFalse(hubFile("org.sample.notes.apk").exists());
    }

    /**
     * Robolectric shadow of the hub activity, used to read the next intent it started.
     */
    private org.robolectric.shadows.ShadowActivity shadowOf() {
        return org.robolectric.Shadows.shadowOf(hub);
    }
}
