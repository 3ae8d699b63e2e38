package app.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

// Results of PackageInstaller sessions: a confirmation to show, a finished
// install, a cancel or a failure.
public class InstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent intent) {
    // "pkg", "place" and "file" are extras of the intent the session was committed with.
    String pkg = intent.getStringExtra("pkg");
    if (pkg == null) pkg = "";
    // A missing status counts as a failure.
    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    switch (st) {
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        // The system asks the user to confirm: start its sheet directly.
        Intent ask = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Installer.notifyState(pkg, Installer.S_ASK, "");
        // With no intent the state stays "ask" and nothing is shown.
        if (ask != null) {
          // A receiver's context has no task, so the sheet must start in a new one.
          ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try { c.startActivity(ask); }
          catch (RuntimeException e) {
            // The sheet can't be brought up: say so.
            Installer.notifyState(pkg, Installer.S_FAILED, String.valueOf(e.getMessage()));
          }
        }
        break;
      case PackageInstaller.STATUS_SUCCESS:
        // The downloaded file is no longer needed once installed. The place
        // comes along, so only that place's file is deleted.
        String place = intent.getStringExtra("place");
        String file = intent.getStringExtra("file");
        // Both extras are needed; without them the file stays and is not marked installed.
        if (place != null && file != null) {
          Downloads.fileOf(c, place, file).delete();
          Downloads.mark(c, place, file, Downloads.INSTALLED);
        }
        Installer.notifyState(pkg, Installer.S_DONE, "");
        break;
      case PackageInstaller.STATUS_FAILURE_ABORTED:
        // The user cancelled at the prompt.
        Installer.notifyState(pkg, Installer.S_FAILED, c.getString(R.string.err_cancelled));
        break;
      default:
        Installer.notifyState(pkg, Installer.S_FAILED,
            msg != null ? msg : c.getString(R.string.err_install, st));
        break;
    }
  }
}
