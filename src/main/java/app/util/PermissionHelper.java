package app.util;

import android.Manifest;
import android.app.Activity;

/** Permission calls; the request codes are the ones MainActivity answers (7 storage, 8 USB). */
public final class PermissionHelper {
    public static int checkPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 7);
    }

    public static void askPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 8);
    }
}
