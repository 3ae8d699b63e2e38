/*
 * Builds and shows the About dialog entirely in code: show stacks labels, links and actions into
 * one vertical panel, wraps it in a ScrollView and hands it to an AlertDialog. localizedText picks
 * each UI string from a table by the default locale's language, and dpToPx scales every size,
 * margin and padding. link opens a URL and shows a toast when no app can handle it, while action
 * runs a given Runnable. The Swish and Vipps rows depend on Pay's availability checks, and the
 * integer codes their calls return pick the toast text.
 */
package app.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The About dialog: app name, author, a documentation link, the payment links, the terms of use
 * and a manual update check. Swish and Vipps show only where available.
 */
public final class About {
    private static final String DOC_URL = "https://docs.example/hub/documentation";
    /**
     * The %s receives the app name passed to show; all three language rows reuse this one English
     * text.
     */
    private static final String GIFT_EN = "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    private static final String PAYPAL_URL = "https://paypal.example/sampleuser";
    private static final String REVOLUT_URL = "https://revolut.example/sampleuser";
    /**
     * The %s receives the contact_email string resource; the formatted terms stay in English
     * whatever the locale.
     */
    private static final String TERMS_EN = "This software is provided free of charge for personal, non-commercial use only. Commercial use \u2014 including use within a business, resale, or bundling with a paid product \u2014 requires a separate license. Contact %s to purchase a commercial license.";
    private static final String WISE_URL = "https://wise.example/pay/me/sampleuser";

    /**
     * Private so the class is used only through its static methods.
     */
    private About() {}

    // UI strings in English, Swedish and Russian; the phone's language picks the row, English otherwise.
    private static final String[][] T = {
        { "Created by  Sam \"Kim\" Berg", "View documentation",
            GIFT_EN,
            "Close", "No app can open the link.", "Swish is not installed on this phone.",
            "Vipps is not installed on this phone.",
            "Vipps opened. Paste the number as the recipient " +
            "(long-press the number field > Paste).", "Terms of use (full text)",
            "Check for updates",
            "Could not open the app." },
        { "Skapad av  Sam \"Kim\" Berg", "Visa dokumentation",
            GIFT_EN,
            "Stäng", "Ingen app kan öppna länken.", "Swish är inte installerat på den här telefonen.",
            "Vipps är inte installerat på den här telefonen.",
            "Vipps öppnades. Klistra in numret som mottagare " + "(håll länge i nummerfältet > Klistra in).",
            "Användarvillkor (hela texten)", "Sök efter uppdateringar", "Kunde inte öppna appen." },
        { "Автор:  Sam \"Kim\" Berg", "Открыть документацию",
            GIFT_EN,
            "Закрыть", "Нет приложения для открытия ссылки.",
            "Swish не установлен на этом телефоне.",
            "Vipps не установлен на этом телефоне.",
            "Vipps открыт. Вставьте номер как получателя " +
            "(долгое нажатие в поле номера > Вставить).",
            "Условия использования (полный текст)", "Проверить обновления", "Не удалось открыть приложение." },
    };

    /**
     * Indexes by column: 0 author, 1 documentation, 2 gift text, 3 Close, 4 no app for link, 5 and
     * 6 payment app missing, 7 Vipps paste hint, 8 terms, 9 update check, 10 could not open app.
     * The language is read on every call, so a locale change applies to the next dialog. For
     * example, "sv" gives row 1 and "de" gives row 0.
     */
    private static String localizedText(int index) {
        String lang = java.util.Locale.getDefault().getLanguage();
        int row = "sv".equals(lang) ? 1 : ("ru".equals(lang) ? 2 : 0);
        return T[row][index];
    }

    /**
     * Rounds to the nearest pixel; for example, 44 dp at density 2.625 gives 115.5, which rounds
     * to 116.
     */
    private static int dpToPx(Activity a, float dp) {
        return Math.round(dp * a.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity a, CharSequence text, float sp, int color, boolean bold,
                                  boolean italic) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        // Both flags give BOLD_ITALIC, and neither flag gives NORMAL.
        v.setTypeface(v.getTypeface(), (bold && italic) ? Typeface.BOLD_ITALIC
            : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL);
        return v;
    }

