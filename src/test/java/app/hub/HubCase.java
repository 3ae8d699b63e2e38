package app.hub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.HubServer;

/** The stand-in server on a copy of stubs/site, the app pointed at it, and screen helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HubCase {
    HubServer server;
    Path site;
    String base;
    ActivityController<MainActivity> controller;
    MainActivity hub;

    @Before
    public void startServer() throws Exception {
        site = Files.createTempDirectory("site");
        Path from = Paths.get("stubs/site");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path to = site.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        server = HubServer.start(0, site);
        base = server.base();
        Cfg.setHubForTest("public|" + base + "/public/apps.json", base + "/codes/");
        Cfg.setPubDownloadForTest(base + "/public/");
        Cfg.setForTest("", "", "", "", "");
        Hub.retryGoneMs = 10;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Statics outlive a test; a new test starts with no running work and no roots cached.
        for (String name : new String[]{"BUSY", "LISTENERS"}) {
            Field f = Installer.class.getDeclaredField(name);
            f.setAccessible(true);
            Object o = f.get(null);
            if (o instanceof Map) ((Map<?, ?>) o).clear();
            else ((Collection<?>) o).clear();
        }
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the Hub as a phone would and waits for the lists. */
    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        hub = controller.get();
        waitFor(() -> !screen().contains(hub.getString(R.string.reading)));
        return hub;
    }

    void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Plays an app that is on the phone. */
    void installed(String pkg, String version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = version;
        p.applicationInfo = new android.content.pm.ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** Gives an installed app a launcher screen. */
    void launchable(String pkg) {
        android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
        android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.shadows.ShadowPackageManager pm =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        try {
            pm.addIntentFilterForActivity(main, f);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    String screen() {
        return text(hub.getWindow().getDecorView());
    }

    /** The first view in the tree, depth first, that matches. */
    @SuppressWarnings("unchecked")
    static <T extends View> T first(View v, java.util.function.Predicate<View> match) {
        if (match.test(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    static TextView find(View v, String text) {
        return first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
    }

    /** The nearest view at or above the one showing this text that takes a tap. */
    static View target(View root, String text, boolean longPress) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (longPress ? !v.isLongClickable() : !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    void tap(String text) {
        target(hub.getWindow().getDecorView(), text, false).performClick();
        idle();
    }

    /** Taps a button on the card with this title. */
    void tapOnCard(String title, String button) {
        target(target(hub.getWindow().getDecorView(), title, true), button, false).performClick();
        idle();
    }

    void longPress(String text) {
        target(hub.getWindow().getDecorView(), text, true).performLongClick();
        idle();
    }

    /** Sessions whose answers were already played. */
    private int answered;

    /** Plays the system installer's answer to the newest session. Robolectric's commit answers at once
     *  with no status; that answer is awaited and let through first, so the one played here is the last. */
    void installerSays(int status, Intent extra) {
        waitFor(() -> {
            java.util.List<Intent> sent = sessions();
            return sent.size() > answered && !Installer.busy(sent.get(sent.size() - 1).getStringExtra("pkg"));
        });
        answered = sessions().size();
        installerSaysAgain(status, extra);
    }

    /** Plays one more answer to the same session, as the installer gives after its confirm sheet. */
    void installerSaysAgain(int status, Intent extra) {
        java.util.List<Intent> sent = sessions();
        Intent outcome = new Intent(sent.get(sent.size() - 1))
                .putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status);
        if (extra != null) outcome.putExtra(Intent.EXTRA_INTENT, extra);
        hub.sendBroadcast(outcome);
        idle();
    }

    /** The outcome intents the app's sessions were committed with, as Robolectric sent them. */
    java.util.List<Intent> sessions() {
        java.util.List<Intent> all = new java.util.ArrayList<>();
        for (Intent i : shadowOf(hub.getApplication()).getBroadcastIntents())
            if (Installer.ACTION_RESULT.equals(i.getAction())
                    && !i.hasExtra(android.content.pm.PackageInstaller.EXTRA_STATUS)) all.add(i);
        return all;
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    static String dialogText() {
        return text(dialog().getWindow().getDecorView());
    }

    /** Taps a row or a button of the dialog on top. */
    static void tapInDialog(String text) {
        target(dialog().getWindow().getDecorView(), text, false).performClick();
        idle();
    }

    /** Opens the ⋮ menu and picks the entry that starts with this text. */
    void menu(String entry) {
        tap(hub.getString(R.string.menu));
        for (String line : dialogText().split("\n"))
            if (line.startsWith(entry)) {
                tapInDialog(line);
                return;
            }
        fail("no menu entry " + entry + " in " + dialogText());
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    Intent started() {
        return shadowOf(hub).getNextStartedActivity();
    }

    File hubFile(String name) {
        return Downloads.fileOf(hub, "hub", name);
    }
}
