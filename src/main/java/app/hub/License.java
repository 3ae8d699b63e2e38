/*
 * Loads the terms text from the app's assets as UTF-8, puts the contact string resource in place
 * of {CONTACT}, and shows the result in a dark, scrollable dialog whose text can be selected;
 * text() can also be used alone.
 */
package app.hub;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The terms of use. The text lives in assets/LICENSE.txt; {CONTACT} is filled in from the string
 * resource.
 */
final class License {

    private License() {
    }

    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // All bytes are collected before decoding, so a multibyte UTF-8 character split across
            // two 4096-byte reads is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure, such as a missing asset, yields "", so show() still opens a dialog,
            // only an empty one.
            return "";
        }
    }

    /** Shows the terms in a scrollable, selectable dialog. */
    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(0xFFE0E0E0);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20 dp in pixels; at density 2.0 that is 40 px on the sides and 20 px at top and bottom.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        android.widget.ScrollView sv = new android.widget.ScrollView(a);
        sv.addView(t);
        new android.app.AlertDialog.Builder(a, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
