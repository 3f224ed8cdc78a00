/*
 * Adapts a ServiceNotifications instance into a function value that posts a walk-away alarm.
 */
package es.valbelor.bikeradar

// Function reference to [ServiceNotifications.postWalkAway].
class PostWalkAwayReference(private val receiver: ServiceNotifications) :
    (WalkAwayAlarmKind) -> Unit {
    override fun invoke(kind: WalkAwayAlarmKind) {
        receiver.postWalkAway(kind)
    }
}
