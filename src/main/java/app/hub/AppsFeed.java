package app.hub;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the catalogue feed (apps.json). A malformed feed yields null; a malformed or unknown entry
 * is skipped.
 *
 * <p>The free-text fields carry a language-tag map ("short": {"sv": "…"}); the text is picked by
 * priority: the locale's language, English, then the first non-empty value.</p>
 */
final class AppsFeed {
    static final String K_ANDROID = "android";
    static final String K_OTHER = "other";
    static final String K_YBOOK = "ybook";
    static final String K_YBPACK = "ybpack";

    private AppsFeed() {}

    /** The parsed feed: its title and the valid entries. */
    static final class Feed {
        String title = "";
        java.util.List<App> apps = new java.util.ArrayList<>();
    }

    static final class App {
        String id = "", name = "", pkg = "", version = "", updated = "", download = "";
        /** "android" (installable APK), "ybook", "ybpack" or "other": see isApp()/isBook(). */
        String kind = K_ANDROID;
        /** The entry's file name on the server (empty for apps). */
        String file = "";
        /** The expected SHA-256 of the file, lower-case hex, or empty. */
        String sha256 = "";
        Map<String, String> shortText = new LinkedHashMap<>();   // tag → one line
        Map<String, String> longText = new LinkedHashMap<>();    // tag → paragraph(s) — full info
        Map<String, String> mirrors = new LinkedHashMap<>();     // id → url
        String demo = "";   // optional https:// demo address
        String level = "";
        /** The list URL up to and including its last '/'; icons resolve against base + "icons/<id>.png". */
        String base = "";
        long size;

        /**
         * Returns "" when either the base or the id is empty, so there is no icon without both.
         */
        String iconUrl() { return (base.isEmpty() || id.isEmpty()) ? "" : base + "icons/" + id + ".png"; }

        boolean isApp() { return K_ANDROID.equals(kind); }

        /** Both book container kinds. */
        boolean isBook() { return K_YBOOK.equals(kind) || K_YBPACK.equals(kind); }

        /** Stable identity: the package for apps, kind plus id (or file) for everything else. */
        String key() { return isApp() ? pkg : kind + ":" + (id.isEmpty() ? file : id); }
    }

