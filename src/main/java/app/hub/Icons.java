package app.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class Icons {
  private Icons() {}

  // Icons are small; a file bigger than this is a mistake, not an icon.
  private static final int MAX_BYTES = 400 * 1024;

  private static File fileOf(Context c, AppsFeed.App a) {
    // Lives in the cache dir, so the system may clear it; the icon is then fetched again.
    return new File(new File(c.getCacheDir(), "hubicons"), Downloads.safe(a.key()) + ".png");
  }

  // An icon saved earlier: shown at once, before and without a network.
  static Bitmap saved(Context c, AppsFeed.App a) {
    File f = fileOf(c, a);
    if (!f.isFile()) return null;
    Bitmap b = BitmapFactory.decodeFile(f.getPath());
    if (b == null) f.delete();   // a broken file is dropped so it can be fetched again
    return b;
  }

  // One network trip for an app's icon. false: there is none of its own, or
  // the file does not decode; the app keeps its letter tile.
  static boolean fetch(Context c, AppsFeed.App a) {
    File f = fileOf(c, a);
    // An existing file counts as done without decoding it; saved() removes a broken one later.
    if (f.isFile()) return true;
    String url = a.iconUrl();
    if (url.isEmpty()) return false;
    try {
      Net.Reply r = Net.get(url, 10000, MAX_BYTES);
      // Decoded before writing, so only bytes that make a bitmap reach the disk.
      if (BitmapFactory.decodeByteArray(r.data, 0, r.data.length) == null) return false;
      File dir = f.getParentFile();
      if (dir != null) dir.mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) { o.write(r.data); }
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  // The letter stand-in: a deterministic hue from the name, the letter on top.
  // The same project looks the same on every open.
  static Bitmap tile(String name) {
    String letter = (name == null || name.isEmpty()) ? "?"
                  : name.substring(0, 1).toUpperCase();
    // Null and "" both give "?" on hue 0. Saturation and brightness are fixed, so only the hue
    // varies.
    int h = Math.abs((name == null ? "" : name).hashCode()) % 360;
    return Ui.tile(letter, Color.HSVToColor(new float[] { h, 0.45f, 0.95f }));
  }
}
