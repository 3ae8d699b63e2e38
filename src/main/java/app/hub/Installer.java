package app.hub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches an app, checks that it is what it claims to be, and hands it to Android to install.
 *
 * There are two entry points: a hub app, and a file a website handed over (see {@link #startFile}).
 * They differ only in where the file comes from and how its name is worked out. From the
 * "downloading" state onward they are identical: downloads log, same installer broadcast,
 * same failure text.
 *
 * While work is running, every step is remembered in {@link #BUSY}/{@link #NAMES} and published to
 * {@link Listener}s.
 */
final class Installer {

    /** Being worked on: fetching, checking, handing to the installer. */
    static final String S_DOWNLOADING = "downloading";
    /** Handed to the system installer. */
    static final String S_INSTALLING = "installing";
    /** The installer asks the user. */
    static final String S_ASK = "ask";
    /** Installed. */
    static final String S_DONE = "done";
    static final String S_READY = "ready";
    /** It failed; the detail holds the message. */
    static final String S_FAILED = "failed";

    /** Intent action for the installer's outcome, see InstallReceiver. */
    static final String ACTION_RESULT = "app.hub.INSTALL_RESULT";

    private static final List<Listener> LISTENERS = new ArrayList<>();
    /** Key -> the current state word of a running work chain. A chain goes downloading ->
     *  installing and finally disappears from here ("done"/"failed"/"ready"). */
    private static final Map<String, String> BUSY = new HashMap<>();
    /** Running chain -> name to show. */
    static final Map<String, String> NAMES = new HashMap<>();

    private Installer() {
    }

    /** State listener; called on the main thread. */
    interface Listener {
        /** state: one of the S_* states; detail: progress or error text, may be "". */
        void onState(String pkg, String state, String detail);
    }

    static synchronized void addListener(Listener l) {
        LISTENERS.add(l);
    }

    static synchronized void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    /** Are we working on this key right now? */
    static synchronized boolean busy(String pkg) {
        return BUSY.containsKey(pkg);
    }

    /**
     * Enter a work chain at "downloading". The check and the filling happen in one synchronized step,
     * so two starts for the same key cannot both get through.
     *
     * @return false when the chain is already running — then nothing is started.
     */
    static boolean begin(String key, String name) {
        synchronized (Installer.class) {
            if (BUSY.containsKey(key)) return false;
            BUSY.put(key, S_DOWNLOADING);
            NAMES.put(key, name);
            return true;
        }
    }

    /**
     * Publish a state and, with terminal states, release the chain.
     */
    static void notifyState(String pkg, String state, String detail) {
        synchronized (Installer.class) {
            if (S_DONE.equals(state) || S_FAILED.equals(state) || S_READY.equals(state))
                BUSY.remove(pkg);
            else
                BUSY.put(pkg, state);
        }
        // A snapshot under the lock, then deliver outside it: a listener that unregisters in onState
        // must not edit the list underneath the enumeration.
        List<Listener> copy;
        synchronized (Installer.class) {
            copy = new ArrayList<>(LISTENERS);
        }
        Lib.MAIN.post(() -> {
            for (Listener l : copy) l.onState(pkg, state, detail);
        });
    }

    static boolean allowed(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /** The system page where the "allow installs" switch of our app is. */
    static Intent allowIntent(Context c) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** Where an app is downloaded to (see {@link Downloads#fileOf}). */
    static File apkFile(Context c, String placeId, String pkg) {
        return Downloads.fileOf(c, placeId, pkg + ".apk");
    }

    /** Start the whole (downloading -> checking -> installing) in the background. */
    static void start(Context c, AppsFeed.App app, String sourceId, String placeId) {
        // a tap on an app that is already running is ignored
        if (!begin(app.pkg, AppsFeed.title(app, Locale.getDefault()))) return;
        notifyState(app.pkg, S_DOWNLOADING, "0%");
        Lib.BG.execute(() -> {
            try {
                Got g = fetch(c, app, sourceId, placeId);
                check(c, app, g.file);
                log(c, placeId, g, app.pkg, app.name);
                notifyState(app.pkg, S_INSTALLING, "");
                commit(c, app.pkg, placeId, g.file);
            } catch (Exception e) {
                notifyState(app.pkg, S_FAILED, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Download a file a website handed over and hand it to the installer. The chain runs under a
     * "file:" key until the package name inside the file is known, then under that package name.
     */
    static void startFile(Context c, String url, String fileName, String placeId) {
        String key = "file:" + Downloads.safe(fileName);
        // a tap on a running file has nothing to start
        if (!begin(key, fileName)) return;
        notifyState(key, S_DOWNLOADING, "0%");
        Lib.BG.execute(() -> {
            String pkg = key;
            try {
                File dest = Downloads.fileOf(c, placeId, fileName);
                Net.download(url, dest, 20000,
                        (done, total) -> notifyState(key, S_DOWNLOADING,
                                total > 0 ? (int) (done * 100 / total) + "%" : (done / 1024) + " kB"));
                Got g = new Got();
                g.file = dest;
                g.url = url;
                PackageInfo pi;
                try {
                    pi = read(c, dest);
                } catch (IOException e) {
                    dest.delete();
                    throw e;
                }
                pkg = pi.packageName;
                String label = labelOf(c, pi, dest, fileName);
                // move the running chain from the file key to the package name
                synchronized (Installer.class) {
                    BUSY.remove(key);
                    NAMES.remove(key);
                    // the hub's own chain for this package is running: it goes on alone
                    if (BUSY.containsKey(pkg)) return;
                    BUSY.put(pkg, S_DOWNLOADING);
                    NAMES.put(pkg, label);
                }
                log(c, placeId, g, pkg, label);
                notifyState(pkg, S_INSTALLING, "");
                commit(c, pkg, placeId, dest);
            } catch (Exception e) {
                notifyState(pkg, S_FAILED, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /** Human-readable app label from the already parsed package: loadLabel with sourceDir pointed at
     *  the downloaded file. Without a readable label, the fallback. */
    private static String labelOf(Context c, PackageInfo pi, File f, String fallback) {
        try {
            if (pi.applicationInfo == null) return fallback;
            pi.applicationInfo.sourceDir = f.getPath();
            pi.applicationInfo.publicSourceDir = f.getPath();
            CharSequence l = pi.applicationInfo.loadLabel(c.getPackageManager());
            return l != null && l.length() > 0 ? l.toString() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Record a finished download in the downloads log. */
    private static void log(Context c, String placeId, Got g, String pkg, String name) {
        Downloads.Entry e = new Downloads.Entry();
        e.file = g.file.getName();
        e.pkg = pkg;
        e.name = name;
        e.url = g.url;
        e.size = g.file.length();
        e.time = System.currentTimeMillis();
        Downloads.record(c, placeId, e);
    }

    /** Whether a download looks like an APK, by MIME type, Content-Disposition file name or URL path. */
    static boolean looksLikeApk(String url, String contentDisposition, String mime) {
        if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("application/vnd.android.package-archive"))
            return true;
        if (contentDisposition != null) {
            String cd = contentDisposition.toLowerCase(Locale.ROOT).replace("\"", "").replace("'", "");
            if (cd.matches("(?s).*\\.apk\\s*(;.*)?$")) return true;
        }
        return url != null && url.toLowerCase(Locale.ROOT).matches("^https?://[^?#]*\\.apk([?#].*)?$");
    }

    /** Derive the target file name for a sideload download from URL + headers. The result is always
     *  sanitised (Downloads.safe) and ends in .apk; a trailing .bin is replaced. */
    static String fileNameOf(String url, String contentDisposition, String mime) {
        String n = URLUtil.guessFileName(url, contentDisposition, mime);
        n = Downloads.safe(n);
        if (!n.toLowerCase(Locale.ROOT).endsWith(".apk")) n = n.replaceAll("\\.bin$", "") + ".apk";
        return n;
    }

    static File download(Context c, AppsFeed.App app, String sourceId, String placeId) throws IOException {
        return fetch(c, app, sourceId, placeId).file;
    }

    /** Like {@link #download}, but also delivers the address the file came from: the installer needs
     *  it for the log. Tries each candidate address in turn; the last error is thrown. */
    static Got fetch(Context c, AppsFeed.App app, String sourceId, String placeId) throws IOException {
        File dest = apkFile(c, placeId, app.pkg);
        IOException last = new IOException("no download address");
        for (String url : AppsFeed.candidates(app, sourceId)) {
            try {
                Net.download(url, dest, 20000,
                        (done, total) -> notifyState(app.pkg, S_DOWNLOADING,
                                total > 0 ? (int) (done * 100 / total) + "%" : (done / 1024) + " kB"));
                Got g = new Got();
                g.file = dest;
                g.url = url;
                return g;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Read the package info of a downloaded file. The file must start with the zip signature "PK".
     */
    static PackageInfo read(Context c, File f) throws IOException {
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(head) != 2 || head[0] != 'P' || head[1] != 'K')
                throw new IOException(c.getString(R.string.err_not_apk));
        }
        PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        if (pi == null) throw new IOException(c.getString(R.string.err_not_apk));
        return pi;
    }

    static void check(Context c, AppsFeed.App app, File f) throws IOException {
        PackageInfo pi;
        try {
            pi = read(c, f);
        } catch (IOException e) {
            f.delete();                            // a broken file is not kept
            throw e;
        }
        if (!app.pkg.equals(pi.packageName)) {
            f.delete();
            // the file carries a different app than the one asked for
            throw new IOException(c.getString(R.string.err_wrong_app, pi.packageName));
        }
    }

    /** Hand the file over to the system installer. The outcome does not come via callback but via receiver. */
    static void commit(Context c, String pkg, String placeId, File f) throws IOException {
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(pkg);
        p.setSize(f.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        int id = installer.createSession(p);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            try (OutputStream out = s.openWrite("base.apk", 0, f.length());
                 InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                s.fsync(out);
            }
            Intent i = new Intent(c, InstallReceiver.class).setAction(ACTION_RESULT)
                    .putExtra("pkg", pkg).putExtra("place", placeId).putExtra("file", f.getName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            s.commit(PendingIntent.getBroadcast(c, id, i, flags).getIntentSender());
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(id);
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    /** Launch intent of an installed app, or null. */
    static Intent launchIntent(Context c, String pkg) {
        return c.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    static final class Got {
        File file;
        /** Address the file was downloaded from. */
        String url = "";
    }
}
