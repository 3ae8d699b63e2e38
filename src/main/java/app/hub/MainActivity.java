/*
 * Builds and runs the hub's main screen, which lists apps and downloadable files (books, packs and
 * other files) from the loaded lists and lets the user install, update, download, open, hide or
 * unhide each item. `load` fetches the lists on `Lib.BG`, then on `Lib.MAIN` copies the result
 * into the `apps`, `someFailed`, `anyList`, `everLoaded` and `loadedAt` fields. `render` then
 * throws away and rebuilds every card from those fields, and from the per-item `states` map that
 * `onState` fills from installer callbacks. Each card registers its picture view in `pictures`, so
 * `fetchPictures` can swap in images later. `build` must run before `render` draws anything, and
 * `onResume`/`onPause` pair up to start and stop the listener, the reload and the repeating
 * `tick`.
 */
package app.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements `Installer.Listener` so install and download progress reaches `onState`. It is
 * registered only between `onResume` and `onPause`, so `states` changes only while the screen is
 * in front.
 */
public class MainActivity extends Activity implements Installer.Listener {

    /** How often the open screen re-checks whether a code has run out. */
    private static final long TICK_MS = 30_000;

    /**
     * Every view field is reassigned by each `build`, so views from an earlier build are simply
     * dropped.
     */
    private FrameLayout root;
    /**
     * `banner` holds the allow-installs note and the code button, `tools` the update-all button,
     * `chips` the level filters and `list` the cards. `render` empties all four at the start of
     * every pass.
     */
    private LinearLayout banner, tools, chips, list;
    /**
     * `status` doubles as the "views exist" check: `render` returns at once while it is null,
     * which is only before the first `build`.
     */
    private TextView status;

    /**
     * Replaced as a whole by `load` and `updateHubItself`, never changed in place. `fetchPictures`
     * still copies it before handing it to the background thread.
     */
    private List<AppsFeed.App> apps = new ArrayList<>();
    /**
     * Keyed by package for apps and by `key()` for files; each value is a two-element array
     * {state, detail}. Entries are removed on ready or done, and before a new install or download
     * starts, so an old failure line disappears.
     */
    private final Map<String, String[]> states = new HashMap<>();   // pkg -> {state, detail}
    /**
     * Maps an item key to the picture view in its current card. It is cleared by every `render`
     * and refilled by `card`/`fileCard`, so a picture that arrives after a re-render lands in the
     * new view, or is dropped if the item has no card.
     */
    private final Map<String, ImageView> pictures = new HashMap<>();
    /**
     * Holds package plus version strings for which `autoUpdate` has already started an install in
     * this activity. For example package `com.x` at version `1.2` is stored as `com.x1.2`. A newer
     * version gives a new string, so it is tried again.
     */
    private final Set<String> autoStarted = new HashSet<>();
    /** True while the list shows hidden items instead of the rest. */
    private boolean showHidden;
    /**
     * `loading` blocks overlapping loads. `everLoaded` tells the first read apart from an empty
     * result. `someFailed` and `anyList` come from the last result and choose the status and
     * empty-list texts.
     */
    private boolean loading, everLoaded, someFailed, anyList;
    /**
     * Time of the last result in epoch milliseconds; it stays 0 until the first load finishes, and
     * the status line shows a time only when it is above 0.
     */
    private long loadedAt;

