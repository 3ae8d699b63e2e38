package app.hub;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Download, verification and hand-over of .ybook/.ybpack book files.
 * A downloaded file is checked to be a ZIP and compared by SHA-256
 * against the feed; a mismatch deletes the file.
 *
 * The file is handed to Your Book via a content:// URI, either opened
 * directly or shared.
 */
final class Books {
    // Both package names, the owner edition first in the owner build.
    static final String YB_OWNER = "app.yourbook.owner";
    static final String YB_PLAY = "app.yourbook";

    private Books() {
    }

    static String[] yourBookPackages() {
        return Hub.owner() ? new String[]{YB_OWNER, YB_PLAY} : new String[]{YB_PLAY, YB_OWNER};
    }

    static String extension(String kind) {
        return "".equals(kind) ? "" : AppsFeed.K_YBPACK.equals(kind) ? ".ybpack" : ".zip";
    }

    /** Fixed file name per book, the same book overwrites itself on update. */
    static String fileName(AppsFeed.App app) {
        String name = app.file.isEmpty() ? app.id : app.file;
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (cut >= 0) {
            name = name.substring(cut + 1);
        }
        name = Downloads.safe(name);
        if (!name.toLowerCase(Locale.ROOT).endsWith(extension(app.kind))) {
            name = name + extension(app.kind);
        }
        return name;
    }

    static File fileOf(Context ctx, AppsFeed.App app, String placeId) {
        return Downloads.fileOf(ctx, placeId, fileName(app));
    }

    /** SHA-256 of the file as lower-case hex. */
    static String sha256(File file) throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * A book file is a ZIP: the magic bytes are checked and then
     * the hash against the feed. Mismatch on anything
     * deletes the file and throws.
     */
    static String verify(Context ctx, AppsFeed.App app, File file) throws IOException {
        try {
            byte[] magic = new byte[2];
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                if (in.read(magic) != 2 || magic[0] != 'P' || magic[1] != 'K') {
                    throw new IOException(ctx.getString(R.string.err_not_book));
                }
            }
            String got = sha256(file);
            if (!app.sha256.isEmpty() && !app.sha256.equals(got)) {
                throw new IOException(ctx.getString(R.string.err_sha));
            }
            return got;
        } catch (IOException e) {
            // never leave unverified bytes around
            file.delete();
            throw e;
        }
    }

    static void start(Context ctx, AppsFeed.App app, String sourceId, String placeId) {
        String key = app.key();
        String title = AppsFeed.title(app, Locale.getDefault());
        if (!Installer.begin(key, title)) {
            return;
        }
        Installer.notifyState(key, Installer.S_DOWNLOADING, "0%");
        Lib.BG.execute(() -> {
            try {
                download(ctx, app, sourceId, placeId, (got, total) -> Installer.notifyState(key,
                        Installer.S_DOWNLOADING, total > 0 ? (int) (got * 100 / total) + "%"
                                : got / 1024 + ""));
                Installer.notifyState(key, Installer.S_READY, "");
            } catch (Exception e) {
                Installer.notifyState(key, Installer.S_FAILED,
                        e.getMessage() != null ? e.getMessage() : e.toString());
            }
        });
    }

    /**
     * Loads the book file from the first candidate URL that works,
     * verifies it and records it in the place's download log.
     */
    static Downloads.Entry download(Context ctx, AppsFeed.App app, String sourceId, String placeId,
                             Net.Progress progress) throws IOException {
        File target = fileOf(ctx, app, placeId);
        IOException last = new IOException("no download address");
        String done = "";
        for (String url : AppsFeed.candidates(app, sourceId)) {
            try {
                Net.download(url, target, 20000, progress);
                done = url;
                last = null;
                break;
            } catch (IOException e) {
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        String sha = verify(ctx, app, target);
        Downloads.Entry entry = new Downloads.Entry();
        entry.file = target.getName();
        entry.name = app.name;
        entry.url = done;
        entry.sha = sha;
        entry.size = target.length();
        entry.time = System.currentTimeMillis();
        Downloads.record(ctx, placeId, entry);
        return entry;
    }

    /** Verified copy of this exact book, if any. */
    static Downloads.Entry current(List<Downloads.Entry> log, AppsFeed.App app) {
        if (app.sha256.isEmpty()) {
            return null;
        }
        String file = fileName(app);
        for (Downloads.Entry e : log) {
            if (e.file.equals(file) && Downloads.KEPT.equals(e.state)
                    && app.sha256.equals(e.sha)) {
                return e;
            }
        }
        return null;
    }

    static String yourBookInstalled(Context ctx) {
        for (String pkg : yourBookPackages()) {
            if (AppsFeed.installedVersion(ctx, pkg) != null) {
                return pkg;
            }
        }
        return null;
    }

    static Uri uriFor(Context ctx, File file) {
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", file);
    }

    /**
     * Explicit VIEW for the installed Your Book, the book arrives via FileProvider.
     */
    static Intent viewIntent(Uri uri, AppsFeed.App app, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, AppsFeed.K_YBPACK.equals(app.kind)
                ? "application/x-ybpack" : "application/x-ybook");
        intent.setPackage(pkg);
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Plain share of the file.
     */
    static Intent sendIntent(Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/zip"); // .ybpack/.ybook are ZIP files
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.setClipData(ClipData.newRawUri("", uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }
}
