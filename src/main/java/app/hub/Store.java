/*
 * Keeps the app's saved values in the private SharedPreferences file "hub", through static getters
 * and setters that each use their own key. A cached list is text plus a fetch time, stored under
 * "feed." and "feedAt." followed by the list key. Download logs go under "downloads." plus a
 * place. The open code is five "unlock." keys that are written and removed together. Every write
 * uses apply, so it is queued to disk while later reads already see the new value.
 */
package app.hub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The app's saved state: cached lists, download logs, the open code and the settings.
 */
final class Store {
    private Store() {
    }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("hub", Context.MODE_PRIVATE);
    }

    // --- cached lists, by key ---

    static String feed(Context c, String key) {
        // "" means nothing is cached for this key; feedAt then returns 0.
        return p(c).getString("feed." + key, "");
    }

    static long feedAt(Context c, String key) {
        return p(c).getLong("feedAt." + key, 0);
    }

    static void setFeed(Context c, String key, String text, long at) {
        // Text and time go in one edit, so this method never stores one without the other.
        p(c).edit().putString("feed." + key, text).putLong("feedAt." + key, at).apply();
    }

    static void dropFeed(Context c, String key) {
        p(c).edit().remove("feed." + key).remove("feedAt." + key).apply();
    }

    // --- download logs, by place ---

    static String downloads(Context c, String place) {
        return p(c).getString("downloads." + place, "");
    }

    static void setDownloads(Context c, String place, String json) {
        p(c).edit().putString("downloads." + place, json).apply();
    }

    /** Made once, then the same for this installation. */
    static synchronized String deviceId(Context c) {
        // The method is synchronized so two threads asking at once share one UUID instead of each
        // making and saving its own. After apply, later reads already return the saved id.
        String id = p(c).getString("deviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            p(c).edit().putString("deviceId", id).apply();
        }
        return id;
    }

    // --- the open code ---

    static void setUnlock(Context c, String code, String lists, long until, String label,
                          long checkedAt) {
        // All five values are put in one edit, so readers see either the whole new code or the old
        // one.
        p(c).edit().putString("unlock.code", code).putString("unlock.lists", lists)
                .putLong("unlock.until", until).putString("unlock.label", label)
                .putLong("unlock.checkedAt", checkedAt).apply();
    }

    static String unlockCode(Context c) {
        return p(c).getString("unlock.code", "");
    }

    static String unlockLists(Context c) {
        return p(c).getString("unlock.lists", "");
    }

    /** 0 when no code is stored. */
    static long unlockUntil(Context c) {
        return p(c).getLong("unlock.until", 0);
    }

    static String unlockLabel(Context c) {
        return p(c).getString("unlock.label", "");
    }

    static long unlockCheckedAt(Context c) {
        return p(c).getLong("unlock.checkedAt", 0);
    }

    static void clearUnlock(Context c) {
        // The same five keys as setUnlock, so afterwards unlockUntil reads 0 and the others read
        // "".
        p(c).edit().remove("unlock.code").remove("unlock.lists").remove("unlock.until")
                .remove("unlock.label").remove("unlock.checkedAt").apply();
    }

    // --- settings ---

    static Set<String> ignored(Context c) {
        // The set returned by getStringSet must not be changed, so a copy is returned. setIgnored
        // changes the copy and stores it back.
        return new HashSet<>(p(c).getStringSet("ignored", new HashSet<>()));
    }

    static void setIgnored(Context c, String key, boolean hidden) {
        Set<String> all = ignored(c);
        // Adding a key already present, or removing one that is absent, leaves the set as it was,
        // and it is still written.
        if (hidden) all.add(key);
        else all.remove(key);
        p(c).edit().putStringSet("ignored", all).apply();
    }

    static String levelFilter(Context c) {
        return p(c).getString("levelFilter", "");
    }

    static void setLevelFilter(Context c, String level) {
        p(c).edit().putString("levelFilter", level).apply();
    }

    static String screen(Context c) {
        // "auto" is the value until a screen setting is saved.
        return p(c).getString("screen", "auto");
    }

    static void setScreen(Context c, String screen) {
        p(c).edit().putString("screen", screen).apply();
    }

    static boolean autoUpdate(Context c) {
        return p(c).getBoolean("autoUpdate", false);
    }

    static void setAutoUpdate(Context c, boolean on) {
        p(c).edit().putBoolean("autoUpdate", on).apply();
    }

    static int remindDays(Context c) {
        // The default 0 means no reminder; Reminder.schedule cancels the alarm for it.
        return p(c).getInt("remindDays", 0);
    }

    static void setRemindDays(Context c, int days) {
        p(c).edit().putInt("remindDays", days).apply();
    }
}
