/*
 * Opens the hub activity and checks the info dialog and each ⋮ menu dialog by their effects:
 * dialog text, toasts, started intents, alarms, notifications and clipboard contents. Several
 * tests change settings partway through with Cfg's test setters and then reopen the same menu
 * entry. That second half relies on the activity opened at the start. The QR test decodes the
 * shown bitmap with ZXing to compare the encoded text. The reminder test sends the scheduled
 * alarm's intent itself to see the note it posts.
 */
package app.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** The info dialog and the ⋮ menu's dialogs. */
public class MenuTest extends HubCase {

    @Test
    public void infoDialogShowsTheFactsAndTheDemo() {
        open();
        tap("Kim's Notes");
        // The info dialog lists description, version, install state, update date and level in one
        // text.
        String info = dialogText();
        assertTrue(info, info.contains("Quick notes that stay on the phone.") && info.contains("Version: 1.3")
                && info.contains("Not installed") && info.contains("Updated: 2026-10-02") && info.contains("Level: Public"));
        tapInDialog(hub.getString(R.string.info_demo));
        assertEquals(Uri.parse("https://demo.example/notes"), started().getData());
    }

    @Test
    public void shareAsQrShowsTheShareAddress() throws Exception {
        open();
        menu(hub.getString(R.string.m_qr));
        // first searches the dialog's views for the ImageView holding a bitmap, which is the drawn
        // code.
        ImageView img = first(dialog().getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // The pixels are copied row by row into one array of width × height ints, the form
        // RGBLuminanceSource takes.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // The encoded text is the public share address: the base URL plus /public/.
        assertEquals(base + "/public/", read);

        // With the public download address cleared and only a semi list configured, there is
        // nothing to share, so a toast appears instead of the dialog.
        Cfg.setPubDownloadForTest("");
        Cfg.setHubForTest("semi|" + base + "/semi/apps.json", "");
        menu(hub.getString(R.string.m_qr));
        assertEquals(hub.getString(R.string.qr_none), toast());
    }

    @Test
    public void reminderSetsTheAlarmWhoseNoteTheAppClears() throws Exception {
        open();
        menu("Reminder");
        tapInDialog(hub.getString(R.string.rem_week));
        // Choosing the weekly reminder requests the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) hub.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every seven days, 7 × INTERVAL_DAY milliseconds.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the alarm's pending intent and idling the main looper runs its receiver, which
        // posts the reminder note.
        alarm.operation.send();
        idle();
        NotificationManager nm = (NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(hub.getString(R.string.rem_note_text), shadowOf(nm).getAllNotifications().get(0)
                .extras.getString(android.app.Notification.EXTRA_TEXT));
        // Pausing and resuming the activity must clear that note, leaving no notifications.
        controller.pause().resume();
        assertEquals(0, shadowOf(nm).size());

        menu("Reminder");
        tapInDialog(hub.getString(R.string.rem_off));
        // Turning the reminder off leaves no alarm scheduled.
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    @Test
    public void termsFillInTheContactAddress() {
        open();
        menu(hub.getString(R.string.terms));
        assertTrue(dialogText().contains("Contact hub@example.org to purchase"));
        // The contact placeholder must be replaced, not left beside the filled text.
        assertFalse(dialogText().contains("{CONTACT}"));
    }

    @Test
    public void updateCheckFindsAndInstallsTheNewerVersion() {
        // Only the first field is set, pointing the update feed at the test server; the other four
        // stay empty.
        Cfg.setForTest(base + "/feed/", "", "", "", "");
        allowInstalls();
        open();
        // The quiet check at start keeps what it found for the menu entry.
        waitFor(() -> UpdateCheck.versionLine(hub).equals("1.11 → 1.12"));
        // The entry's label joins the availability text and the version pair, so it matches only
        // after the start-up check stored its result.
        menu(hub.getString(R.string.uc_available) + " · 1.11 → 1.12");
        waitFor(() -> dialogText().contains(hub.getString(R.string.uc_newer, "1.12", "1.11")));
        tapInDialog(hub.getString(R.string.install));
        waitFor(() -> Store.downloads(hub, "hub").contains("app.hub.apk"));

        // With the server stopped, the check from the menu fails and the dialog shows the failure
        // text.
        server.stop();
        menu(hub.getString(R.string.uc_available));
        waitFor(() -> dialogText().contains(hub.getString(R.string.uc_failed)));
    }

    @Test
    public void aboutShowsPaymentsOnlyWhereSetAndOpensThem() {
        open();
        menu(hub.getString(R.string.about));
        String about = dialogText();
        // The tagline and the version sit on consecutive lines.
        assertTrue(about, about.contains("Hub") && about.contains(hub.getString(R.string.tagline) + "\n1.11"));
        // Neither payment entry appears while their Cfg fields are empty, and the update check
        // reports that no feed is set.
        assertFalse(about.contains("Swish") || about.contains("Vipps"));
        tapInDialog("Check for updates");
        assertTrue(dialogText().contains(hub.getString(R.string.uc_no_feed)));

        // The second and third fields set the two payment numbers.
        Cfg.setForTest("", "123 456 78 90", "98765", "", "");
        menu(hub.getString(R.string.about));
        tapInDialog("Swish");
        // Without the first payment app installed, tapping its entry only toasts.
        assertEquals("Swish is not installed on this phone.", toast());
        installed(Pay.SWISH, "3.0");
        tapInDialog("Swish");
        // The payment link carries JSON in its data parameter, so it is decoded before checking
        // that the number lost its spaces and the payee is the hub.
        String pay = Uri.decode(started().getDataString());
        assertTrue(pay, pay.startsWith("swish://payment?data=") && pay.contains("\"1234567890\"")
                && pay.contains("\"Hub\""));

        installed(Pay.VIPPS, "2.0");
        launchable(Pay.VIPPS);
        tapInDialog("Vipps");
        // The second payment app is launched by package, its number goes to the clipboard, and a
        // toast follows.
        assertEquals(Pay.VIPPS, started().getComponent().getPackageName());
        ClipboardManager clip = (ClipboardManager) hub.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("98765", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(toast().startsWith("Vipps opened."));
    }
}
