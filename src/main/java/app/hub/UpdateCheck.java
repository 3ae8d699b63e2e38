package app.hub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This app's own update feed (Cfg.feed): apps.json in the catalogue format beside the feed
 * address, where the entry for this app's package is the newest version.
 */
final class UpdateCheck {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private UpdateCheck() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updatecheck", Context.MODE_PRIVATE);
    }

    /** The feed folder without a trailing '/', "" when none is set. */
    static String feedBase() {
        return Cfg.feed().replaceAll("/+$", "");
    }

    /** Reads the feed and keeps the newest version; null when this app is not in it. */
    private static AppsFeed.App check(Context c) throws IOException {
        String url = feedBase() + "/apps.json";
        Net.Reply r = Net.get(url, 15000, 2097152);
        AppsFeed.Feed feed = AppsFeed.parse(new String(r.data, StandardCharsets.UTF_8), url);
        if (feed == null) throw new IOException("not a feed");
        AppsFeed.App newest = null;
        for (AppsFeed.App a : feed.apps)
            if (a.isApp() && a.pkg.equals(c.getPackageName())) newest = a;
        prefs(c).edit().putLong("at", System.currentTimeMillis())
                .putString("newest", newest == null ? "" : newest.version).apply();
        return newest;
    }

    private static String installed(Context c) {
        String v = AppsFeed.installedVersion(c, c.getPackageName());
        return v == null ? "" : v;
    }

    private static boolean newer(Context c) {
        String newest = prefs(c).getString("newest", "");
        return !newest.isEmpty() && AppsFeed.compareVersions(newest, installed(c)) > 0;
    }

    /** A quiet check at most once a day. */
    static void auto(Activity a) {
        if (feedBase().isEmpty()
                || System.currentTimeMillis() - prefs(a).getLong("at", 0) < DAY_MS) return;
        Context c = a.getApplicationContext();
        Lib.BG.execute(() -> {
            try {
                check(c);
            } catch (IOException | RuntimeException ignored) {
                // quiet: the menu entry and the status dialog say more
            }
        });
    }

    static String label(Context c) {
        return c.getString(newer(c) ? R.string.uc_available : R.string.uc_check);
    }

    static String versionLine(Context c) {
        return installed(c) + (newer(c) ? " → " + prefs(c).getString("newest", "") : "");
    }

    /** Checks now and says what it found. */
    static void status(Activity a) {
        String title = a.getString(R.string.uc_check);
        if (feedBase().isEmpty()) {
            Dialogs.text(a, title, a.getString(R.string.uc_no_feed));
            return;
        }
        Lib.BG.execute(() -> {
            AppsFeed.App got;
            try {
                got = check(a);
            } catch (IOException | RuntimeException e) {
                Lib.MAIN.post(() -> {
                    if (!a.isDestroyed()) Dialogs.text(a, title, a.getString(R.string.uc_failed));
                });
                return;
            }
            Lib.MAIN.post(() -> {
                if (a.isDestroyed()) return;
                if (got != null && newer(a)) {
                    Dialogs.confirm(a, a.getString(R.string.uc_available),
                            a.getString(R.string.uc_newer, got.version, installed(a)),
                            R.string.install, () -> {
                                if (!Installer.allowed(a)) Dialogs.askAllowInstall(a);
                                else Installer.start(a, got, "", Hub.PLACE);
                            });
                } else {
                    Dialogs.text(a, title, a.getString(R.string.uc_current, installed(a)));
                }
            });
        });
    }
}
