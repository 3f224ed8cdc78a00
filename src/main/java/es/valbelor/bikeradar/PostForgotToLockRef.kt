/*
 * Turns posting the forgot-to-lock notification into a reusable no-argument action.
 */
package es.valbelor.bikeradar

private class PostForgotToLockRef(private val notifications: ServiceNotifications) : () -> Unit {
    override fun invoke() = notifications.postForgotToLock()
}
