package app.hub;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-place log of downloaded app files. The log is kept in the Store
 * under the place, and the files themselves stay in the app's own
 * cache folder.
 */
final class Downloads {
    static final String KEPT = "kept";
    static final String INSTALLED = "installed";
    static final String DELETED = "deleted";     // has been cleared
    static final String GONE = "gone";           // file no longer there

    private static final int MAX_ENTRIES = 40;

    private Downloads() {
    }

    static final class Entry {
        String file = "";    // file name in the place's folder
        String pkg = "";
        String name = "";
        String url = "";
        String sha = "";
        String state = KEPT;
        long size = 0;
        long time = 0;
    }

    /** File name made safe: no leading dots, at most 80 characters, never empty. */
    static String safe(String name) {
        if (name == null) {
            name = "";
        } else {
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        return name.isEmpty() ? "file" : (name.length() > 80
                ? name.substring(name.length() - 80) : name);
    }

    static File dir(Context ctx, String placeId) {
        return new File(new File(ctx.getCacheDir(), "apk"), safe(placeId));
    }

    /** Where the place's file with this name lies. */
    static File fileOf(Context ctx, String placeId, String name) {
        return new File(dir(ctx, placeId), safe(name));
    }

    private static synchronized List<Entry> read(Context ctx, String placeId) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(Store.downloads(ctx, placeId));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null || o.optString("file", "").isEmpty()) {
                    continue;
                }
                Entry e = new Entry();
                e.file = o.optString("file");
                e.pkg = o.optString("pkg", "");
                e.name = o.optString("name", "");
                e.url = o.optString("url", "");
                e.sha = o.optString("sha", "");
                e.state = o.optString("state", KEPT);
                e.size = o.optLong("size", 0);
                e.time = o.optLong("time", 0);
                out.add(e);
            }
        } catch (JSONException ignored) {
            // broken or empty record, start with what was read
        }
        return out;
    }

    private static synchronized void write(Context ctx, String placeId, List<Entry> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Entry e : all) {
                JSONObject o = new JSONObject();
                o.put("file", e.file).put("pkg", e.pkg).put("name", e.name)
                        .put("url", e.url).put("sha", e.sha).put("state", e.state)
                        .put("size", e.size).put("time", e.time);
                arr.put(o);
            }
        } catch (JSONException ignored) {
            return;
        }
        Store.setDownloads(ctx, placeId, arr.toString());
    }

    /** All entries of the place, with files that have disappeared with state of gone. */
    static synchronized List<Entry> list(Context ctx, String placeId) {
        List<Entry> all = read(ctx, placeId);
        boolean dirty = false;
        for (Entry e : all) {
            if (KEPT.equals(e.state) && !fileOf(ctx, placeId, e.file).isFile()) {
                e.state = GONE;
                dirty = true;
            }
        }
        if (dirty) {
            write(ctx, placeId, all);
        }
        return all;
    }

    /**
     * Logs a file, newest first. An entry for the same file is replaced,
     * and the oldest entries beyond MAX_ENTRIES are dropped.
     */
    static synchronized void record(Context ctx, String placeId, Entry entry) {
        List<Entry> all = read(ctx, placeId);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).file.equals(entry.file)) {
                all.remove(i);
                break;
            }
        }
        all.add(0, entry);
        while (all.size() > MAX_ENTRIES) {
            all.remove(all.size() - 1);
        }
        write(ctx, placeId, all);
    }

    static synchronized void mark(Context ctx, String placeId, String file, String state) {
        List<Entry> all = read(ctx, placeId);
        boolean dirty = false;
        for (Entry e : all) {
            if (e.file.equals(file)) {
                e.state = state;
                dirty = true;
            }
        }
        if (dirty) {
            write(ctx, placeId, all);
        }
    }

    private static boolean isInstallFile(String file) {
        String f = file.toLowerCase(java.util.Locale.ROOT);
        return f.endsWith(".apk") || f.endsWith("") || f.endsWith(".ybpack")
                || f.endsWith(".zip");
    }

    /**
     * How many kept installation files and bytes remain in this place.
     */
    static synchronized long[] leftOver(Context ctx, String placeId) {
        long files = 0;
        long bytes = 0;
        for (Entry e : list(ctx, placeId)) {
            java.io.File f = fileOf(ctx, placeId, e.file);
            if (KEPT.equals(e.state) && isInstallFile(e.file) && f.isFile()) {
                files++;
                bytes += f.length();
            }
        }
        return new long[]{files, bytes};
    }

    /**
     * Delete kept installation files in this place and report
     * file number and bytes cleared. Log entries move
     * to DELETED.
     */
    static synchronized long[] deleteInstallFiles(Context ctx, String placeId) {
        long files = 0;
        long bytes = 0;
        List<Entry> all = read(ctx, placeId);
        for (Entry e : all) {
            if (!KEPT.equals(e.state) || !isInstallFile(e.file)) {
                continue;
            }
            java.io.File f = fileOf(ctx, placeId, e.file);
            if (!f.isFile()) {
                e.state = GONE;
                continue;
            }
            long size = f.length();
            if (f.delete()) {
                files++;
                bytes += size;
                e.state = DELETED;
            }
        }
        write(ctx, placeId, all);
        // Also clear leftover .part files of unfinished downloads.
        java.io.File[] leftovers = dir(ctx, placeId)
                .listFiles((d, n) -> n.endsWith(".part"));
        if (leftovers != null) {
            for (java.io.File f : leftovers) {
                long size = f.length();
                if (f.delete()) {
                    bytes += size;
                }
            }
        }
        return new long[]{files, bytes};
    }

    /**
     * Removes the cached files and the download log of a place.
     */
    static synchronized void forget(Context ctx, String placeId) {
        java.io.File d = dir(ctx, placeId);
        java.io.File[] files = d.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
        d.delete();
        Store.setDownloads(ctx, placeId, "");
    }
}
