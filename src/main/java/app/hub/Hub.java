package app.hub;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The Hub: lists of projects / apps.
//
// A source has a level ("public", "semi", "family", "mine") and a URL. Several
// sources are shown at once: one app can live in several of them, and the widest
// level wins. Levels past the public one are opened by a code.
final class Hub {
  // Status of a person in the people list
  // (people-*.json, "state": "active"/"revoked"/"ended").
  static final String ST_ACTIVE = "active", ST_REVOKED = "revoked", ST_ENDED = "ended", ST_OFF = "off";
  final static String
    PUBLIC = "public",
    SEMI = "semi",
    FAMILY = "family",
    MINE = "mine";
  // The open tier first; each level past it is one access level up.
  final static String[] LEVELS = { PUBLIC, SEMI, FAMILY, MINE };

  // Error values of Redeem and People.
  static final String ERR_BAD = "bad", ERR_EXPIRED = "expired", ERR_NET = "net",
      ERR_NONE = "none", ERR_USED = "used";
  static final String PLACE = "hub";
  // How long a cached list counts as fresh.
  static final long FRESH_MS = 600000L;

  private Hub() {}

  static boolean owner() { return BuildConfig.OWNER; }

  /**
   * Index in LEVELS, lower is wider: "public" is 0, "mine" is 3, anything else -1, which callers
   * treat as unknown.
   */
  static int rank(String level) {
    for (int i = 0; i < LEVELS.length; i++) if (LEVELS[i].equals(level)) return i;
    return -1;
  }

  // One list: who it is for, and where it lives.
  static final class Source {
    final String level, url;
    Source(String level, String url) { this.level = level; this.url = url; }
  }

  // The stored lists -> sources, the widest level first. The format: "level|url"
  // pairs, ";;" between them. An unknown level and a line that is no list at all
  // are passed by, never break the rest.
  static List<Source> parseSources(String line) {
    List<Source> out = new ArrayList<>();
    if (line == null) return out;
    for (String chunk : line.split(";;")) {
      // Limit 2, so a '|' inside the URL stays part of the URL.
      String[] kv = chunk.split("\\|", 2);
      if (kv.length != 2) continue;
      String level = kv[0].trim().toLowerCase(Locale.ROOT), url = kv[1].trim();
      // Only a known level with an http(s) URL without whitespace is kept.
      if (rank(level) >= 0 && url.matches("(?i)^https?://\\S+$"))
        out.add(new Source(level, url));
    }
    Collections.sort(out, (a, b) -> Integer.compare(rank(a.level), rank(b.level)));
    return out;
  }

  /**
   * The inverse of parseSources; an empty list gives "".
   */
  static String serialize(List<Source> sources) {
    StringBuilder sb = new StringBuilder();
    for (Source s : sources)
      sb.append(sb.length() == 0 ? "" : ";;").append(s.level).append('|').append(s.url);
    return sb.toString();
  }

  // The address to share: the configured download address if it is one, else
  // the folder the public list sits in.
  static String shareAddress() {
    String mine = Cfg.pubDownload();
    if (mine.matches("(?i)^https?://\\S+$")) return mine;
    for (Source s : parseSources(Cfg.hub())) {
      if (!PUBLIC.equals(s.level)) continue;
      int cut = s.url.lastIndexOf('/');
      if (cut > 8) return s.url.substring(0, cut + 1);
    }
    return "";
  }

  // Feed cache key: level and a hash of the URL, so that two lists can never
  // land on the same file.
  private static String key(Source s) {
    // The level is part of the key, so one URL under two levels gets two cache files.
    return Downloads.safe(s.level + "_" + Integer.toHexString(s.url.hashCode()));
  }

  // A code's period ran out: drop everything it had opened and tie it off,
  // so the cleanup does not repeat itself. True if it was just now.
  static boolean expire(Context c, long now) {
    long until = Store.unlockUntil(c);
    // 0 means no code is stored. A code stored with no end (Long.MAX_VALUE) never expires here.
    if (until == 0 || until > now) return false;
    for (Source s : parseSources(Store.unlockLists(c))) Store.dropFeed(c, key(s));
    Store.clearUnlock(c);
    return true;
  }

  static boolean unlocked(Context c, long now) {
    // The owner never counts as unlocked.
    if (!owner() && Store.unlockUntil(c) > now) return true;
    return false;
  }

