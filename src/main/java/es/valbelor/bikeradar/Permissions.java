/*
 * Checks the runtime permissions the service needs. missingForService reports the first missing
 * group, checking nearby devices before notifications, or returns null when all are granted.
 * hasRequiredForService fails only on the nearby-device group, so missing notifications still
 * count as enough.
 */
package es.valbelor.bikeradar;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public final class Permissions {
    public static final Permissions INSTANCE = new Permissions();

    public final MissingPermission missingForService(Context context) {
        Objects.requireNonNull(context);
        if (!missingForService$granted(context, "android.permission.BLUETOOTH_SCAN") || !missingForService$granted(context, "android.permission.BLUETOOTH_CONNECT")) {
            return MissingPermission.NEARBY_DEVICES;
        }
        if (notificationsGranted(context)) {
            return null;
        }
        return MissingPermission.NOTIFICATIONS;
    }

    public final boolean hasRequiredForService(Context context) {
        Objects.requireNonNull(context);
        return missingForService(context) != MissingPermission.NEARBY_DEVICES;
    }

    public static final boolean missingForService$granted(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public final boolean notificationsGranted(Context context) {
        Objects.requireNonNull(context);
        // Notification posting became a runtime permission at API 33, so older devices count as
        // granted.
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
    }
}
