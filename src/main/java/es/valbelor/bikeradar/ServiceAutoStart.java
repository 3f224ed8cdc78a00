/*
 * Starts the radar foreground service through one shared instance, and only after first run is
 * complete, the service is enabled and the required permissions are held.
 */
package es.valbelor.bikeradar;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import es.valbelor.bikeradar.data.Prefs;

public final class ServiceAutoStart {
    public static final ServiceAutoStart INSTANCE = new ServiceAutoStart();

    private ServiceAutoStart() {
    }

    public final boolean startIfAllowed(Context context, Prefs prefs) {
        // The checks short-circuit, so the permission query runs only when both stored flags pass,
        // and any failure returns false without starting anything.
        if (!prefs.getFirstRunComplete() || !prefs.getServiceEnabled()
                || !Permissions.INSTANCE.hasRequiredForService(context)) {
            return false;
        }
        Intent serviceIntent = new Intent(context, BikeRadarService.class);
        ContextCompat.startForegroundService(context, serviceIntent);
        return true;
    }
}
