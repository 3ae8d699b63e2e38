/*
 * Runs the Hub against the served site copy and checks downloads that are not apps. It covers a
 * book that needs a reader, a pack whose list entry has been altered, and a file that goes to
 * sharing. Each test opens a fresh activity through HubCase.open and taps card buttons by their
 * visible text.
 */
package app.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Books, packs and other files. */
public class BookTest extends HubCase {

    @Test
    public void bookIsDownloadedCheckedAndHandedToTheReader() {
        open();
        tapOnCard("A Small Garden", hub.getString(R.string.download));
        // No reader on the phone: it offers the one in the list.
        waitFor(() -> dialogText().contains(hub.getString(R.string.yb_missing_title)));
        assertTrue(dialogText().contains(hub.getString(R.string.yb_missing_text, "book")));
        // Installs are allowed before the tap, because HubCase starts every test with install
        // requests refused.
        allowInstalls();
        tapInDialog(hub.getString(R.string.yb_install));
        // The reader's apk appearing in the "hub" download log marks its download as done.
        waitFor(() -> Store.downloads(hub, "hub").contains("app.yourbook.apk"));

        // Once the reader is played as installed at 2.0, the card offers the open-in-book button.
        installed("app.yourbook", "2.0");
        tapOnCard("A Small Garden", hub.getString(R.string.open_in_book));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("app.yourbook", view.getPackage());
        assertEquals("application/x-ybook", view.getType());
        // The book is handed over as a content URI under the app's file provider, with the read
        // grant flag checked next, not as a file path.
        assertTrue(view.getDataString().startsWith("content://app.hub.files/apk/hub/garden.ybook"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(hub.getString(R.string.book_handed), toast());
    }

    @Test
    public void packWithAWrongSha256IsRefused() throws Exception {
        Path list = site.resolve("public/apps.json");
        // The copied site's apps.json is rewritten before the Hub opens, so the list it reads
        // carries the altered text.
        Files.write(list, new String(Files.readAllBytes(list), StandardCharsets.UTF_8)
                .replace("760d2caec848", "000000000000").getBytes(StandardCharsets.UTF_8));
        open();
        tapOnCard("Birds of the North", hub.getString(R.string.download));
        waitFor(() -> screen().contains("Failed: " + hub.getString(R.string.err_sha)));
        // A refused checksum leaves neither the file on disk nor an entry in the download log.
        assertFalse(hubFile("birds.ybpack").exists());
        assertTrue(Store.downloads(hub, "hub").isEmpty());
    }

    @Test
    public void otherFileGoesToTheShareChooser() {
        open();
        tapOnCard("Wallpapers", hub.getString(R.string.download));
        // The download runs in the background, and the chooser starts only after it ends, so the
        // test waits for it.
        waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(hubFile("wallpapers.zip").isFile());
    }
}
