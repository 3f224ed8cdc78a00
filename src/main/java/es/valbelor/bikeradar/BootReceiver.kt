/*
 * Handles boot-completed and package-replaced broadcasts by asking ServiceAutoStart to start the
 * service. It then writes one log line with the outcome and the permission, first-run and enabled
 * flags.
 */
package es.valbelor.bikeradar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import es.valbelor.bikeradar.data.Prefs

/**
 * Starts [BikeRadarService] on device boot / after app update, if
 * [ServiceAutoStart] allows it, and logs which conditions held.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action or any other action returns before prefs are read.
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        val prefs = Prefs(context)
        // Logs the individual conditions so it is visible which one
        // kept the service from starting.
        val started = ServiceAutoStart.INSTANCE.startIfAllowed(context, prefs)
        val permitted = Permissions.INSTANCE.hasRequiredForService(context)
        val firstRun = prefs.firstRunComplete
        val enabled = prefs.serviceEnabled
        // Example: "android.intent.action.BOOT_COMPLETED: started=false first_run_complete=true
        // service_enabled=true permitted=false".
        val message = StringBuilder(action)
            .append(": started=").append(started)
            .append(" first_run_complete=").append(firstRun)
            .append(" service_enabled=").append(enabled)
            .append(" permitted=").append(permitted)
            .toString()
        // The warning is raised only when setup is finished and the service is switched on.
        // Missing permissions before first run, or with the service disabled, are logged at debug
        // level.
        if (!permitted && prefs.firstRunComplete && prefs.serviceEnabled) {
            // The service is enabled but the required permissions
            // are missing.
            Log.w(TAG, message)
        } else {
            Log.d(TAG, message)
        }
    }

    companion object {
        private const val TAG = "BikeRadar.Boot"
    }
}
