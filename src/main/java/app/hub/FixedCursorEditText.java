package app.hub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

// A hand-made cursor in place of the system caret.
//
// The real caret is switched off and drawn here instead: a bar at the cursor
// position, right over the letters, in the field's own colour. It shows only
// while this field has focus, so it simply disappears with the keyboard.
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        // The system caret is off for good; onDraw draws the only caret this field shows.
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    /**
     * Keeps the bar in step with a text colour set after construction; otherwise it would stay in
     * the constructor's colour.
     */
    @Override public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    /**
     * Redraw so the bar follows the cursor at once rather than at the next unrelated draw.
     */
    @Override protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        invalidate();
    }

    /**
     * Redraw so the bar appears or vanishes with focus.
     */
    @Override protected void onFocusChanged(boolean focus, int dir,
            Rect rect) {
        super.onFocusChanged(focus, dir, rect);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int pos = getSelectionStart();
        // Only a collapsed caret. A selection already draws its own marks.
        if (layout == null || !isFocused() || pos < 0 || pos != getSelectionEnd())
            return;
        int line = layout.getLineForOffset(pos);
        // Layout coordinates start at the text area, so the view's padding and the gravity's
        // vertical offset are added to land on the canvas.
        float left = layout.getPrimaryHorizontal(pos) + getCompoundPaddingLeft();
        float top = layout.getLineTop(line) + getTotalPaddingTop();
        float bottom = layout.getLineBottom(line) + getTotalPaddingTop();
        // A couple of device pixels, so it reads at any font size.
        float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
        canvas.drawRect(left, top, left + w, bottom, bar);
    }
}
