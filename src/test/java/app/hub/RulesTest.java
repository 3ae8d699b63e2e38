/*
 * Tests the rules below the screens directly, using the Robolectric application context and the
 * same local test server. Each test gives a helper hand-built input and checks the exact result.
 * AppsFeed is checked for feed parsing and version order, Hub for sources, merging, codes,
 * rechecks and people, Downloads for the capped log and file cleanup, and Books and Installer for
 * file checks. The recheck test stops and restarts the server between steps and redeems a code
 * through it, so its steps must run in order.
 */
package app.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the screens: feeds, levels, codes, people, the download log and the checks. */
public class RulesTest extends HubCase {
    /**
     * The application context passed to helpers that take a Context instead of the activity.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void feedKeepsOnlyUsableEntries() {
        // parse gives null both for text that is not JSON and for an object without an apps array.
        assertNull(AppsFeed.parse("not json", ""));
        assertNull(AppsFeed.parse("{\"title\":\"x\"}", ""));
        // Of six entries only the first app and the book are kept: the bare number, the entry
        // without a package, the game-kind entry and the other-kind entry without an id are all
        // dropped.
        AppsFeed.Feed f = AppsFeed.parse("{\"apps\":[1,"
                + "{\"name\":\"A\",\"package\":\"p.a\",\"download\":\"https://h/a.apk\",\"demo\":\"http://d\"},"
                + "{\"name\":\"NoPkg\",\"download\":\"https://h/b.apk\"},"
                + "{\"kind\":\"game\",\"name\":\"G\",\"package\":\"p.g\",\"download\":\"https://h/g\"},"
                + "{\"kind\":\" YBook \",\"name\":\"B\",\"id\":\"b\",\"package\":\"p.b\",\"sha256\":\"AB\","
                + "\"mirrors\":{\"x\":\"\",\"y\":\"https://m/b\"}},"
                + "{\"kind\":\"other\",\"name\":\"NoId\",\"download\":\"https://h/o\"}]}", "https://h/lists/apps.json");
        assertEquals(2, f.apps.size());
        AppsFeed.App app = f.apps.get(0), book = f.apps.get(1);
        // The http demo link is blanked to an empty string.
        assertEquals("", app.demo);
        // Kind is trimmed and lowercased, so " YBook " becomes ybook; the book's package is
        // cleared and its hash lowercased.
        assertEquals("ybook", book.kind);
        assertEquals("", book.pkg);
        assertEquals("ab", book.sha256);
        // A book's key is kind:id, and its icon URL is resolved against the feed URL as
        // icons/<id>.png next to the list file.
        assertEquals("ybook:b", book.key());
        assertEquals("https://h/lists/icons/b.png", book.iconUrl());
        // Preferring mirror x, whose address is empty, leaves only mirror y because the book has
        // no main download.
        assertEquals(Arrays.asList("https://m/b"), AppsFeed.candidates(book, "x"));
    }

    @Test
    public void versionsAndCandidatesFollowTheirOrder() {
        // Parts compare as numbers, so 1.10 ranks above 1.9.
        assertTrue(AppsFeed.compareVersions("1.10", "1.9") > 0);
        // Missing parts count as zero, and null equals 0.
        assertEquals(0, AppsFeed.compareVersions("1.0", "1"));
        assertEquals(0, AppsFeed.compareVersions(null, "0"));
        // Text parts are compared too, so 2-b ranks above 2-A.
        assertTrue(AppsFeed.compareVersions("2-b", "2-A") > 0);
        // 9999999999 is beyond int range yet still ranks above 1.
        assertTrue(AppsFeed.compareVersions("9999999999", "1") > 0);
        AppsFeed.App a = new AppsFeed.App();
        a.download = "u0";
        a.mirrors.put("a", "u1");
        a.mirrors.put("b", "u2");
        a.mirrors.put("c", "u0");
        // Worked order: preferred mirror b (u2) first, then the main download u0, then mirror a
        // (u1); mirror c repeats u0 and is dropped.
        assertEquals(Arrays.asList("u2", "u0", "u1"), AppsFeed.candidates(a, "b"));
        // needsUpdate is false when the installed version passed is null.
        assertFalse(AppsFeed.needsUpdate(a, null));
    }

    @Test
    public void sourcesSkipBadLinesAndSortByLevel() {
        // The bogus level, the ftp URL and the line without a bar are dropped; "PUBLIC " is
        // trimmed and lowercased, and its URL keeps everything after the first bar.
        List<Hub.Source> s = Hub.parseSources("family|https://x/f.json;;bogus|https://y;;semi|ftp://x"
                + ";;public|https://x/p.json;;PUBLIC |https://x/a|b;;no bar");
        // The public entries move ahead of family and keep their input order, and serialize joins
        // them with ;; again.
        assertEquals("public|https://x/p.json;;public|https://x/a|b;;family|https://x/f.json", Hub.serialize(s));
    }

    /**
     * Builds a minimal app whose name is its package.
     */
    private static AppsFeed.App app(String pkg, String version, String demo) {
        AppsFeed.App a = new AppsFeed.App();
        a.name = pkg;
        a.pkg = pkg;
        a.version = version;
        a.demo = demo;
        return a;
    }

