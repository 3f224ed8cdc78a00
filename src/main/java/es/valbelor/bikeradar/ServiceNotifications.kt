/*
 * The service's notifications: the ongoing one that keeps it in the foreground, on a quiet channel,
 * and the walk-away and forgot-to-lock alarms, on the walk-away channel whose Do Not Disturb bypass
 * the radar settings read. Each notification opens the app.
 */
package es.valbelor.bikeradar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

class ServiceNotifications(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Channels are created on each construction; for an id that already exists, Android keeps the
     * user's importance and other settings and updates only the name.
     */
    init {
        manager.createNotificationChannel(
            NotificationChannel(SERVICE_CHANNEL, context.getString(R.string.notif_service_channel), NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(WALKAWAY_CHANNEL, context.getString(R.string.notif_walkaway_channel), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Ongoing, so the user cannot swipe it away while the service runs in the foreground.
     */
    fun foreground(): Notification =
        build(SERVICE_CHANNEL, R.string.notif_service_title, R.string.notif_service_text).setOngoing(true).build()

    /**
     * Both kinds post under WALKAWAY_ID, so a new alarm replaces the one showing, and
     * cancelWalkAway clears either.
     */
    fun postWalkAway(kind: WalkAwayAlarmKind) {
        val (title, text) = when (kind) {
            WalkAwayAlarmKind.WALK_AWAY -> R.string.notif_walkaway_title to R.string.notif_walkaway_text
            WalkAwayAlarmKind.RADAR_LEFT_ON -> R.string.notif_radar_left_on_title to R.string.notif_radar_left_on_text
        }
        manager.notify(WALKAWAY_ID, build(WALKAWAY_CHANNEL, title, text).setCategory(Notification.CATEGORY_ALARM).build())
    }

    fun cancelWalkAway() = manager.cancel(WALKAWAY_ID)

    /**
     * Shares the walk-away channel but has its own id, so it survives cancelWalkAway and can show
     * alongside a walk-away alarm.
     */
    fun postForgotToLock() =
        manager.notify(FORGOT_TO_LOCK_ID, build(WALKAWAY_CHANNEL, R.string.notif_forgot_lock_title, R.string.notif_forgot_lock_text).build())

    fun cancelForgotToLock() = manager.cancel(FORGOT_TO_LOCK_ID)

    private fun build(channel: String, title: Int, text: Int): Notification.Builder {
        // With request code 0 and the same launch intent, every notification carries an equal
        // PendingIntent. When the package has no launch intent, the content intent stays null and
        // tapping opens nothing.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        return Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(text))
            .setContentIntent(open)
    }

    private companion object {
        const val SERVICE_CHANNEL = "bike_radar_service"
        /**
         * Android keys a channel's user settings by its id, so a different id yields a new channel
         * with default settings.
         */
        const val WALKAWAY_CHANNEL = "bike_radar_walkaway_v3"
        const val WALKAWAY_ID = 2
        const val FORGOT_TO_LOCK_ID = 3
    }
}