  // Every source to read: the configured lists, and on top of them what an
  // open code has unlocked. The owner uses no codes.
  static List<Source> activeSources(Context c, long now) {
    List<Source> out = new ArrayList<>(parseSources(Cfg.hub()));
    if (unlocked(c, now)) {
      for (Source s : parseSources(Store.unlockLists(c)))
        if (!out.stream().anyMatch(k -> k.url.equals(s.url))) out.add(s);
      // Sorted again so the unlocked lists fall in by level.
      Collections.sort(out, (a, b) -> Integer.compare(rank(a.level), rank(b.level)));
    }
    return out;
  }

  // Several lists -> one set of projects: each project once, in its newest
  // version, under the widest level it appears at.
  static List<AppsFeed.App> merge(List<String> levels, List<AppsFeed.Feed> feeds) {
    // levels and feeds run in parallel: levels.get(i) is the level of feeds.get(i).
    Map<String, AppsFeed.App> best = new LinkedHashMap<>();
    for (int i = 0; i < feeds.size(); i++) {
      AppsFeed.Feed feed = feeds.get(i);
      if (feed == null) continue;
      for (AppsFeed.App a : feed.apps) {
        AppsFeed.App prev = best.get(a.key());
        if (prev == null) { a.level = levels.get(i); best.put(a.key(), a); continue; }
        // The wider level always wins, whichever copy has the newer version.
        String level = rank(levels.get(i)) < rank(prev.level) ? levels.get(i) : prev.level;
        int newer = AppsFeed.compareVersions(a.version, prev.version);
        // For non-apps an equal version is settled by the "updated" string. A full tie keeps the
        // copy seen first.
        if (newer == 0 && !a.isApp()) newer = a.updated.compareTo(prev.updated);
        if (newer > 0) {
          a.level = level;
          // The winner takes the loser's demo if it has none.
          if (a.demo.isEmpty()) a.demo = prev.demo;
          best.put(a.key(), a);
        } else {
          prev.level = level;
          if (prev.demo.isEmpty()) prev.demo = a.demo;
        }
      }
    }
    List<AppsFeed.App> out = new ArrayList<>(best.values());
    Collections.sort(out, (a, b) -> AppsFeed.core(a.name).compareToIgnoreCase(AppsFeed.core(b.name)));
    return out;
  }

  // What the fetch round brought.
  static final class Loaded {
    boolean anyList;   // at least one list was read, online or from the cache
    boolean someFailed;
    boolean revoked;   // a code was dropped during this round
    List<AppsFeed.App> apps = new ArrayList<>();
    long at;
  }

  // Every list that can be read, one source at a time. Online first, the
  // offline cache behind it; a source that did not answer is marked as failed.
  static Loaded load(Context c, boolean force) {
    long now = System.currentTimeMillis();
    Loaded out = new Loaded();
    // Expire runs before recheck so a timed-out code is cleaned locally without asking the server;
    // activeSources then no longer yields its lists.
    out.revoked = expire(c, now);
    if (recheck(c, now, force)) out.revoked = true;
    out.at = now;
    List<String> levels = new ArrayList<>();
    List<AppsFeed.Feed> feeds = new ArrayList<>();
    for (Source s : activeSources(c, now)) {
      String fileKey = key(s);
      String text = "";
      // A fresh cache is used as is; the real request goes out only once the
      // cache is older than FRESH_MS or a refresh is forced.
      if (!force && now - Store.feedAt(c, fileKey) < FRESH_MS)
        text = Store.feed(c, fileKey);
      if (text.isEmpty()) {
        try {
          // The third argument caps the reply at 2 MiB (2097152 bytes), as MAX_BYTES does for
          // icons.
          Net.Reply r = Net.get(s.url, 15000, 2097152);
          String got = new String(r.data, StandardCharsets.UTF_8);
          // Do not cache anything that does not open as a list.
          if (AppsFeed.parse(got, s.url) != null) { text = got;
            Store.setFeed(c, fileKey, text, now); }
          else out.someFailed = true;
        } catch (Exception e) { out.someFailed = true; }
        // The fallback takes the stored copy whatever its age.
        if (text.isEmpty()) text = Store.feed(c, fileKey);  // offline: an old copy is better than nothing
      }
      // A source with no usable text adds nothing; if every source ends here, anyList stays false.
      AppsFeed.Feed feed = text.isEmpty() ? null : AppsFeed.parse(text, s.url);
      if (feed == null) continue;
      out.anyList = true;
      levels.add(s.level); feeds.add(feed);
    }
    out.apps = merge(levels, feeds);
    return out;
  }

  // --- Codes ---------------------------------------------------------------

  static final class Redeem {
    boolean ok;
    String lists = "", label = "";
    long until;
    String error = "";   // "", "bad", "expired", "used", "net"
  }