    @Test
    public void mergeKeepsTheNewestUnderTheWidestLevel() {
        AppsFeed.Feed pub = new AppsFeed.Feed(), semi = new AppsFeed.Feed();
        pub.apps.add(app("b.app", "1.0", "https://demo"));
        semi.apps.add(app("b.app", "1.2", ""));
        semi.apps.add(app("a.app", "1.0", ""));
        // The null feed for mine is skipped. For b.app the semi version 1.2 wins, its level
        // becomes public, the widest level listing it, and the public demo fills its empty one.
        // The output puts a.app first.
        List<AppsFeed.App> out = Hub.merge(Arrays.asList("semi", "public", "mine"), Arrays.asList(semi, pub, null));
        assertEquals(2, out.size());
        assertEquals("a.app", out.get(0).pkg);
        AppsFeed.App b = out.get(1);
        assertEquals("1.2", b.version);
        assertEquals("public", b.level);
        assertEquals("https://demo", b.demo);
    }

    @Test
    public void codesAreCleanedAndRepliesRead() {
        // Spaces are removed and letters lowercased; a code without a dash, or with an underscore,
        // cleans to an empty string.
        assertEquals("ab-12cd", Hub.cleanCode(" AB-12 cd "));
        assertEquals("", Hub.cleanCode("abc"));
        assertEquals("", Hub.cleanCode("ab_cd"));
        long now = 1_000_000_000L;
        String lists = "\"lists\":[{\"level\":\"semi\",\"url\":\"https://x/s.json\"},{\"level\":\"x\",\"url\":\"https://y\"}]";
        // Without until the code never ends, giving Long.MAX_VALUE; the list with unknown level x
        // is dropped.
        Hub.Redeem r = Hub.parseCode("{" + lists + ",\"label\":\"A\"}", now);
        assertTrue(r.ok);
        assertEquals(Long.MAX_VALUE, r.until);
        assertEquals("semi|https://x/s.json", r.lists);
        // until is given in seconds: 2,000,000 s becomes 2,000,000,000 ms.
        assertEquals(2_000_000_000L, Hub.parseCode("{" + lists + ",\"until\":2000000}", now).until);
        // 1,000,000 s equals now in milliseconds, which already counts as expired.
        assertEquals("expired", Hub.parseCode("{" + lists + ",\"until\":1000000}", now).error);
        // An empty lists array and unparsable JSON both give bad.
        assertEquals("bad", Hub.parseCode("{\"lists\":[]}", now).error);
        assertEquals("bad", Hub.parseCode("[", now).error);
    }

    private void unlock(String code) {
        // Stores the code as unlocked with one semi list and no end, so each recheck starts from a
        // known state.
        Store.setUnlock(c, code, "semi|" + base + "/semi/apps.json", Long.MAX_VALUE, "", 0);
    }

    @Test
    public void recheckDropsGoneUsedAndExpiredCodesOnly() throws Exception {
        long now = System.currentTimeMillis();
        unlock("semi-2026");
        // recheck returns true only when it drops the code; the server accepts this one and
        // supplies its label.
        assertFalse(Hub.recheck(c, now, true));
        assertEquals("Anna", Store.unlockLabel(c));
        // Checked just now: no second question unless forced.
        server.stop();
        // An unforced recheck one second after the last check does not ask the server.
        assertFalse(Hub.recheck(c, now + 1000, false));
        assertFalse("a network failure keeps the code", Hub.recheck(c, now, true));
        assertEquals("semi-2026", Store.unlockCode(c));
        // The server is restarted before trying the codes it rejects.
        startServer();
        unlock("gone-code");
        // A code the server no longer knows is dropped and its until reset to 0.
        assertTrue(Hub.recheck(c, now, true));
        assertEquals(0, Store.unlockUntil(c));
        // Redeeming family-2026 for another device makes this device's recheck drop it.
        Net.post(base + "/hubcode/redeem", "{\"code\":\"family-2026\",\"device\":\"other\"}", 5000, 4096);
        unlock("family-2026");
        assertTrue(Hub.recheck(c, now, true));
        unlock("old-2020");
        // An expired code is dropped too, which clears the unlocked lists.
        assertTrue(Hub.recheck(c, now, true));
        assertEquals("", Store.unlockLists(c));
    }

