/*
 * Turns cancelling the forgot-to-lock notification into a reusable no-argument action.
 */
package es.valbelor.bikeradar

private class CancelForgotToLockRef(private val notifications: ServiceNotifications) : () -> Unit {
    override fun invoke() = notifications.cancelForgotToLock()
}