    /**
     * Runs on the main thread and reposts itself every `TICK_MS`. The chain ends only when
     * `onPause` removes it or when the activity is destroyed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning here also skips the repost below, so a destroyed activity stops the loop.
            if (isDestroyed()) return;
            // A true result from `Hub.expire` leads to the "locked" toast and a reload; a false
            // one only redraws, so the unlock line in the status can change.
            if (Hub.expire(MainActivity.this, System.currentTimeMillis())) {
                // A code just ran out: say so and reload.
                Toast.makeText(MainActivity.this, R.string.code_locked,
                        Toast.LENGTH_LONG).show();
                // `load` renders both when it starts and when it finishes, so this branch needs no
                // separate `render`.
                load(false);
            } else {
                // Refresh the status line.
                render();
            }
            // Reposted in both branches, so the check keeps repeating while the screen is shown.
            Lib.MAIN.postDelayed(this, TICK_MS);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // Builds the views and renders the still empty `apps`. Real data arrives through the
        // `load` in `onResume`.
        build();
    }

    @Override protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        Reminder.schedule(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered here and removed in `onPause`, so progress reported while the screen is
        // hidden does not reach `states`.
        Installer.addListener(this);
        Reminder.clearNote(this);
        // Reloading on every resume re-reads the installed versions when `render` runs, for
        // example after returning from the system installer.
        load(false);
        // Removing the callback before posting means repeated resumes never leave two tick chains
        // running.
        Lib.MAIN.removeCallbacks(tick);
        Lib.MAIN.postDelayed(tick, TICK_MS);
    }

    @Override protected void onPause() {
        Installer.removeListener(this);
        // Stops the expiry checks while the screen is not in front; `onResume` restarts them.
        Lib.MAIN.removeCallbacks(tick);
        super.onPause();
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuilds the whole view tree and redraws it from the current fields, without a reload,
        // because `isTablet` and the two-column choice depend on the new configuration.
        build();   // phone <-> tablet
    }

    /** Tablet layout: user choice, else decided by screen width. */
    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void build() {
        // Set before any `Ui` helper below builds a view: 1.15 for the tablet layout, 1.0
        // otherwise.
        Ui.k = isTablet() ? 1.15f : 1.0f;

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Pads `root` by the system bars, display cutout and keyboard, whichever is largest on
        // each side. Returning `CONSUMED` means child views do not get the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // One 16dp value is shared as the side padding of every row, so the header, chips and
        // cards line up.
        int pad = Ui.dp(this, 16);

        // --- header -----------------------------------------------------
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, Ui.dp(this, 6), Ui.dp(this, 8), 0);
        TextView title = Ui.text(this, getString(R.string.hub_title), 22,
                Ui.TEXT, true);
        // Width 0 with weight 1 lets the title take the leftover width, which pushes the two icon
        // buttons to the right edge.
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Refresh uses `load(true)`; only a forced load toasts when lists could not be reached.
        head.addView(Ui.iconButton(this, R.drawable.ic_refresh, getString(R.string.refresh), 24, 0,
                Ui.TEXT, v -> load(true)), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(this, R.drawable.ic_more, getString(R.string.menu), 24, 0, Ui.TEXT,
                v -> menu()), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        col.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts empty; `render` writes the counts, the time and any unlock line here.
        status = Ui.text(this, "", 12, Ui.DIM, false);
        status.setPadding(pad, Ui.dp(this, 2), pad, Ui.dp(this, 4));
        col.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(pad, 0, pad, Ui.dp(this, 6));
        col.addView(banner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.VERTICAL);
        tools.setPadding(pad, 0, pad, Ui.dp(this, 6));
        col.addView(tools, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The chips sit in a horizontal scroller, so many levels plus "all" and "hidden" scroll
        // sideways instead of wrapping.
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(this);
        chips.setPadding(pad, 0, pad, Ui.dp(this, 6));
        hs.addView(chips);
        col.addView(hs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // --- list --------------------------------------------------------
        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, Ui.dp(this, 4), pad, pad);
        sv.addView(list);
        // Height 0 with weight 1 gives the card scroller all height left under the header, status,
        // banner, tools and chips.
        col.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The new `root` has not been given insets yet, so they are asked for again; otherwise a
        // rebuilt screen would lose its padding.
        ViewCompat.requestApplyInsets(root);
        // Rendering here shows the current data right after a rebuild, with no reload.
        render();
    }

    // ---------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------

    private void load(boolean force) {
        // Only one load runs at a time; a refresh tapped during a load is dropped, not queued.
        if (loading) return;
        loading = true;
        // Rendering while `loading` is true shows the "reading" text before the very first result.
        render();
        // `Hub.load` runs on the background executor. Its result is applied on `Lib.MAIN`, so all
        // fields are written and read on the main thread only.
        Lib.BG.execute(() -> {
            Hub.Loaded l = Hub.load(this, force);
            Lib.MAIN.post(() -> {
                // Cleared before the destroyed check, so the flag is reset whatever happens next.
                loading = false;
                if (isDestroyed()) return;
                apps = l.apps;
                someFailed = l.someFailed;
                anyList = l.anyList;
                everLoaded = true;
                loadedAt = l.at;
                if (l.revoked) {
                    // A code that was in use has been taken back.
                    Toast.makeText(this, R.string.code_locked,
                            Toast.LENGTH_LONG).show();
                }
                // Only a forced load reports unreachable lists: `partly_offline` when some list
                // did load, `offline` when none did. Automatic loads stay quiet.
                if (force) {
                    // On a manual refresh, say when lists could not be reached.
                    if (l.someFailed) {
                        Toast.makeText(this, l.anyList
                                        ? R.string.partly_offline : R.string.offline,
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Order matters: `render` first fills `pictures` with the new cards,
                // `fetchPictures` then has views to fill, and `autoUpdate` runs on the new `apps`.
                render();
                fetchPictures();
                autoUpdate();
            });
        });
    }

    /** Fetches each item's picture in the background and puts it into its card. */
    private void fetchPictures() {
        // The copy lets the background loop go on even if `apps` is replaced by a later load while
        // it runs.
        List<AppsFeed.App> snapshot = new ArrayList<>(apps);
        Lib.BG.execute(() -> {
            for (AppsFeed.App a : snapshot) {
                // Checked once per item, so a closed screen stops fetching before the next
                // picture.
                if (isDestroyed()) return;
                // Items whose fetch returns false are skipped; for the rest the picture is read
                // back through `Icons.saved` and skipped if that gives null.
                if (!Icons.fetch(this, a)) continue;
                Bitmap b = Icons.saved(this, a);
                if (b == null) continue;
                // The view is looked up when the post runs, not when it is queued. A card rebuilt
                // in between still gets the picture, and an item with no card is skipped.
                Lib.MAIN.post(() -> {
                    ImageView v = pictures.get(a.key());
                    if (v != null) v.setImageBitmap(b);
                });
            }
        });
    }

    /** Starts the install of every available update when automatic updates
     *  are on and installs are allowed. */
    private void autoUpdate() {
        // Nothing starts unless automatic updates are on and installs are already allowed, so this
        // never opens the allow-installs dialog by itself.
        if (!Store.autoUpdate(this) || !Installer.allowed(this)) return;
        // Items whose package is in the ignored set are skipped.
        Set<String> ignored = Store.ignored(this);
        for (AppsFeed.App a : apps) {
            if (ignored.contains(a.pkg)) continue;
            String installed = AppsFeed.installedVersion(this, a.pkg);
            if (!AppsFeed.needsUpdate(a, installed)) continue;
            // Once per version.
            if (!autoStarted.add(a.pkg + a.version)) continue;
            Installer.start(this, a, "", Hub.PLACE);
        }
    }

    /**
     * Handles three cases: ready (hand a file over), done (installed toast) and any other state
     * (store it for the card). Every path that does not return ends in a redraw.
     */
    @Override public void onState(String pkg, String state, String detail) {
        // "ready": a downloaded file is handed on to the app that reads it.
        if (Installer.S_READY.equals(state)) {
            // Removed so the card leaves its progress text and offers "open" again.
            states.remove(pkg);
            for (AppsFeed.App a : apps) {
                // Only non-app items are handed over, matched by `key()`. An app that reports
                // ready just loses its state and is redrawn.
                if (!a.isApp() && a.key().equals(pkg)) {
                    render();
                    handOver(a);
                    return;
                }
            }
        } else if (Installer.S_DONE.equals(state)) {
            // Installed.
            states.remove(pkg);
            Toast.makeText(this, R.string.installed_ok, Toast.LENGTH_SHORT).show();
        } else {
            // Every other state (downloading, ask, failed and any other value) is kept with its
            // detail; `card` and `fileCard` choose the text from `st[0]`.
            states.put(pkg, new String[]{state, detail});
        }
        render();
    }

    // ---------------------------------------------------------------------
    // Screen
    // ---------------------------------------------------------------------

    private void render() {
        // `render` can be reached before `build`, for example from `onState`; it does nothing
        // until the views exist.
        if (status == null) return;   // not built yet
        long now = System.currentTimeMillis();
        banner.removeAllViews();
        tools.removeAllViews();
        chips.removeAllViews();
        list.removeAllViews();
        // All cards are recreated below, so old picture views are forgotten here and re-added by
        // `card` and `fileCard`.
        pictures.clear();

        Set<String> ignored = Store.ignored(this);
        // Counting pass: hidden items are counted by `key()` and skipped. Visible files are
        // counted apart and never add to `updates`, which counts only visible apps that need an
        // update.
        int updates = 0, hiddenCount = 0, shownApps = 0, shownFiles = 0;
        for (AppsFeed.App a : apps) {
            if (ignored.contains(a.key())) { hiddenCount++; continue; }
            if (!a.isApp()) { shownFiles++; continue; }
            shownApps++;
            if (AppsFeed.needsUpdate(a, AppsFeed.installedVersion(this, a.pkg)))
                updates++;
        }
        // With nothing hidden, the hidden view is left, so the user cannot stay on an empty list
        // with no "hidden" chip to go back.
        if (hiddenCount == 0) showHidden = false;

        // Status line: how many apps and updates, and how many files.
        StringBuilder st = new StringBuilder();
        // "Reading" is shown only until the first result; later reloads keep showing the previous
        // counts.
        if (loading && !everLoaded) {
            st.append(getString(R.string.reading));
        } else {
            st.append(getString(R.string.status_line, shownApps, updates));
            if (shownFiles > 0) {
                st.append("  ·  ").append(
                        getString(R.string.status_files, shownFiles));
            }
        }
        // Adds the local time of the list now shown, once any load has finished.
        if (loadedAt > 0) {
            // When the list shown was loaded.
            st.append("  ·  ").append(android.text.format.DateFormat
                    .getTimeFormat(this).format(new java.util.Date(loadedAt)));
        }
        // The short offline note appears only when some lists loaded and others did not; when none
        // loaded the empty-list text says so.
        if (someFailed && anyList) {
            st.append("  ·  ").append(getString(R.string.partly_offline_short));
        }
        // While a code is active, say which one and until when.
        if (Hub.unlocked(this, now)) {
            long until = Store.unlockUntil(this);
            String who = Store.unlockLabel(this);
            if (who.isEmpty()) who = getString(R.string.code_title);
            st.append("\n");
            if (until == Long.MAX_VALUE) {
                st.append(getString(R.string.unlocked_line, who));
            } else {
                st.append(getString(R.string.unlocked_until_line, who,
                        android.text.format.DateFormat.getMediumDateFormat(this)
                                .format(new java.util.Date(until))));
            }
        }
        status.setText(st.toString());

        // Installs have to be allowed once, before anything can be installed.
        if (!Installer.allowed(this)) {
            TextView t = Ui.text(this, getString(R.string.allow_note),
                    13, Ui.WARN, false);
            t.setLineSpacing(0, 1.1f);
            banner.addView(t);
            banner.addView(Ui.button(this, getString(R.string.allow_button),
                    Ui.WARN, Color.BLACK,
                    v -> Dialogs.askAllowInstall(this)),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0, 0));
        }

        // Enter a code — not while one is active, and never in the owner's build.
        if (!Hub.owner() && !Hub.unlocked(this, now)
                && !Cfg.codes().isEmpty()) {
            banner.addView(Ui.button(this, getString(R.string.code_enter),
                    Ui.BTN, Ui.TEXT, v -> askCode()),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0, 0));
        }

        // --- tools row ----------------------------------------------------
        if (updates > 0) {
            tools.addView(Ui.button(this, getResources().getQuantityString(
                    R.plurals.update_all, updates, updates), Ui.GOOD,
                    Color.BLACK, v -> updateAll()),
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        // --- list ---------------------------------------------------------
        if (apps.isEmpty()) {
            String msg;
            if (loading) msg = getString(R.string.reading);
            else if (!everLoaded) msg = "";
            else msg = getString(anyList ? R.string.no_apps : R.string.no_list);
            if (!msg.isEmpty())
                list.addView(Ui.text(this, msg, 14, Ui.DIM, false),
                        Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
            return;
        }

        // Level chips only when there is more than one level; "all" also
        // when something is hidden.
        List<String> groups = new ArrayList<>();
        // `groups` keeps the order of `Hub.LEVELS` and holds only levels with at least one visible
        // item, stopping at the first match for each level.
        for (String lv : Hub.LEVELS) {
            for (AppsFeed.App a : apps) {
                if (!ignored.contains(a.key()) && lv.equals(a.level)) {
                    groups.add(lv);
                    break;
                }
            }
        }
        String filter = Store.levelFilter(this);
        // A saved filter whose level has no visible items is treated as "all" for this pass only;
        // the stored value is not changed.
        if (!groups.contains(filter)) filter = "";   // gone since last time
        // "All" shows when there are several levels or hidden items. For example, one level with 2
        // hidden items gives "all" and the hidden chip, but no level chips.
        if (groups.size() > 1 || hiddenCount > 0) {
            chips.addView(Ui.chip(this, getString(R.string.level_all),
                    filter.isEmpty() && !showHidden, v -> {
                        Store.setLevelFilter(this, "");
                        showHidden = false;
                        render();
                    }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        }
        if (groups.size() > 1) {
            for (String lv : groups) {
                chips.addView(Ui.chip(this, levelName(lv),
                        lv.equals(filter) && !showHidden,
                        v -> {
                            Store.setLevelFilter(this, lv);
                            showHidden = false;
                            render();
                        }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
            }
        }
        // The hidden chip flips between the hidden items and the normal list; choosing "all" or a
        // level also leaves the hidden view.
        if (hiddenCount > 0) {
            chips.addView(Ui.chip(this, getString(R.string.chip_hidden, hiddenCount),
                    showHidden, v -> {
                        showHidden = !showHidden;
                        render();
                    }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
        }

        // In the hidden view only hidden items are listed and the level filter is ignored;
        // otherwise hidden items are dropped and an active filter keeps only its level.
        List<AppsFeed.App> shownList = new ArrayList<>();
        for (AppsFeed.App a : apps) {
            // The hidden view shows only the hidden items.
            if (showHidden) {
                if (ignored.contains(a.key())) shownList.add(a);
                continue;
            }
            if (ignored.contains(a.key())) continue;
            if (!filter.isEmpty() && !filter.equals(a.level)) continue;
            shownList.add(a);
        }
        // The filter always names a level with visible items, so an empty list outside the hidden
        // view with items hidden means every item is hidden.
        if (shownList.isEmpty() && !showHidden && hiddenCount > 0) {
            list.addView(Ui.text(this, getString(R.string.all_hidden), 14, Ui.DIM, false),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
        }

        // Two cards per row only on a tablet wide enough for them.
        boolean multiLevel = groups.size() > 1;
        // Two columns need both the tablet layout and a current width of at least 700dp, so a
        // tablet in portrait at 600dp still gets one column.
        boolean twoCol = isTablet()
                && getResources().getConfiguration().screenWidthDp >= 700;

        // Four sections: apps, books, packs, other. Headings only when more
        // than one section has items.
        List<List<AppsFeed.App>> piles = new ArrayList<>();
        // Four piles, indexed by the 0 to 3 from `sectionOf`, in the same order as `pileTitle`.
        for (int i = 0; i < 4; i++) piles.add(new ArrayList<>());
        for (AppsFeed.App a : shownList) piles.get(sectionOf(a)).add(a);
        int nonEmpty = 0;
        for (List<AppsFeed.App> p : piles) if (!p.isEmpty()) nonEmpty++;
        int[] pileTitle = {R.string.sec_apps, R.string.sec_books,
                R.string.sec_packs, R.string.sec_other};

        for (int s = 0; s < piles.size(); s++) {
            List<AppsFeed.App> pile = piles.get(s);
            if (pile.isEmpty()) continue;
            // Headings appear only when two or more piles have items. The apps heading (index 0)
            // gets a top margin of 2, the others 14 to set them apart from the cards above.
            if (nonEmpty > 1) {
                TextView sh = Ui.text(this,
                        getString(pileTitle[s]).toUpperCase(Locale.getDefault()),
                        12, Ui.ACCENT, true);
                list.addView(sh, Ui.lpMargin(this,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0, 0, s == 0 ? 2 : 14, 0, 6));
            }
            addCards(pile, multiLevel, twoCol);
        }
    }

    /** Which section an item falls into: apps, books, packs or other. */
    static int sectionOf(AppsFeed.App a) {
        if (a.isApp()) return 0;
        if (AppsFeed.K_YBOOK.equals(a.kind)) return 1;
        if (AppsFeed.K_YBPACK.equals(a.kind)) return 2;
        return 3;
    }

    /**
     * In two columns items are paired into rows; an odd last item gets an empty weighted filler,
     * so it keeps half the width. Five items give rows (0,1), (2,3) and (4, filler).
     */
    private void addCards(List<AppsFeed.App> part, boolean multiLevel, boolean twoCol) {
        if (twoCol) {
            for (int i = 0; i < part.size(); i += 2) {
                LinearLayout row = new LinearLayout(this);
                // Both cards have width 0 and weight 1, so they share the row equally; the 4dp
                // right and left margins make an 8dp gap between them.
                row.addView(card(part.get(i), multiLevel), Ui.lpMargin(this, 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 8));
                if (i + 1 < part.size()) {
                    row.addView(card(part.get(i + 1), multiLevel), Ui.lpMargin(this, 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 8));
                } else {
                    row.addView(new View(this), Ui.lp(0, 1, 1));
                }
                list.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            for (AppsFeed.App a : part) {
                list.addView(card(a, multiLevel), Ui.lpMargin(this,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 8));
            }
        }
    }

    /**
     * Any level that is not semi, family or mine, including empty or unknown ones, is shown as
     * public.
     */
    private String levelName(String lv) {
        if (Hub.SEMI.equals(lv)) return getString(R.string.lvl_semi);
        if (Hub.FAMILY.equals(lv)) return getString(R.string.lvl_family);
        if (Hub.MINE.equals(lv)) return getString(R.string.lvl_mine);
        return getString(R.string.lvl_public);
    }

    /** What kind of file this is, in words a user understands. */
    private String kindName(AppsFeed.App a) {
        // `K_YBOOK` maps to book, `K_YBPACK` to pack, and any other kind to other.
        return getString(AppsFeed.K_YBOOK.equals(a.kind) ? R.string.kind_book
                : AppsFeed.K_YBPACK.equals(a.kind) ? R.string.kind_pack : R.string.kind_other);
    }

    /** A card for a .ybook / .ybpack: what it is, how big, and a download or
     *  open button. */
    private View fileCard(AppsFeed.App a, boolean showLevel, Downloads.Entry have) {
        String key = a.key();
        // Keyed by `key()`, as in `onState` and `downloadOne`.
        String[] st = states.get(key);   // {"downloading", percent}

        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 10),
                Ui.dp(this, 10));
        Ui.pressable(card, Ui.CARD, 14, this);
        // Read when the card is built; the menu offers the opposite action, and every change
        // redraws, so the card never keeps a stale value.
        boolean hidden = Store.ignored(this).contains(a.key());
        card.setOnLongClickListener(v -> {
            Dialogs.menu(this, AppsFeed.title(a, Locale.getDefault()),
                    new String[]{getString(hidden ? R.string.m_unhide : R.string.m_hide)},
                    which -> {
                        // The menu has one entry, so `which` is not checked.
                        Store.setIgnored(this, a.key(), !hidden);
                        render();
                    });
            return true;
        });
        card.setOnClickListener(v -> showInfo(a));

        ImageView pic = new ImageView(this);
        Bitmap saved = Icons.saved(this, a);
        // A tile made from the item's name is shown until a picture is saved; `fetchPictures`
        // replaces it later through `pictures`.
        pic.setImageBitmap(saved != null ? saved : Icons.tile(AppsFeed.core(a.name)));
        pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pictures.put(a.key(), pic);
        card.addView(pic, Ui.lpMargin(this, Ui.dp(this, 44), Ui.dp(this, 44),
                0, 0, 0, 12, 0));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(this, AppsFeed.title(a, Locale.getDefault()),
                16, Ui.TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        if (showLevel) {
            TextView tag = Ui.text(this, levelName(a.level), 10, Color.BLACK, true);
            tag.setPadding(Ui.dp(this, 6), Ui.dp(this, 1),
                    Ui.dp(this, 6), Ui.dp(this, 1));
            tag.setBackground(Ui.round(Ui.levelColor(a.level), 8, this));
            nameRow.addView(tag, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        }
        col.addView(nameRow);

        // Kind, size and date in plain words.
        String meta = kindName(a);
        // The size is read as bytes: 5,242,880 / (1024 × 1024) = 5.0, shown as "5.0 MB". A size of
        // 0 or less is left out.
        if (a.size > 0) {
            meta += " · " + String.format(Locale.getDefault(),
                    "%.1f MB", a.size / (1024.0 * 1024));
        }
        if (!a.updated.isEmpty()) meta += " · " + a.updated;
        col.addView(Ui.text(this, meta, 13, Ui.DIM, false));

        String desc = AppsFeed.text(a, Locale.getDefault());
        if (!desc.isEmpty()) {
            TextView d = Ui.text(this, desc, 12, Ui.DIM, false);
            d.setMaxLines(3);
            d.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(d, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        // A failed state adds a warning line with its reason (empty when null); the action below
        // then acts as if there were no state.
        if (st != null && Installer.S_FAILED.equals(st[0])) {
            col.addView(Ui.text(this, getString(R.string.install_failed,
                    st[1] == null ? "" : st[1]), 12, Ui.WARN, false),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        card.addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Downloading, downloaded (open it), or not here yet (download it).
        View action;
        // Any state other than failed shows the downloading text with `st[1]` as its detail, in
        // place of a button.
        if (st != null && !Installer.S_FAILED.equals(st[0])) {
            TextView t = Ui.text(this,
                    getString(R.string.state_downloading, st[1]), 13, Ui.ACCENT, true);
            t.setGravity(Gravity.CENTER);
            t.setMinWidth(Ui.dp(this, 90));
            action = t;
        } else if (have != null) {
            action = Ui.button(this, getString(R.string.open_in_book), Ui.BTN,
                    Ui.TEXT, v -> handOver(a));
        } else {
            action = Ui.button(this, getString(R.string.download), Ui.ACCENT,
                    Color.BLACK, v -> downloadOne(a));
        }
        card.addView(action, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        return card;
    }

    private View card(AppsFeed.App a, boolean showLevel) {
        if (!a.isApp()) {
            // A book or a pack gets a file card.
            Downloads.Entry have = Books.current(Downloads.list(this, Hub.PLACE), a);
            return fileCard(a, showLevel, have);
        }
        String installed = AppsFeed.installedVersion(this, a.pkg);
        // Worked out once and reused for the status line, its colour and bold, and the button.
        boolean needs = AppsFeed.needsUpdate(a, installed);
        // Keyed by `a.pkg`, as `installOne`, `updateAll` and `autoUpdate` clear it.
        String[] st = states.get(a.pkg);   // {"downloading", percent} or {"failed", reason}

        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 10),
                Ui.dp(this, 10));
        Ui.pressable(card, Ui.CARD, 14, this);
        boolean hidden = Store.ignored(this).contains(a.pkg);
        card.setOnLongClickListener(v -> {
            Dialogs.menu(this, AppsFeed.title(a, Locale.getDefault()),
                    new String[]{getString(hidden ? R.string.m_unhide : R.string.m_hide),
                            getString(R.string.m_reinstall)},
                    which -> {
                        // Entry 0 hides or unhides. Entry 1 reinstalls through `installOne`, even
                        // when the installed version is current.
                        if (which == 0) {
                            Store.setIgnored(this, a.pkg, !hidden);
                            render();
                        } else {
                            installOne(a);
                        }
                    });
            return true;
        });
        card.setOnClickListener(v -> showInfo(a));

        ImageView pic = new ImageView(this);
        Bitmap have = Icons.saved(this, a);
        pic.setImageBitmap(have != null ? have : Icons.tile(AppsFeed.core(a.name)));
        pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Registered under `a.pkg`; the file card uses `key()`.
        pictures.put(a.pkg, pic);
        card.addView(pic, Ui.lpMargin(this, Ui.dp(this, 44), Ui.dp(this, 44),
                0, 0, 0, 12, 0));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(this, AppsFeed.title(a, Locale.getDefault()),
                16, Ui.TEXT, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        if (showLevel) {
            TextView tag = Ui.text(this, levelName(a.level), 10, Color.BLACK, true);
            tag.setPadding(Ui.dp(this, 6), Ui.dp(this, 1),
                    Ui.dp(this, 6), Ui.dp(this, 1));
            tag.setBackground(Ui.round(Ui.levelColor(a.level), 8, this));
            nameRow.addView(tag, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        }
        col.addView(nameRow);

        // Not installed shows the listed version. An update shows installed then listed version in
        // the `GOOD` colour and bold. Otherwise the installed version is shown in dim text.
        String line;
        int lineColor = Ui.DIM;
        if (installed == null) {
            line = getString(R.string.state_not_installed, a.version);
        } else if (needs) {
            line = getString(R.string.state_update, installed, a.version);
            lineColor = Ui.GOOD;
        } else {
            line = getString(R.string.state_current, installed);
        }
        col.addView(Ui.text(this, line, 13, lineColor, needs));
        String desc = AppsFeed.text(a, Locale.getDefault());
        if (!desc.isEmpty()) {
            TextView d = Ui.text(this, desc, 12, Ui.DIM, false);
            d.setMaxLines(3);
            d.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(d, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        if (st != null && Installer.S_FAILED.equals(st[0])) {
            col.addView(Ui.text(this, getString(R.string.install_failed,
                    st[1] == null ? "" : st[1]), 12, Ui.WARN, false),
                    Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        card.addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        View action;
        // Downloading shows its detail; the ask state shows "confirm"; every other state shows
        // "installing".
        if (st != null && !Installer.S_FAILED.equals(st[0])) {
            String text = Installer.S_DOWNLOADING.equals(st[0])
                    ? getString(R.string.state_downloading, st[1])
                    : getString(Installer.S_ASK.equals(st[0]) ? R.string.state_confirm
                            : R.string.state_installing);
            TextView t = Ui.text(this, text, 13, Ui.ACCENT, true);
            t.setGravity(Gravity.CENTER);
            t.setMinWidth(Ui.dp(this, 90));
            action = t;
        } else if (installed != null && !needs) {
            Intent launch = Installer.launchIntent(this, a.pkg);
            action = Ui.button(this, getString(R.string.open), Ui.BTN, Ui.TEXT,
                    v -> { if (launch != null) startActivity(launch); });
            action.setEnabled(launch != null);
        } else {
            action = Ui.button(this, getString(installed == null
                            ? R.string.install : R.string.update),
                    needs ? Ui.GOOD : Ui.ACCENT, Color.BLACK,
                    v -> installOne(a));
        }
        card.addView(action, Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        return card;
    }

    // ---------------------------------------------------------------------
    // Details and install actions
    // ---------------------------------------------------------------------

    /** Details of an item: picture, description, version and facts, and a
     *  demo link if there is one. */
    private void showInfo(AppsFeed.App a) {
        Locale loc = Locale.getDefault();
        String installed = AppsFeed.installedVersion(this, a.pkg);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dpFixed(this, 20), Ui.dpFixed(this, 12),
                Ui.dpFixed(this, 20), Ui.dpFixed(this, 4));

        // Header: the picture and the name.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView pic = new ImageView(this);
        Bitmap have = Icons.saved(this, a);
        pic.setImageBitmap(have != null ? have : Icons.tile(AppsFeed.core(a.name)));
        pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        head.addView(pic, Ui.lpMargin(this, Ui.dp(this, 56), Ui.dp(this, 56),
                0, 0, 0, 14, 0));
        TextView title = Ui.text(this, AppsFeed.title(a, loc), 19, Ui.ACCENT, true);
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The long description, else the short one.
        String body = AppsFeed.longDescription(a, loc);
        // Uses the long description, else the short one, else the `info_none` text in the dim
        // colour.
        if (body.isEmpty()) body = AppsFeed.text(a, loc);
        TextView desc = Ui.text(this, body.isEmpty()
                        ? getString(R.string.info_none) : body,
                15, body.isEmpty() ? Ui.DIM : Ui.TEXT, false);
        desc.setLineSpacing(0, 1.15f);
        desc.setTextIsSelectable(true);
        box.addView(desc, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 14, 0, 14));

        // Facts: version (apps) or kind (files), update date, size and level.
        StringBuilder info = new StringBuilder();
        // Apps get the listed version and the installed state; files get their kind instead.
        if (a.isApp()) {
            info.append(getString(R.string.info_version, a.version));
            info.append('\n').append(installed == null
                    ? getString(R.string.info_not_installed)
                    : getString(R.string.info_installed, installed));
        } else {
            info.append(getString(R.string.info_kind, kindName(a)));
        }
        if (!a.updated.isEmpty()) {
            info.append(info.length() == 0 ? "" : "\n")
                    .append(getString(R.string.info_updated, a.updated));
        }
        // The size uses the same bytes-to-MB sum as the file card and is left out when 0 or less.
        if (a.size > 0) {
            info.append('\n').append(getString(R.string.info_size,
                    String.format(loc, "%.1f MB", a.size / (1024.0 * 1024))));
        }
        info.append('\n').append(getString(R.string.info_level, levelName(a.level)));
        box.addView(Ui.text(this, info, 13, Ui.DIM, false),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // A demo link, if any, gets its own button.
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv)
                .setPositiveButton(R.string.close, null);
        String demo = a.demo;
        // A demo link adds a neutral button. If no activity can open the URI, or starting it fails
        // in any other way, a toast shows instead.
        if (!demo.isEmpty()) {
            dlg.setNeutralButton(R.string.info_demo, (d, w) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(demo)));
                } catch (Exception e) {
                    Toast.makeText(this, R.string.info_demo_none,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        dlg.show();
    }

    /**
     * Without install permission this only opens the allow dialog and starts nothing.
     */
    private void installOne(AppsFeed.App a) {
        if (!Installer.allowed(this)) { Dialogs.askAllowInstall(this); return; }
        // Clears any old failure line before the new attempt.
        states.remove(a.pkg);
        Installer.start(this, a, "", Hub.PLACE);
    }

    /** Downloads a book or pack; nothing is installed. */
    private void downloadOne(AppsFeed.App a) {
        states.remove(a.key());
        Books.start(this, a, "", Hub.PLACE);
    }

    /** Hands a downloaded book to the book app, and any other file to a
     *  chooser. Downloads it first if it is not here. */
    private void handOver(AppsFeed.App a) {
        File file = Books.fileOf(this, a, Hub.PLACE);
        // A missing file is downloaded first. When the download reports ready, `onState` calls
        // `handOver` again for the file item.
        if (!file.isFile()) {
            downloadOne(a);
            return;
        }
        try {
            // Books go to a reading app from `Books.yourBookInstalled`; other files go to the
            // system chooser.
            if (a.isBook()) {
                String handedTo = Books.yourBookInstalled(this);
                // A null result means no reading app is installed, so the user is offered one
                // instead of an intent being started.
                if (handedTo == null) {
                    // No app to read it with: offer to install one.
                    askInstallYourBook(a);
                } else {
                    Intent view = Books.viewIntent(Books.uriFor(this, file),
                            a, handedTo);
                    startActivity(view);
                    Toast.makeText(this, R.string.book_handed,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                startActivity(Intent.createChooser(
                        Books.sendIntent(Books.uriFor(this, file)),
                        getString(R.string.other_chooser)));
            }
        } catch (RuntimeException e) {
            // No app could take the file.
            Toast.makeText(this, a.isBook() ? R.string.book_no_open
                    : R.string.other_no_app, Toast.LENGTH_LONG).show();
        }
    }

    /** Says there is no app to read the file with, and offers to install the
     *  book app from this list when it is in it. */
    private void askInstallYourBook(AppsFeed.App book) {
        // Picks the first package in `Books.yourBookPackages` order that appears in the loaded
        // list as an app.
        AppsFeed.App yb = null;
        for (String pkg : Books.yourBookPackages()) {
            for (AppsFeed.App a : apps) {
                if (a.isApp() && a.pkg.equals(pkg)) { yb = a; break; }
            }
            if (yb != null) break;
        }
        // Copied to an effectively final variable so the button lambda can use it.
        AppsFeed.App target = yb;
        String kind = kindName(book).toLowerCase(Locale.getDefault());
        AlertDialog.Builder dlg = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.yb_missing_title)
                .setMessage(getString(target != null
                                ? R.string.yb_missing_text : R.string.yb_missing_text_nolist,
                        kind))
                .setNegativeButton(R.string.close, null);
        // The install button appears only when a reading app was found in the list; otherwise only
        // "close" is offered.
        if (target != null) {
            dlg.setPositiveButton(R.string.yb_install,
                    (d, w) -> installOne(target));
        }
        dlg.show();
    }

    /**
     * Starts an install for every app whose package is not in the ignored set and that needs an
     * update, clearing its old state first. Nothing starts without permission.
     */
    private void updateAll() {
        if (!Installer.allowed(this)) { Dialogs.askAllowInstall(this); return; }
        Set<String> ignored = Store.ignored(this);
        for (AppsFeed.App a : apps) {
            if (ignored.contains(a.pkg)) continue;
            if (AppsFeed.needsUpdate(a, AppsFeed.installedVersion(this, a.pkg))) {
                states.remove(a.pkg);
                Installer.start(this, a, "", Hub.PLACE);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Codes
    // ---------------------------------------------------------------------

    /** Asks for a code and redeems it. */
    private void askCode() {
        FixedCursorEditText field = Dialogs.field(this,
                getString(R.string.code_hint), "", false);
        // Plain text with no suggestions, so the keyboard does not offer corrections for the code.
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dpFixed(this, 20), Ui.dpFixed(this, 8),
                Ui.dpFixed(this, 20), 0);
        TextView note = Ui.text(this, getString(R.string.code_note), 13, Ui.DIM, false);
        box.addView(note, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 8));
        box.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.code_title)
                .setView(box)
                .setPositiveButton(R.string.code_ok, (d, w) ->
                        redeem(field.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Redeeming runs on the background executor; the result is shown on the main thread unless the
     * screen was destroyed.
     */
    private void redeem(String typed) {
        Toast.makeText(this, R.string.code_checking, Toast.LENGTH_SHORT).show();
        Lib.BG.execute(() -> {
            Hub.Redeem r = Hub.redeem(this, typed);
            Lib.MAIN.post(() -> {
                if (isDestroyed()) return;
                if (r.ok) {
                    Toast.makeText(this, R.string.code_good, Toast.LENGTH_LONG).show();
                    // A forced reload follows success, so newly opened lists show at once.
                    load(true);
                } else {
                    // Expired, network and used errors get their own texts; any other error,
                    // including an unknown one, shows `code_bad`.
                    int msg = Hub.ERR_EXPIRED.equals(r.error) ? R.string.code_expired
                            : Hub.ERR_NET.equals(r.error) ? R.string.code_net
                            : Hub.ERR_USED.equals(r.error) ? R.string.code_used
                            : R.string.code_bad;
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // ---------------------------------------------------------------------
    // The rest
    // ---------------------------------------------------------------------

    private void menu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (!Hub.owner() && !Cfg.codes().isEmpty()) {
            if (Hub.unlocked(this, now)) {
                labels.add(getString(R.string.lock_again));
                // Locking is followed by a normal reload, so items from the closed levels go away.
                actions.add(() -> { Hub.lock(this); load(false); });
            } else {
                labels.add(getString(R.string.code_enter));
                actions.add(this::askCode);
            }
        }
        // The people list, when one is configured.
        if (!Hub.peopleUrl().isEmpty()) {
            labels.add(getString(R.string.m_people));
            actions.add(this::showPeople);
        }
        labels.add(getString(R.string.m_qr));
        actions.add(this::showQr);

        labels.add(getString(Store.autoUpdate(this)
                ? R.string.m_auto_on : R.string.m_auto_off));
        actions.add(() -> {
            Store.setAutoUpdate(this, !Store.autoUpdate(this));
            // Clearing the set means switching automatic updates back on tries again even for
            // versions already started once.
            autoStarted.clear();
            autoUpdate();   // switching it on takes effect now, switching it off does not
        });
        labels.add(getString(R.string.m_remind, remindName(Store.remindDays(this))));
        actions.add(this::pickReminder);
        // Our own version, and a check for an update of this hub.
        labels.add(getString(R.string.m_self, ownVersion()));
        actions.add(this::updateHubItself);
        labels.add(getString(R.string.m_screen, screenName()));
        actions.add(this::pickScreen);
        // left[0] is the number of leftover files for the label.
        long[] left = Downloads.leftOver(this, Hub.PLACE);
        labels.add(left[0] > 0
                ? getString(R.string.m_files_left, left[0])
                : getString(R.string.m_files));
        actions.add(this::deleteFiles);
        labels.add(getString(R.string.terms));
        actions.add(() -> License.show(this));

        // Update check, only when an update feed is configured.
        if (!UpdateCheck.feedBase().isEmpty()) {
            labels.add(UpdateCheck.label(this) + " · " + UpdateCheck.versionLine(this));
            actions.add(() -> UpdateCheck.status(this));
        }
        labels.add(getString(R.string.about));
        actions.add(this::about);
        Dialogs.menu(this, getString(R.string.hub_title),
                labels.toArray(new String[0]),
                which -> actions.get(which).run());
    }

    /** Loads the people list in the background and shows it. */
    private void showPeople() {
        // The people list loads on the background executor and is shown only if the screen still
        // exists.
        Toast.makeText(this, R.string.people_loading, Toast.LENGTH_SHORT).show();
        Lib.BG.execute(() -> {
            Hub.People p = Hub.loadPeople();
            Lib.MAIN.post(() -> {
                if (!isDestroyed()) showPeopleDialog(p);
            });
        });
    }

    private void showPeopleDialog(Hub.People p) {
        long now = System.currentTimeMillis();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dpFixed(this, 20), Ui.dpFixed(this, 8),
                Ui.dpFixed(this, 20), Ui.dpFixed(this, 8));
        if (!p.error.isEmpty()) {
            // Network and bad-data errors get their own texts; any other error shows
            // `people_none`.
            int msg = Hub.ERR_NET.equals(p.error) ? R.string.people_net
                    : Hub.ERR_BAD.equals(p.error) ? R.string.people_bad
                    : R.string.people_none;
            col.addView(Ui.text(this, getString(msg), 14, Ui.DIM, false));
        } else if (p.people.isEmpty()) {
            col.addView(Ui.text(this, getString(R.string.people_empty), 14, Ui.DIM, false));
        } else {
            java.text.DateFormat df = android.text.format.DateFormat
                    .getMediumDateFormat(this);
            for (Hub.Person r : p.people) {
                // Revoked and ended are shown in the warning colour, with the end date or "-" for
                // ended. Off uses the accent colour. Every other status counts as active, with its
                // end date when one is set.
                String st = Hub.statusOf(r, now);
                String line;
                int color;
                if (Hub.ST_REVOKED.equals(st)) {
                    line = getString(R.string.st_revoked);
                    color = Ui.WARN;
                } else if (Hub.ST_ENDED.equals(st)) {
                    line = getString(R.string.st_ended,
                            r.until > 0 ? df.format(new java.util.Date(r.until)) : "-");
                    color = Ui.WARN;
                } else if (Hub.ST_OFF.equals(st)) {
                    line = getString(R.string.st_off);
                    color = Ui.ACCENT;
                } else {
                    line = r.until > 0
                            ? getString(R.string.st_active_until,
                                    df.format(new java.util.Date(r.until)))
                            : getString(R.string.st_active);
                    color = Ui.GOOD;
                }
                // The levels this person may open.
                String lists = "";
                // The person's levels are joined with " + ". An empty list shows the public level
                // name.
                for (String lv : r.lists) {
                    lists += (lists.isEmpty() ? "" : " + ") + levelName(lv);
                }
                String name = r.name.isEmpty() ? "-" : r.name;
                col.addView(Ui.text(this, name, 16, Ui.TEXT, true),
                        Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
                col.addView(Ui.text(this, line, 14, color, true));
                col.addView(Ui.text(this, lists.isEmpty()
                                ? getString(R.string.lvl_public)
                                : getString(R.string.people_opens, lists),
                        13, Ui.DIM, false));
            }
            if (p.updated > 0) {
                // The date and the time form one format argument, e.g. "12 Mar 2024 14:05".
                String when = df.format(new java.util.Date(p.updated)) + " "
                        + android.text.format.DateFormat.getTimeFormat(this)
                                .format(new java.util.Date(p.updated));
                col.addView(Ui.text(this, getString(R.string.people_updated, when),
                                12, Ui.DIM, false),
                        Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 14, 0, 0));
            }
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(getString(R.string.people_title, p.people.size()))
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Shows the hub's share address as a QR code. */
    private void showQr() {
        String addr = Hub.shareAddress();
        // No share address, or one whose encoding throws `IllegalArgumentException`, gives the
        // same "no QR" toast.
        if (addr.isEmpty()) {
            Toast.makeText(this, R.string.qr_none, Toast.LENGTH_LONG).show();
            return;
        }
        QrCode qr;
        try {
            qr = QrCode.encode(addr);
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, R.string.qr_none, Toast.LENGTH_LONG).show();
            return;
        }
        Bitmap bmp = qr.toBitmap(12);
        // The side of the square is the shorter screen side less 80dp. For a 1080×2400 px screen
        // where 80dp is 220 px, that gives 860 px.
        int side = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) - Ui.dpFixed(this, 80);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dpFixed(this, 20), Ui.dpFixed(this, 12),
                Ui.dpFixed(this, 20), Ui.dpFixed(this, 8));
        ImageView img = new ImageView(this);
        img.setImageBitmap(bmp);
        img.setBackgroundColor(Color.WHITE);   // QR needs quiet light around it
        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        col.addView(img, new LinearLayout.LayoutParams(side, side));
        TextView hint = Ui.text(this, getString(R.string.qr_hint), 14, Ui.TEXT, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dpFixed(this, 12), 0, 0);
        col.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView sv = new ScrollView(this);
        sv.addView(col);
        AlertDialog d = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.qr_title)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .create();
        // The dialog's window is read only after `show`. Full brightness is set on that window, so
        // it applies only while the dialog is open.
        d.show();
        // Full brightness so the code scans easily.
        if (d.getWindow() != null) {
            android.view.WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.screenBrightness = 1f;
            d.getWindow().setAttributes(lp);
        }
    }

    /**
     * Only 7, 14 and 30 days have names; any other value, including 0, is shown as off.
     */
    private String remindName(int days) {
        if (days == 7) return getString(R.string.rem_week);
        if (days == 14) return getString(R.string.rem_2weeks);
        if (days == 30) return getString(R.string.rem_month);
        return getString(R.string.rem_off);
    }

    private void pickReminder() {
        String[] names = new String[Reminder.CHOICES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = remindName(Reminder.CHOICES[i]);
        Dialogs.menu(this, getString(R.string.rem_title), names, which -> {
            // `which` indexes `Reminder.CHOICES`, the same array that built `names`.
            int days = Reminder.CHOICES[which];
            Store.setRemindDays(this, days);
            // Rescheduled right after saving, so the new interval takes effect now.
            Reminder.schedule(this);
            // Ask for permission when reminders are turned on.
            if (days > 0) {
                Reminder.askPermission(this);
                Toast.makeText(this, R.string.rem_on, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** This hub's own installed version, or empty. */
    private String ownVersion() {
        // The hub reads its own installed version the same way as any listed app; a null result
        // becomes an empty string.
        String v = AppsFeed.installedVersion(this, getPackageName());
        return v == null ? "" : v;
    }

    /** Reloads the lists and installs a newer version of this hub if one is
     *  listed, or says why not. */
    private void updateHubItself() {
        if (!Installer.allowed(this)) { Dialogs.askAllowInstall(this); return; }
        Toast.makeText(this, R.string.self_checking, Toast.LENGTH_SHORT).show();
        Lib.BG.execute(() -> {
            // Forced, so the lists are read again. The result updates the screen fields as `load`
            // does and then decides on the hub's own entry.
            Hub.Loaded l = Hub.load(this, true);   // force: ignore the cache
            AppsFeed.App self = null;
            // The loop keeps the last item whose package equals this app's package.
            for (AppsFeed.App a : l.apps)
                if (a.pkg.equals(getPackageName())) self = a;
            final AppsFeed.App me = self;
            Lib.MAIN.post(() -> {
                if (isDestroyed()) return;
                apps = l.apps; someFailed = l.someFailed;
                anyList = l.anyList; everLoaded = true;
                loadedAt = l.at;
                render();
                if (me == null) {
                    // Not listed: with a feed configured, let the update check
                    // report; otherwise say so.
                    if (!UpdateCheck.feedBase().isEmpty()) {
                        UpdateCheck.status(this);
                    } else {
                        Toast.makeText(this, l.anyList ? R.string.self_not_listed
                                : R.string.self_no_list, Toast.LENGTH_LONG).show();
                    }
                } else if (AppsFeed.needsUpdate(me, ownVersion())) {
                    Reminder.askPermission(this);
                    // Remember when the self-update started.
                    getSharedPreferences("updatecheck", MODE_PRIVATE)
                            .edit().putLong("reopen", System.currentTimeMillis())
                            .commit();
                    Toast.makeText(this,
                            getString(R.string.self_found, me.version),
                            Toast.LENGTH_LONG).show();
                    // Clears any old state for this package so its card shows the new progress.
                    states.remove(me.pkg);
                    Installer.start(this, me, "", Hub.PLACE);
                } else {
                    Toast.makeText(this,
                            getString(R.string.self_current, ownVersion()),
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private String screenName() {
        String s = Store.screen(this);
        return getString(s.equals("tablet") ? R.string.screen_tablet
                : s.equals("phone") ? R.string.screen_phone : R.string.screen_auto);
    }

    private void pickScreen() {
        // `vals` and `names` share their index order, so `which` maps a picked name to the value
        // stored.
        final String[] vals = {"auto", "phone", "tablet"};
        String[] names = {getString(R.string.screen_auto),
                getString(R.string.screen_phone), getString(R.string.screen_tablet)};
        Dialogs.menu(this, getString(R.string.screen_title), names, which -> {
            Store.setScreen(this, vals[which]);
            // Rebuilds at once, so the new layout shows without waiting for a configuration
            // change.
            build();   // rebuild now, do not wait for the next rotation
        });
    }

    /** Deletes leftover downloaded files after asking. */
    private void deleteFiles() {
        long[] left = Downloads.leftOver(this, Hub.PLACE);
        // With no leftover files it only toasts; no confirmation dialog opens.
        if (left[0] == 0) {
            Toast.makeText(this, R.string.files_none, Toast.LENGTH_LONG).show();
            return;
        }
        Dialogs.confirm(this, getString(R.string.m_files),
                getResources().getQuantityString(R.plurals.files_ask,
                        (int) left[0], (int) left[0]),
                R.string.files_delete, () -> {
                    // `done[0]` is the number of deleted files and `done[1]` their size in bytes,
                    // which `Formatter.formatShortFileSize` turns into short text.
                    long[] done = Downloads.deleteInstallFiles(this, Hub.PLACE);
                    Toast.makeText(this, getResources().getQuantityString(
                                    R.plurals.files_deleted, (int) done[0],
                                    (int) done[0],
                                    Formatter.formatShortFileSize(this, done[1])),
                            Toast.LENGTH_LONG).show();
                });
    }

    private void about() {
        String v = "";
        try {
            // Any failure, or a null version name, leaves the version empty instead of stopping
            // the about screen.
            v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v == null) v = "";
        } catch (Exception ignored) {}
        About.show(this, "\uD83E\uDDED", getString(R.string.app_name), v,
                getString(R.string.tagline));
    }
}
