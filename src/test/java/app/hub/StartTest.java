/*
 * Checks the hub's main screen: its status line, the order of its sections, icon loading, what
 * refresh reports when lists cannot be fetched or do not exist, and the screen-size choice. Each
 * test opens the activity first. Two of them then stop the server or point the hub at a missing
 * list to reach the offline messages.
 */
package app.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Test;

/** The Hub screen and the screen choice. */
public class StartTest extends HubCase {

    @Test
    public void opensWithSectionsStatusAndPictures() {
        open();
        String s = screen();
        // The status line counts apps, updates and files separately.
        assertTrue(s, s.contains("3 apps · 1 updates  ·  3 files"));
        // Each section heading must come before its first item in the screen text.
        assertTrue(s, s.indexOf("APPS") < s.indexOf("Kim's Notes") && s.indexOf("BOOKS") < s.indexOf("A Small Garden")
                && s.indexOf("PACKS") < s.indexOf("Birds of the North") && s.indexOf("OTHER FILES") < s.indexOf("Wallpapers"));
        // The notes app has a picture in the list's icons folder; the others keep their letter tile.
        AppsFeed.App notes = new AppsFeed.App();
        notes.pkg = "org.sample.notes";
        // Icons are fetched in the background, so the test waits for a saved bitmap; it is 64 px
        // wide.
        waitFor(() -> Icons.saved(hub, notes) != null);
        assertEquals(64, Icons.saved(hub, notes).getWidth());
    }

    @Test
    public void failedRefreshSaysOfflineOrPartly() {
        open();
        server.stop();
        // With the server stopped after a successful load, refresh reports partly offline.
        tap(hub.getString(R.string.refresh));
        waitFor(() -> toast().equals(hub.getString(R.string.partly_offline)));
        // The cached list still shows.
        assertTrue(screen().contains("Kim's Notes"));
    }

    @Test
    public void noListAtAllSaysSo() {
        // The single list points at an address the server cannot serve, so there is no list to
        // show and refresh reports offline.
        Cfg.setHubForTest("public|" + base + "/nowhere/apps.json", "");
        open();
        assertTrue(screen(), screen().contains(hub.getString(R.string.no_list)));
        tap(hub.getString(R.string.refresh));
        waitFor(() -> toast().equals(hub.getString(R.string.offline)));
    }

    @Test
    public void screenChoiceRebuildsAtOnce() {
        open();
        menu("Screen");
        tapInDialog(hub.getString(R.string.screen_tablet));
        // The tablet choice sets the scale factor Ui.k to 1.15.
        assertEquals(1.15f, Ui.k, 0.001);
        // Wide enough for two cards a row.
        Configuration c = new Configuration(hub.getResources().getConfiguration());
        c.screenWidthDp = 800;
        controller.configurationChange(c);
        // At 800 dp the row holding the notes card has two children, and the choice is stored as
        // tablet.
        android.view.ViewGroup row = (android.view.ViewGroup) target(hub.getWindow().getDecorView(), "Kim's Notes", true).getParent();
        assertEquals(2, row.getChildCount());
        assertEquals("tablet", Store.screen(hub));
    }
}