    @Test
    public void peopleStatesAndLevels() {
        // updated is given in seconds and becomes milliseconds, 10 to 10,000; the name is trimmed,
        // and the unknown level mine is removed from the lists.
        Hub.People p = Hub.parsePeople("{\"updated\":10,\"people\":[{\"name\":\" A \",\"state\":\"active\","
                + "\"live\":true,\"until\":5,\"lists\":[\"semi\",\"mine\",\"family\"]}]}");
        assertEquals(10_000, p.updated);
        Hub.Person a = p.people.get(0);
        assertEquals("A", a.name);
        assertEquals(Arrays.asList("semi", "family"), a.lists);
        // until 5 s is 5,000 ms: before it the person is active, at it they have ended.
        assertEquals(Hub.ST_ACTIVE, Hub.statusOf(a, 4_000));
        assertEquals(Hub.ST_ENDED, Hub.statusOf(a, 5_000));
        // A revoked state wins over the time; expired reads as ended at any time; no state with
        // live false reads as off.
        a.state = Hub.ST_REVOKED;
        assertEquals(Hub.ST_REVOKED, Hub.statusOf(a, 5_000));
        a.state = "expired";
        assertEquals(Hub.ST_ENDED, Hub.statusOf(a, 0));
        a.state = "";
        a.live = false;
        assertEquals(Hub.ST_OFF, Hub.statusOf(a, 0));
        // An object without a people list is bad.
        assertEquals("bad", Hub.parsePeople("{}").error);
        // Not the owner edition: no people list to load.
        assertEquals("none", Hub.loadPeople().error);
    }

    private File file(String name, byte[] data) throws IOException {
        // Writes the bytes at the path Downloads uses for this name, creating the folder first.
        File f = Downloads.fileOf(c, "hub", name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    private static Downloads.Entry entry(String file) {
        Downloads.Entry e = new Downloads.Entry();
        e.file = file;
        return e;
    }

    @Test
    public void downloadLogRecordsListsAndDeletes() throws Exception {
        assertEquals("app.hub.apk", Downloads.safe("app.hub.apk"));
        assertEquals("a_b_.apk", Downloads.safe("..a/b .apk"));
        // Writes 41 entries, then repeats f40: the log keeps 40 newest first, so f0 falls off and
        // the repeated f40 sits at the front marked GONE.
        for (int i = 0; i < 41; i++) Downloads.record(c, "hub", entry("f" + i + ".apk"));
        Downloads.record(c, "hub", entry("f40.apk"));
        List<Downloads.Entry> log = Downloads.list(c, "hub");
        assertEquals(40, log.size());
        assertEquals("f40.apk", log.get(0).file);
        assertEquals("f1.apk", log.get(39).file);
        assertEquals(Downloads.GONE, log.get(0).state);

        file("f40.apk", new byte[10]);
        file("f39.apk", new byte[5]);
        file("x.apk.part", new byte[3]);
        Downloads.mark(c, "hub", "f40.apk", Downloads.KEPT);
        Downloads.mark(c, "hub", "f39.apk", Downloads.KEPT);
        // leftOver counts only the two kept files, 10 + 5 = 15 bytes; deleteInstallFiles also
        // removes the 3-byte .part file, giving 18.
        assertArrayEquals(new long[]{2, 15}, Downloads.leftOver(c, "hub"));
        assertArrayEquals(new long[]{2, 18}, Downloads.deleteInstallFiles(c, "hub"));
        // After deletion the front entry reads DELETED and nothing is left over.
        assertEquals(Downloads.DELETED, Downloads.list(c, "hub").get(0).state);
        assertArrayEquals(new long[]{0, 0}, Downloads.leftOver(c, "hub"));
    }

    @Test
    public void booksAndAppsAreCheckedBeforeUse() throws Exception {
        byte[] zip = Files.readAllBytes(site.resolve("files/garden.ybook"));
        AppsFeed.App book = new AppsFeed.App();
        book.sha256 = "0feff280fec07f9b28b601de9c32e6ec6d389f7b26cf7751ba198e1984b1a88b";
        // verify returns the matching hash; text that is not a book fails with err_not_book, and a
        // wrong hash fails with err_sha.
        assertEquals(book.sha256, Books.verify(c, book, file("b.ybook", zip)));
        File text = file("t.ybook", "text".getBytes());
        expectFailure(text, () -> Books.verify(c, book, text), R.string.err_not_book);
        book.sha256 = "00";
        File other = file("b.ybook", zip);
        expectFailure(other, () -> Books.verify(c, book, other), R.string.err_sha);

        AppsFeed.App notes = app("org.sample.notes", "1.3", "");
        // check passes for the notes apk; a book file fails with err_not_apk, and an apk for
        // another package fails with err_wrong_app naming that package.
        Installer.check(c, notes, file("n.apk", Files.readAllBytes(site.resolve("files/notes.apk"))));
        File notApk = file("z.apk", zip);
        expectFailure(notApk, () -> Installer.check(c, notes, notApk), R.string.err_not_apk);
        File chess = file("c.apk", Files.readAllBytes(site.resolve("files/chess.apk")));
        expectFailure(chess, () -> Installer.check(c, notes, chess),
                c.getString(R.string.err_wrong_app, "org.sample.chess"));
    }

    /**
     * A check that may throw IOException, so the lambdas can call helpers that do.
     */
    interface Check {
        void run() throws IOException;
    }

    /**
     * Resolves the string resource to its text before comparing.
     */
    private void expectFailure(File f, Check check, int message) {
        expectFailure(f, check, c.getString(message));
    }

    /** The check fails with this message and the file is not kept. */
    private static void expectFailure(File f, Check check, String message) {
        try {
            check.run();
            // fail() throws an AssertionError, which the IOException catch does not take, so a
            // check that passes fails the test.
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
        assertFalse(f.exists());
    }
}
