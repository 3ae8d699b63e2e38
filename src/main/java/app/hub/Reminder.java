/*
 * Schedules an inexact repeating alarm whose interval comes from Store.remindDays. When that
 * alarm's broadcast reaches this receiver, it posts a notification that opens MainActivity.
 * schedule reads the setting only when it is called, so it has to be called again after the days
 * change. clearNote removes the posted notification by its id. askPermission asks for the runtime
 * notification permission where the platform requires it.
 */
package app.hub;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The reminder to look for updates: an inexact repeating alarm every few days, whose broadcast
 * (this receiver) posts a notification that opens the Hub.
 */
public final class Reminder extends BroadcastReceiver {
    /**
     * A choice of 0 turns the reminder off, because schedule cancels the alarm for any value of 0
     * or less.
     */
    static final int[] CHOICES = {0, 7, 14, 30};
    private static final String CHANNEL = "reminder";
    private static final int NOTE = 1;

    /**
     * Request code 0 and the same explicit intent give a matching PendingIntent on every call. So
     * cancel finds the alarm set earlier, and a new setInexactRepeating replaces it instead of
     * adding a second one.
     */
    private static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, Reminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets the alarm for Store.remindDays, or cancels it at 0. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int days = Store.remindDays(c);
        if (days <= 0) {
            am.cancel(alarm(c));
            return;
        }
        // The int days times the long INTERVAL_DAY is computed as a long: 7 days gives 7 ×
        // 86,400,000 = 604,800,000 ms.
        long every = days * AlarmManager.INTERVAL_DAY;
        // The first firing comes one whole interval from now, not at once. RTC does not wake the
        // device; the alarm is delivered when the device next wakes.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + every, every, alarm(c));
    }

    @Override public void onReceive(Context c, Intent intent) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every broadcast. Creating one with an existing id does no
        // harm, and posting on Android 8 and later needs the channel to exist.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                c.getString(R.string.rem_title), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The fixed id NOTE makes a new reminder replace the previous one instead of stacking, and
        // clearNote cancels by that same id.
        nm.notify(NOTE, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_refresh)
                .setContentTitle(c.getString(R.string.rem_note_title))
                .setContentText(c.getString(R.string.rem_note_text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    static void clearNote(Context c) {
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
    }

    /** Android 13 and later ask for the notification permission. */
    static void askPermission(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