    static Feed parse(String json, String listUrl) {
        JSONObject root;
        // Unparseable JSON, or a root without an "apps" array, returns null. This differs from a
        // valid feed with no entries.
        try { root = new JSONObject(json); } catch (JSONException e) { return null; }
        JSONArray items = root.optJSONArray("apps");
        if (items == null) return null;

        Feed feed = new Feed();
        feed.title = root.optString("title", "");
        // Icons resolve next to the list: .../apps/apps.json → .../apps/icons/<id>.png
        int slash = listUrl == null ? -1 : listUrl.lastIndexOf('/');
        String base = (slash > "https://".length()) ? listUrl.substring(0, slash + 1) : "";

        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Array elements that are not objects are skipped.
            if (o == null) continue;
            // A missing kind means "android". Trimming and lower-casing let " YBook " match
            // "ybook".
            String kind = o.optString("kind", K_ANDROID).trim().toLowerCase(Locale.ROOT);
            // A kind this build doesn't know is skipped.
            if (!(K_ANDROID.equals(kind) || K_YBOOK.equals(kind) || K_YBPACK.equals(kind)
                    || K_OTHER.equals(kind))) continue;
            App app = new App();
            app.kind = kind;
            app.file = o.optString("file", "").trim();
            // Lower-cased so it can be compared with lower-case hex digests.
            app.sha256 = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            app.id = o.optString("id", "");
            app.name = o.optString("name", "");
            app.pkg = o.optString("package", "");
            app.version = o.optString("version", "");
            app.updated = o.optString("updated", "");
            app.download = o.optString("download", "");
            app.size = o.optLong("size", 0);
            // Only an https:// address without spaces is kept as demo link.
            String demo = o.optString("demo", "").trim();
            if (demo.startsWith("https://") && !demo.contains(" ")) app.demo = demo;
            app.base = base;
            JSONObject mirrors = o.optJSONObject("mirrors");
            if (mirrors != null) {
                for (Iterator<String> it = mirrors.keys(); it.hasNext(); ) {
                    String id = it.next();
                    // Mirrors with an empty URL are dropped, so a non-empty map always holds a
                    // usable route.
                    if (!mirrors.optString(id, "").isEmpty()) app.mirrors.put(id, mirrors.optString(id));
                }
            }
            JSONObject s = o.optJSONObject("short");
            if (s != null) for (Iterator<String> it = s.keys(); it.hasNext(); ) {
                String tag = it.next(); app.shortText.put(tag, s.optString(tag, "")); }
            JSONObject l = o.optJSONObject("long");
            if (l != null) for (Iterator<String> it = l.keys(); it.hasNext(); ) {
                String tag = it.next(); app.longText.put(tag, l.optString(tag, "")); }
            // An entry needs a name and a download route; an app also needs its package, anything
            // else an id or a file.
            if (!app.name.isEmpty()
                    && (!app.download.isEmpty() || !app.mirrors.isEmpty())
                    && (app.isApp() ? !app.pkg.isEmpty()
                        : !(app.id.isEmpty() && app.file.isEmpty()))) {
                // Any package given on a non-app entry is cleared, so key() and installed checks
                // never see one.
                if (!app.isApp()) app.pkg = "";   // books/packs carry no package
                feed.apps.add(app);
            }
        }
        return feed;
    }

    /** The short info text for the locale's language — {its language, English, any present}. */
    static String text(App app, Locale locale) { return pick(app.shortText, locale); }

    /** The full info text — same priority as {@link #text}. */
    static String longDescription(App app, Locale locale) { return pick(app.longText, locale); }

    /** The language priority shared by short and long text. */
    private static String pick(Map<String, String> texts, Locale locale) {
        // An empty text counts as missing at every step.
        String v = texts.get(locale.getLanguage());
        if (v == null || v.isEmpty()) v = texts.get("en");
        if (v == null || v.isEmpty())
            // Fallback: the map's first non-empty value.
            for (String s : texts.values()) if (!s.isEmpty()) { v = s; break; }
        return v == null ? "" : v;
    }

    /** The name with the owner prefix stripped — or the raw name if nothing else is left. */
    static String core(String name) {
        String n = name == null ? "" : name.replace('_', ' ').trim();
        // Strips one leading owner prefix, in any case, with or without an apostrophe and "s". It
        // then collapses runs of whitespace. Underscores were already turned into spaces above.
        n = n.replaceFirst("(?iu)^kim(?:['’‘`´]?s)\\s*", "").replaceAll("\\s+", " ").trim();
        // If stripping leaves nothing, the trimmed raw name is returned rather than "".
        return n.isEmpty() ? (name == null ? "" : name.trim()) : n;
    }

    /**
     * The displayed title: apps carry the owner prefix in the locale's genitive form ("Kims " in
     * Swedish, "Kim's " otherwise); other entries show their name as is.
     */
    static String title(App app, Locale locale) {
        if (!app.isApp()) return app.name.trim();
        boolean sv = "sv".equals(locale.getLanguage());
        return (sv ? "Kims " : "Kim's ") + core(app.name);
    }

    /** Download URLs in order: the source's own mirror first, then the main URL, then the other mirrors. */
    static List<String> candidates(App app, String source) {
        List<String> out = new ArrayList<>();
        // Example: mirrors {a: u1, b: u2}, download u0 and source "b" give [u2, u0, u1]. Each URL
        // appears only once.
        if (source != null && !source.isEmpty() && app.mirrors.get(source) != null)
            out.add(app.mirrors.get(source));
        if (!app.download.isEmpty() && !out.contains(app.download))
            out.add(app.download);
        for (String url : app.mirrors.values())
            if (!out.contains(url)) out.add(url);
        return out;
    }

    /**
     * Dotted/dashed comparison (1.10 vs 1.9): numeric parts compare as numbers, anything else
     * case-insensitively as text; missing parts count as "0".
     */
    static int compareVersions(String a, String b) {
        // Splits on dots, dashes, underscores and spaces. For example, "1.10" vs "1.9" is
        // positive, "1.0" vs "1" is 0, and "2-b" vs "2-A" is positive by text. A null version has
        // no parts, so it compares like "0".
        String[] x = a == null ? new String[0] : a.trim().split("[.\\-_ ]+");
        String[] y = b == null ? new String[0] : b.trim().split("[.\\-_ ]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String xs = i < x.length ? x[i] : "0", ys = i < y.length ? y[i] : "0";
            xs = xs.isEmpty() ? "0" : xs;
            ys = ys.isEmpty() ? "0" : ys;
            // Bounded to 9 digits so the parse cannot overflow an int.
            int cmp = (xs.matches("\\d{1,9}") && ys.matches("\\d{1,9}"))
                    ? Integer.compare(Integer.parseInt(xs), Integer.parseInt(ys))
                    : xs.compareToIgnoreCase(ys);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /** The installed versionName of a package ("" if it has none), or null when not installed. */
    static String installedVersion(Context ctx, String packageName) {
        // Any failure, not only a missing package, reads as "not installed".
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(packageName, 0);
            return p.versionName == null ? "" : p.versionName;
        }        catch (Exception e) { return null; }
    }

    /** True for an installed app whose feed version is newer than the installed one. */
    static boolean needsUpdate(App app, String installed) {
        // False for entries that are not apps, and for packages not installed (installed is null).
        return app.isApp() && installed != null && compareVersions(app.version, installed) > 0;
    }
}
