/*
 * Checks the runtime permissions the service needs. missingForService reports the first missing
 * group, checking nearby devices before notifications, or returns null when all are granted.
 * hasRequiredForService fails only on the nearby-device group, so missing notifications still
 * count as enough.
 */
package es.valbelor.bikeradar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public final class Permissions {
    public static final Permissions INSTANCE = new Permissions();

    public final MissingPermission missingForService(Context context) {
        Objects.requireNonNull(context);
        if (!isGranted(context, "android.permission.BLUETOOTH_SCAN") || !isGranted(context, "android.permission.BLUETOOTH_CONNECT")) {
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

    public static final boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean notificationsGranted(Context context) {
        Objects.requireNonNull(context);
        // Notification posting became a runtime permission at API 33, so older devices count as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }
}