  static Redeem parseCode(String body, long now) {
    Redeem out = new Redeem();
    try {
      JSONObject o = new JSONObject(body);
      JSONArray arr = o.optJSONArray("lists");
      List<Source> sources = new ArrayList<>();
      if (arr != null) for (int i = 0; i < arr.length(); i++) {
        JSONObject s = arr.optJSONObject(i);
        if (s != null)
          sources.addAll(parseSources(s.optString("level", "") + "|"
                                      + s.optString("url", "")));
      }
      if (sources.isEmpty()) { out.error = ERR_BAD; return out; }
      // "until" comes in seconds and is kept in milliseconds. 0 or absent means no end at all
      // (Long.MAX_VALUE).
      long until = o.optLong("until", 0) * 1000L;
      // Already over: the phone does not open it.
      if (until > 0 && until <= now) { out.error = ERR_EXPIRED; return out; }
      out.until = until > 0 ? until : Long.MAX_VALUE;
      out.lists = serialize(sources);
      out.label = o.optString("label", "");
      out.ok = true;
    } catch (JSONException e) { out.error = ERR_BAD; }
    return out;
  }

  // A code is lowercase letters, digits and dashes, spaces removed. A line that
  // is no code at all never goes out.
  static String cleanCode(String code) {
    String c = code == null ? "" : code.trim().toLowerCase(Locale.ROOT).replace(" ", "");
    // Example: " AB-12 cd " becomes "ab-12cd". Only spaces are removed; the result must be 4 to 40
    // characters, else "".
    return c.matches("[a-z0-9-]{4,40}") ? c : "";
  }

  // The relay behind the code list, derived from it rather than given its own
  // field: one address less to get out of sync.
  static String relayUrl() {
    String base = Cfg.codes();
    if (base.isEmpty()) return "";
    try {
      URL u = new URL(base);
      return u.getProtocol() + "://" + u.getAuthority() + "/hubcode/redeem";
    } catch (MalformedURLException e) { return ""; }
  }

  // One exchange with the server, shared by the first redemption and by the later
  // checks. The device id goes along with the code.
  private static String ask(Context c, String relay, String code) throws Exception {
    String body = new JSONObject().put("code", code)
        .put("device", Store.deviceId(c)).toString();
    Net.Reply r = Net.post(relay, body, 15000, 65536);
    return new String(r.data, StandardCharsets.UTF_8);
  }

  private static boolean gone(Exception e) {
    // A status is recognised only when its number appears in the exception message; a null message
    // becomes "null" and matches nothing.
    String msg = String.valueOf(e.getMessage());
    return msg.contains("404") || msg.contains("403");
  }
  private static boolean used(Exception e) {
    return String.valueOf(e.getMessage()).contains("409");
  }

  static Redeem redeem(Context c, String input) {
    Redeem bad = new Redeem();
    String code = cleanCode(input), relay = relayUrl();
    if (code.isEmpty() || relay.isEmpty()) { bad.error = ERR_BAD; return bad; }
    String body;
    try { body = ask(c, relay, code); }
    catch (Exception e) { bad.error = gone(e) ? ERR_BAD : used(e) ? ERR_USED : ERR_NET; return bad; }
    long now = System.currentTimeMillis();
    Redeem out = parseCode(body, now);
    // Stored only on success; a failed redemption leaves any earlier unlock as it was.
    if (out.ok) Store.setUnlock(c, code, out.lists, out.until, out.label, now);
    return out;
  }

  // How often the recheck goes to the server at all, unless forced.
  static final long RECHECK_MS = 120000;
  // Ask twice with a pause between, then believe that the code is gone.
  static long retryGoneMs = 3000;
  static final long FOREVER = Long.MAX_VALUE;

