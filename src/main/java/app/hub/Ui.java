/*
 * Holds the Hub's fixed palette and the factory methods that build its TextViews, buttons, chips,
 * icon rows and letter tiles in code. Sizes pass through dp, which multiplies by screen density
 * and the static scale k. k must therefore be set before views are built; views made earlier keep
 * their old sizes. button, chip and iconButton all get their rounded background from pressable,
 * which adds a lighter pressed state.
 */
package app.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The Hub's look: the dark palette, sizes scaled by density and {@link #k}, and the few kinds of
 * views the screens are made of.
 */
final class Ui {
    static final int BG = Color.parseColor("#1E1E2E");
    static final int TEXT = Color.parseColor("#E0E0E0");
    static final int DIM = Color.parseColor("#9090A8");
    static final int ACCENT = Color.parseColor("#89B4FA");
    static final int CARD = Color.parseColor("#252535");
    static final int BTN = Color.parseColor("#3A3A4E");
    static final int WARN = Color.parseColor("#FAB387");
    static final int GOOD = Color.parseColor("#A6E3A1");

    /** One colour per level of Hub.LEVELS, in that order. */
    private static final int[] LEVEL_COLORS = {
            Color.parseColor("#94E2D5"), Color.parseColor("#F9E2AF"),
            Color.parseColor("#F5C2E7"), Color.parseColor("#CBA6F7")};

    /** Shared scale, set by MainActivity.build: 1.15 on a tablet, else 1. */
    static float k = 1f;

    private Ui() {
    }

    static int levelColor(String level) {
        int i = Hub.rank(level);
        // A level that Hub.rank does not place, giving a rank below 0, takes the first colour.
        return LEVEL_COLORS[i < 0 ? 0 : i];
    }

    /** Density and the shared scale. */
    static int dp(Context c, float v) {
        // For example, 16 dp with k = 1.15 at density 2 gives 16 × 1.15 × 2 = 36.8, rounded to 37
        // px.
        return Math.round(v * k * c.getResources().getDisplayMetrics().density);
    }

    /** Density alone (dialogs keep their size on a tablet). */
    static int dpFixed(Context c, float v) {
        // The same 16 dp at density 2 is always 32 px here, whatever k is.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, CharSequence text, float sp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        // Text sizes follow k as well: 14 sp becomes 16.1 sp when k is 1.15.
        t.setTextSize(sp * k);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static GradientDrawable round(int colour, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        // The corner radius goes through dp, so corners grow with k together with the rest.
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** A background that lightens while pressed; colour 0 is transparent at rest. */
    static void pressable(View v, int colour, float radiusDp, Context c) {
        // Each channel is raised by 40 and capped at 255: a channel of 58 becomes 98, and one of
        // 230 becomes 255. Color.rgb makes the result opaque. Colour 0 is fully transparent, so it
        // gets a translucent white instead.
        int pressed = colour == 0 ? 0x33FFFFFF
                : Color.rgb(Math.min(255, Color.red(colour) + 40),
                        Math.min(255, Color.green(colour) + 40),
                        Math.min(255, Color.blue(colour) + 40));
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first state that matches. The pressed state must be added
        // before the empty catch-all set, or the pressed look would never show.
        s.addState(new int[]{android.R.attr.state_pressed}, round(pressed, radiusDp, c));
        s.addState(new int[0], round(colour, radiusDp, c));
        v.setBackground(s);
        // Making the view clickable lets plain layouts such as icon rows take touches, so their
        // pressed state shows.
        v.setClickable(true);
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /** Layout params with margins in dp. */
    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams p = lp(w, h, weight);
        p.setMargins(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
        return p;
    }

    static TextView button(Context c, CharSequence text, int bg, int fg, View.OnClickListener onClick) {
        TextView b = text(c, text, 14, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 40));
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        pressable(b, bg, 10, c);
        b.setOnClickListener(onClick);
        return b;
    }

    /** A selected chip is filled with the accent; the others are plain buttons. */
    static TextView chip(Context c, CharSequence text, boolean selected, View.OnClickListener onClick) {
        // A selected chip has black bold text on the accent; an unselected one has normal text on
        // the button colour.
        TextView b = text(c, text, 13, selected ? Color.BLACK : TEXT, selected);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
        pressable(b, selected ? ACCENT : BTN, 16, c);
        b.setSelected(selected);
        b.setOnClickListener(onClick);
        return b;
    }

    /** The icon tinted, with the word beside it when one is given. */
    static View iconButton(Context c, int drawable, String word, float sizeDp, int bg, int tint,
                           View.OnClickListener onClick) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        ImageView icon = new ImageView(c);
        icon.setImageResource(drawable);
        icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        // The icon is a square of sizeDp on each side, and weight 0 keeps it from stretching in
        // the row.
        row.addView(icon, lp(dp(c, sizeDp), dp(c, sizeDp), 0));
        if (word != null && !word.isEmpty()) {
            row.addView(text(c, word, 14, tint, false), lpMargin(c,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0, 0));
        }
        // The word doubles as the accessibility label. With no word the description is whatever
        // was passed, null or "".
        row.setContentDescription(word);
        pressable(row, bg, 10, c);
        row.setOnClickListener(onClick);
        return row;
    }

    /** The letter tile for items without a picture. */
    static Bitmap tile(String letter, int colour) {
        // The tile is a fixed 96 × 96 px, not scaled by dp or k; whoever shows it sizes the view.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(colour);
        canvas.drawRoundRect(new RectF(0, 0, 96, 96), 20, 20, p);
        p.setColor(BG);
        p.setTextSize(52);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting their half sum centres the
        // glyphs vertically. For example, ascent −48 and descent 12 put the baseline at 48 + 18 =
        // 66.
        canvas.drawText(letter, 48, 48 - (p.descent() + p.ascent()) / 2, p);
        return b;
    }
}