    private static TextView link(Activity a, String text, String url) {
        // Looks the same as an action row; only the click behaviour differs.
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The minimum height keeps each link at least 44 dp tall as a touch target, even for one
        // line of text.
        v.setMinHeight(dpToPx(a, 44));
        v.setPadding(dpToPx(a, 12), dpToPx(a, 4), dpToPx(a, 12), dpToPx(a, 4));
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Relies on an external app for the URL; when none exists, the exception is caught
                // and shown as a toast instead of crashing the dialog.
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(a, localizedText(4), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return v;
    }

    private static TextView action(Activity a, String text, final Runnable what) {
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.setMinHeight(dpToPx(a, 44));
        v.setPadding(dpToPx(a, 12), dpToPx(a, 4), dpToPx(a, 12), dpToPx(a, 4));
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            // The Runnable runs on the UI thread at click time, so it must not block.
            @Override public void onClick(View x) { what.run(); }
        });
        return v;
    }

    private static View separator(Activity a, int marginDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dpToPx(a, 1)));
        lp.setMargins(dpToPx(a, 20), dpToPx(a, marginDp), dpToPx(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    private static LinearLayout.LayoutParams margin(Activity a, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(a, 16), dpToPx(a, top), dpToPx(a, 16), dpToPx(a, bottom));
        return lp;
    }

    // ── Colors: a fixed dark palette, independent of the system's light/dark mode ──────────────────
    private static final int BG    = Color.parseColor("#1E1E2E");   // panel background
    private static final int FG    = Color.parseColor("#E0E0E0");   // primary text
    private static final int DIM   = Color.parseColor("#9090A8");   // muted text
    private static final int ACCENT= Color.parseColor("#89B4FA");   // links, icon, title
    private static final int SEP   = Color.parseColor("#3A3A4E");   // dividers and the Close button
    private static final int BOX   = Color.parseColor("#252535");   // the payment card

    /** Builds and shows the About dialog in code (no layout XML). */
    public static void show(final Activity a, String emoji, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(BG);
        panel.setCornerRadius(dpToPx(a, 16));
        col.setBackground(panel);
        col.setPadding(0, dpToPx(a, 14), 0, dpToPx(a, 14));

        // The emoji is shown as plain 40 sp text in the accent colour.
        col.addView(label(a, emoji, 40, ACCENT, false, false), margin(a, 4, 0));
        col.addView(label(a, name, 24, ACCENT, true, false), margin(a, 0, 0));
        // When the version is empty, only the tagline shows; otherwise the version goes on a
        // second line below it.
        col.addView(label(a, version.isEmpty() ? tagline : tagline + "\n" + version, 13, DIM, false, true),
            margin(a, 2, 12));

        col.addView(separator(a, 0));
        col.addView(label(a, localizedText(0), 15, FG, true, false), margin(a, 14, 0));
        col.addView(link(a, "📄  " + localizedText(1), DOC_URL), margin(a, 6, 2));
        col.addView(separator(a, 10));

        // Locale.US keeps the formatting of the gift text independent of the phone's locale.
        col.addView(label(a, "☕  " + String.format(java.util.Locale.US, localizedText(2), name), 13, DIM, false, true),
            margin(a, 12, 6));
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(BOX);
        boxBg.setCornerRadius(dpToPx(a, 10));
        box.setBackground(boxBg);
        box.setPadding(dpToPx(a, 12), dpToPx(a, 6), dpToPx(a, 12), dpToPx(a, 6));
        // The Swish row is added only when Pay reports it available, so the payment card can hold
        // three to five rows.
        if (Pay.swishAvailable())
            box.addView(action(a, "Swish", new Runnable() {
                @Override public void run() {
                    int r = Pay.openSwish(a, name);
                    // Code 0 shows nothing; 1 shows index 5 (Swish not installed); any other
                    // nonzero code shows index 10 (could not open the app).
                    if (r != 0) Toast.makeText(a, localizedText(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
                }
            }));
        if (Pay.vippsAvailable())
            box.addView(action(a, "Vipps", new Runnable() {
                @Override public void run() {
                    int r = Pay.openVipps(a);
                    // A toast always appears: code 0 gives the paste-the-number hint (7), 1 gives
                    // Vipps not installed (6), and anything else gives index 10.
                    Toast.makeText(a, localizedText(r == 0 ? 7 : (r == 1 ? 6 : 10)), Toast.LENGTH_LONG).show();
                }
            }));
        box.addView(link(a, "Revolut", REVOLUT_URL));
        box.addView(link(a, "PayPal", PAYPAL_URL));
        box.addView(link(a, "Wise",   WISE_URL));
        col.addView(box, margin(a, 0, 8));
        col.addView(separator(a, 6));
        // The terms text uses 11 sp, the smallest size in the panel.
        col.addView(label(a, String.format(java.util.Locale.US, TERMS_EN, a.getString(R.string.contact_email)), 11, DIM, false, false), margin(a, 10, 0));
        col.addView(action(a, localizedText(8), new Runnable() {
            // Opens the full terms text in a separate view shown by License.
            @Override public void run() { License.show(a); }
        }), margin(a, 2, 0));
        // Manual update check.
        col.addView(action(a, localizedText(9), new Runnable() {
            // Starts the manual update check through UpdateCheck.
            @Override public void run() { UpdateCheck.status(a); }
        }), margin(a, 0, 8));

        // The panel lives in a scroll view so all of it stays reachable on small screens.
        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The dialog is created before the Close button, because the button's listener needs this
        // final reference to call dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(a).setView(sv).create();
        TextView close = label(a, localizedText(3), 15, FG, true, false);
        close.setMinHeight(dpToPx(a, 44));
        // Setting a minimum width keeps a short translation such as "Stäng" at a button-like size.
        close.setMinWidth(dpToPx(a, 120));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(SEP);
        closeBg.setCornerRadius(dpToPx(a, 10));
        close.setBackground(closeBg);
        close.setPadding(dpToPx(a, 24), dpToPx(a, 10), dpToPx(a, 24), dpToPx(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { dialog.dismiss(); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        cp.topMargin = dpToPx(a, 4);
        // Adding the Close button to col after create still works, because the dialog holds the
        // ScrollView and has not been shown yet.
        col.addView(close, cp);
        // The window's default background would otherwise show around the panel's 16 dp rounded
        // corners, so it is made transparent.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
