/*
 * Exercises the open-code flow against the served codes. It covers entering a code through the
 * dialog, the answers for bad, expired, used and unreachable codes, the recheck on refresh, expiry
 * on the timed tick, and where the code field draws its caret. enterCode types into the first
 * EditText of the dialog and confirms. codeSays waits until the latest toast shows the given
 * message.
 */
package app.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;

/** Codes, and the level chips and tags they bring. */
public class CodeTest extends HubCase {

    private void enterCode(String code) {
        tap(hub.getString(R.string.code_enter));
        ((EditText) first(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(code);
        tapInDialog(hub.getString(R.string.code_ok));
    }

    private void codeSays(int msg) {
        waitFor(() -> toast().equals(hub.getString(msg)));
    }

    @Test
    public void codeOpensItsLevelWithChipsAndTags() {
        open();
        // Before any code is entered, no all-levels chip exists.
        assertEquals(null, find(hub.getWindow().getDecorView(), hub.getString(R.string.level_all)));
        // The code has surrounding spaces and a capital letter, yet the test expects it to be
        // accepted.
        enterCode(" Semi-2026 ");
        codeSays(R.string.code_good);
        waitFor(() -> screen().contains("Kim's Chess"));
        assertTrue(screen(), screen().contains(hub.getString(R.string.unlocked_line, "Anna")));
        // Chips for both levels, and each card tagged with its level.
        tap(hub.getString(R.string.lvl_semi));
        // Tapping a level chip also saves that filter in Store.
        assertEquals("semi", Store.levelFilter(hub));
        assertFalse(screen().contains("Kim's Notes"));
        // text() joins TextViews depth first with newlines, so the level tag is expected on the
        // line right after the card title.
        assertTrue(screen(), screen().contains("Kim's Chess\n" + hub.getString(R.string.lvl_semi)));
        tap(hub.getString(R.string.level_all));
        assertTrue(screen().contains("Kim's Notes\n" + hub.getString(R.string.lvl_public)));
        // The code and its list survive a new activity.
        controller.pause().stop().destroy();
        open();
        waitFor(() -> screen().contains("Kim's Chess"));
    }

    @Test
    public void badExpiredUsedAndNetworkCodesSaySo() throws Exception {
        open();
        enterCode("no-such-code");
        codeSays(R.string.code_bad);
        enterCode("old-2020");
        codeSays(R.string.code_expired);
        // family-2026 is first redeemed for a different device, so this device's attempt gets the
        // used answer.
        Net.post(base + "/hubcode/redeem", "{\"code\":\"family-2026\",\"device\":\"other\"}", 5000, 4096);
        enterCode("family-2026");
        codeSays(R.string.code_used);
        // With the server stopped, the next attempt fails on the network and leaves no code
        // stored.
        server.stop();
        enterCode("semi-2026");
        codeSays(R.string.code_net);
        assertEquals("", Store.unlockCode(hub));
    }

    @Test
    public void recheckDropsAGoneCodeAndLockAgainLocks() throws Exception {
        open();
        enterCode("semi-2026");
        waitFor(() -> screen().contains("Kim's Chess"));
        Path codes = site.resolve("codes.json");
        // The code is renamed in the served codes.json, so the stored one is gone at the next
        // refresh.
        Files.write(codes, new String(Files.readAllBytes(codes), StandardCharsets.UTF_8)
                .replace("semi-2026", "semi-2027").getBytes(StandardCharsets.UTF_8));
        tap(hub.getString(R.string.refresh));
        codeSays(R.string.code_locked);
        waitFor(() -> !screen().contains("Kim's Chess"));

        enterCode("family-2026");
        waitFor(() -> screen().contains("Family Recipes"));
        assertTrue(screen().contains("Berg family until"));
        menu(hub.getString(R.string.lock_again));
        waitFor(() -> !screen().contains("Family Recipes"));
        // Locking again clears the stored code, so unlockUntil reads 0 once more.
        assertEquals(0, Store.unlockUntil(hub));
    }

    @Test
    public void theTickDropsACodeThatRanOut() throws Exception {
        open();
        // until is in seconds, 8 s from now. The loop below compares it as until × 1000 ms against
        // real time. The main looper is then advanced 30 s so a pending tick runs after the code
        // has run out.
        long until = System.currentTimeMillis() / 1000 + 8;
        Path codes = site.resolve("codes.json");
        Files.write(codes, new String(Files.readAllBytes(codes), StandardCharsets.UTF_8)
                .replace("\"until\": 0", "\"until\": " + until).getBytes(StandardCharsets.UTF_8));
        enterCode("semi-2026");
        waitFor(() -> screen().contains("Kim's Chess"));
        while (System.currentTimeMillis() <= until * 1000) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        codeSays(R.string.code_locked);
        waitFor(() -> !screen().contains("Kim's Chess"));
    }

    @Test
    public void theCaretBarSitsOverTheTextInATallField() {
        open();
        tap(hub.getString(R.string.code_enter));
        FixedCursorEditText field = first(dialog().getWindow().getDecorView(),
                v -> v instanceof FixedCursorEditText);
        field.setText("semi");
        field.requestFocus();
        // An exact 600 × 400 px size makes the field much taller than one line of text.
        field.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 600, 400);
        // Only the last drawRect's top and bottom are kept, taken as the caret bar. Its middle is
        // expected at 200 px, half the 400 px height, within 2 px.
        float[] bar = new float[4];
        field.onDraw(new Canvas() {
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                bar[1] = t;
                bar[3] = b;
            }
        });
        // The field centres its line, so the bar is centred too and not up by the top padding.
        assertEquals(200f, (bar[1] + bar[3]) / 2, 2f);
    }
}
