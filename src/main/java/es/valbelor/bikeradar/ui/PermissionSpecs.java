/*
 * Defines the ordered permission requests the UI shows and checks whether each is currently
 * granted. The list is fixed at class load: nearby devices (required) first, notifications only on
 * API 33 and above, then overlay and coarse location. isSpecGranted treats an empty permission
 * list as the overlay entry and asks Settings; otherwise it requires every listed runtime
 * permission.
 */
package es.valbelor.bikeradar.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import es.valbelor.bikeradar.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public abstract class PermissionSpecs {
    @NotNull
    public static final List<PermissionSpec> PERMISSIONS;

    static {
        List<PermissionSpec> list = CollectionsKt.createListBuilder();
        // Scan and connect are requested together, so this entry counts as granted only when both
        // are.
        list.add(new PermissionSpec(CollectionsKt.listOf((new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"})), R.string.permission_nearby_title, R.string.permission_nearby_rationale, true, Integer.valueOf(R.string.permission_mark_required)));
        // Below API 33 the notifications entry is left out entirely, so the list has three entries
        // instead of four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(new PermissionSpec(CollectionsKt.listOf("android.permission.POST_NOTIFICATIONS"), R.string.permission_notifications_title, R.string.permission_notifications_rationale, false, Integer.valueOf(R.string.permission_mark_recommended_notifications)));
        }
        // The empty permission list is the marker isSpecGranted uses to route this entry to the
        // overlay check.
        list.add(new PermissionSpec(CollectionsKt.emptyList(), R.string.permission_overlay_title, R.string.permission_overlay_rationale, false, Integer.valueOf(R.string.permission_mark_recommended)));
        list.add(new PermissionSpec(CollectionsKt.listOf("android.permission.ACCESS_COARSE_LOCATION"), R.string.permission_location_title, R.string.permission_location_rationale, false, Integer.valueOf(R.string.common_optional)));
        PERMISSIONS = CollectionsKt.build(list);
    }

    @NotNull
    public static final List<PermissionSpec> getPERMISSIONS() {
        return PERMISSIONS;
    }

    /**
     * Grant state of one request (every permission in it granted), read from the current system state. An overlay
     * request (empty [PermissionSpec.getPermissions]) queries the overlay special access instead of the runtime
     * permission model.
     */
    public static final boolean isSpecGranted(@NotNull Context context, @NotNull PermissionSpec spec) {
        if (spec.getPermissions().isEmpty()) {
            return Settings.canDrawOverlays(context);
        }
        List<String> permissions = spec.getPermissions();
        if (permissions != null && permissions.isEmpty()) {
            return true;
        }
        for (String permission : permissions) {
            // The first permission not granted ends the loop with false.
            if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }
}
