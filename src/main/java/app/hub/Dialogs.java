/*
 * Builds dark-themed dialogs from views made in code. text shows a scrolling, selectable message,
 * and confirm runs its callback only on the positive button. menu lays out a rounded card of
 * tappable rows and reports the index of the tapped row. askAllowInstall chains confirm into
 * opening the install-permission settings screen. field only returns a styled input for a caller
 * to place in its own dialog.
 */
package app.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Dialog helpers used by the Hub screens.
 */
final class Dialogs {
    private Dialogs() {
    }

    /** Info/error view, plain scrolling text, selectable. */
    static void text(Activity activity, String title, CharSequence body) {
        TextView text = Ui.text(activity, body, 15, Ui.TEXT, false);
        text.setLineSpacing(0, 1.15f);
        text.setTextIsSelectable(true);
        text.setPadding(Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 12),
                Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 12));
        // The ScrollView lets a long body scroll within the dialog instead of overflowing it.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Yes/cancel confirmation. */
    static void confirm(Activity activity, CharSequence title, CharSequence message,
                        int yesLabel, Runnable onYes) {
        // Cancel has no listener, so it only closes the dialog; onYes never runs on cancel or on
        // dismissal.
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, (dialog, which) -> onYes.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Menu of labels on a rounded card with an optional title; the
     * picked index goes to onPick after the dialog closes.
     */
    static void menu(Activity activity, CharSequence title, String[] labels,
                     IntConsumer onPick) {
        // The row click handlers are created before the dialog exists. This one-slot array lets
        // them reach the dialog later, and it is filled before show, so it is set by the time any
        // row can be tapped.
        android.app.AlertDialog[] holder = new android.app.AlertDialog[1];
        android.widget.LinearLayout content = new android.widget.LinearLayout(activity);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        content.setBackground(Ui.round(Ui.CARD, 12, activity));
        // A null or empty title adds no header view at all.
        if (title != null && title.length() > 0) {
            TextView head = Ui.text(activity, title, 17, Ui.ACCENT, true);
            head.setSingleLine(true);
            head.setEllipsize(android.text.TextUtils.TruncateAt.END);
            head.setPadding(Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 16),
                    Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 8));
            content.addView(head);
        }
        android.widget.LinearLayout rows = new android.widget.LinearLayout(activity);
        rows.setOrientation(android.widget.LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy of the index, because the lambda can only capture an
            // effectively final value.
            final int which = i;
            TextView row = Ui.text(activity, labels[i], 16, Ui.TEXT, false);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setMinHeight(Ui.dpFixed(activity, 52));
            row.setPadding(Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 10),
                    Ui.dpFixed(activity, 20), Ui.dpFixed(activity, 10));
            Ui.pressable(row, 0, 0, activity);
            row.setOnClickListener(v -> {
                // The dialog closes before onPick runs, so the callback can open another dialog
                // without stacking it on this menu. The index is the label's position in the
                // labels array.
                holder[0].dismiss();
                onPick.accept(which);
            });
            rows.addView(row, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only the rows scroll; the title sits outside the ScrollView and stays visible at the
        // top.
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(rows);
        content.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder[0] = new android.app.AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(content).create();
        holder[0].show();
        // The window background is set after show, with a null check on getWindow. It replaces the
        // default dialog frame with the same rounded card colour as the content.
        if (holder[0].getWindow() != null) {
            holder[0].getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, activity));
        }
    }

    /**
     * Asks before opening the settings page that allows installs
     * from this app.
     */
    static void askAllowInstall(Activity activity) {
        confirm(activity, activity.getString(R.string.allow_button),
                activity.getString(R.string.allow_ask), R.string.allow_go,
                () -> {
                    // startActivity can throw a RuntimeException, for example when no activity
                    // handles the intent. The toast keeps that failure from crashing the screen.
                    try {
                        activity.startActivity(Installer.allowIntent(activity));
                    } catch (RuntimeException e) {
                        android.widget.Toast.makeText(activity, R.string.allow_failed,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** EditText in the Hub input field style, usable as AlertDialog.setView. */
    static FixedCursorEditText field(Activity activity, CharSequence hint,
                              String value, boolean multiline) {
        FixedCursorEditText edit = new FixedCursorEditText(activity);
        edit.setHint(hint);
        edit.setHintTextColor(Ui.DIM);
        edit.setTextColor(Ui.TEXT);
        edit.setTextSize(Ui.k * 15);
        // Multi-line mode shows at least two lines with the text starting at the top; otherwise
        // the field is single-line. Both modes capitalise sentences.
        if (multiline) {
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edit.setMinLines(2);
            edit.setGravity(android.view.Gravity.TOP);
        } else {
            edit.setSingleLine(true);
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        edit.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
        edit.setBackground(Ui.round(Ui.BTN, 10, activity));
        // The initial value is set after the input type and styling, so the field shows it in its
        // final configuration.
        edit.setText(value);
        return edit;
    }

}
