package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import uk.co.evrelin.iptv.VoiceService;

/** API 29+: starts a service in the foreground as a data sync, id 2 for voice and 1 for recording. */
public final class ForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(service instanceof VoiceService ? 2 : 1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