  // The open code is asked on now and then. Gone (404/403) twice in a row, used
  // elsewhere (409) or expired: its lists are dropped at once. A network failure
  // changes nothing. True if the code was dropped.
  static boolean recheck(Context c, long now, boolean force) {
    if (owner()) return false;
    String code = Store.unlockCode(c), relay = relayUrl();
    if (code.isEmpty() || relay.isEmpty() || !unlocked(c, now)) return false;
    // At most one server check per RECHECK_MS (2 minutes) unless forced.
    if (!force && now - Store.unlockCheckedAt(c) < RECHECK_MS) return false;
    String body = null;
    for (int tries = 0; ; tries++) {
      try { body = ask(c, relay, code); break; }
      catch (Exception e) {
        // 409 locks at once, without a second try.
        if (used(e)) { lock(c); return true; }
        if (!gone(e)) return false;
        // First 404/403 waits retryGoneMs (blocking this thread) and asks again; a second one
        // locks.
        if (tries >= 1) { lock(c); return true; }
        try { Thread.sleep(retryGoneMs); }
        catch (InterruptedException x) { Thread.currentThread().interrupt(); return false; }
      }
    }
    Redeem out = parseCode(body, now);
    if (ERR_EXPIRED.equals(out.error)) { lock(c); return true; }
    // A reply that does not parse keeps the code and its lists as they are.
    if (!out.ok) return false;
    // The code stands: drop the cache of what it no longer lists and store the new lists.
    List<Source> fresh = parseSources(out.lists);
    for (Source s : parseSources(Store.unlockLists(c)))
      if (!fresh.stream().anyMatch(k -> k.url.equals(s.url) && k.level.equals(s.level)))
        Store.dropFeed(c, key(s));
    Store.setUnlock(c, code, out.lists, out.until, out.label, now);
    return false;
  }

  // Where the owner's people list lives: beside the code list, named after the
  // folder of the owner's own list.
  static String peopleUrl() {
    String base = Cfg.codes();
    // Only the owner has a people list; everyone else gets "".
    if (!owner() || base.isEmpty()) return "";
    for (Source s : parseSources(Cfg.hub())) {
      if (!MINE.equals(s.level)) continue;
      String[] seg = s.url.split("/");
      if (seg.length < 2) return "";
      String who = seg[seg.length - 2];
      if (!who.matches("[A-Za-z0-9_.\\-]{8,120}")) return "";
      return base.replaceAll("/+$", "") + "/people-" + who + ".json";
    }
    return "";
  }

  // --- People list ---------------------------------------------------------

  static final class Person {
    String name = "", state = "";
    boolean live;
    long until;
    long created;
    List<String> lists = new ArrayList<>();
  }

  static final class People {
    long updated;
    List<Person> people = new ArrayList<>();
    String error = "";
  }

  static People parsePeople(String body) {
    People out = new People();
    try {
      JSONObject o = new JSONObject(body);
      // Times come in seconds and are kept in milliseconds; 0 means unset.
      out.updated = o.optLong("updated", 0) * 1000L;
      JSONArray arr = o.optJSONArray("people");
      if (arr == null) { out.error = ERR_BAD; return out; }
      for (int i = 0; i < arr.length(); i++) {
        JSONObject p = arr.optJSONObject(i);
        if (p == null) continue;
        Person pe = new Person();
        pe.name = p.optString("name", "").trim();
        pe.state = p.optString("state", "");
        pe.live = p.optBoolean("live", false);
        pe.until = p.optLong("until", 0) * 1000L;
        pe.created = p.optLong("created", 0) * 1000L;
        JSONArray ls = p.optJSONArray("lists");
        if (ls != null) for (int j = 0; j < ls.length(); j++) {
          String level = ls.optString(j, "");
          // Only "semi" and "family" are kept; other levels are dropped.
          if (SEMI.equals(level) || FAMILY.equals(level)) pe.lists.add(level);
        }
        out.people.add(pe);
      }
    } catch (JSONException e) { out.error = ERR_BAD; }
    return out;
  }

  // The status for display: revoked is revoked, an end date run out is ended;
  // otherwise active or off depending on "live".
  static String statusOf(Person p, long now) {
    // Order matters: revoked beats ended, and an end date run out overrides "live".
    if (ST_REVOKED.equals(p.state)) return ST_REVOKED;
    if (ST_ENDED.equals(p.state) || "expired".equals(p.state)
        || (p.until > 0 && p.until <= now)) return ST_ENDED;
    return p.live ? ST_ACTIVE : ST_OFF;
  }

  static People loadPeople() {
    String url = peopleUrl();
    if (url.isEmpty()) { People none = new People(); none.error = ERR_NONE; return none; }
    try {
      Net.Reply r = Net.get(url, 15000, 262144);
      return parsePeople(new String(r.data, StandardCharsets.UTF_8));
    } catch (Exception e) {
      People out = new People();
      // 404/403 means there is no people list ("none"); anything else is a network error.
      out.error = gone(e) ? ERR_NONE : ERR_NET;
      return out;
    }
  }

  // Clean out a code's lists and the local ties.
  static void lock(Context c) {
    for (Source s : parseSources(Store.unlockLists(c)))
      Store.dropFeed(c, key(s));
    Store.clearUnlock(c);
  }
}
