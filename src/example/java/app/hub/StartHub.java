package app.hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.HubServer;

/**
 * The start: the stand-in server on this machine, the app pointed at it, and MainActivity opened
 * as a phone would. Prints the texts of the Hub screen and writes target/hub-screen.png.
 * Run with: mvn -q test -Dtest=StartHub
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class StartHub {
    @Test
    public void start() throws Exception {
        HubServer server = HubServer.start(0, Paths.get("stubs/site"));
        String base = server.base();
        Cfg.setHubForTest("public|" + base + "/public/apps.json", base + "/codes/");
        Cfg.setPubDownloadForTest(base + "/public/");
        Cfg.setForTest(base + "/feed", "", "", "", "");

        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = hub.getWindow().getDecorView();
        // Waits for the lists, then a moment for the pictures; both load in the background.
        HubCase.waitFor(() -> HubCase.text(screen).contains("Wallpapers"));
        Thread.sleep(500);
        HubCase.idle();
        System.out.println(HubCase.text(screen));

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/hub-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/hub-screen.png");
        server.stop();
    }
}
