package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import uk.co.evrelin.iptv.MainActivity;

/**
 * Result of an install session (uk.co.evrelin.iptv.INSTALL_RESULT): a pending user action opens
 * the installer's confirm screen; a failure reaches the page as update-error, and the error page
 * while the app is blocked.
 */
public final class InstallReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public InstallReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String message = String.valueOf(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            activity.sendNativeEvent("update-error", message);
            if (activity.integrityFailed) {
                activity.showErrorPage("Install failed (" + message + ").<br>Press <b>OK</b> to try again.", "#ff8a8a");
            }
        }
    }
}
