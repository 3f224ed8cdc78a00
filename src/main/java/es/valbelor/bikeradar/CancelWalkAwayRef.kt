/*
 * Wraps cancelling the walk-away notification as a no-argument action that can be passed around.
 */
package es.valbelor.bikeradar

private class CancelWalkAwayRef(private val notifications: ServiceNotifications) : () -> Unit {
    override fun invoke() = notifications.cancelWalkAway()
}
