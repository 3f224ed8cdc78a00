/*
 * Exposes starting the walk-away alarm as a no-argument action that can be passed around.
 */
package es.valbelor.bikeradar

private class WalkAwayStartRef(private val alarm: WalkAwayAlarm) : () -> Unit {
    override fun invoke() = alarm.start()
}
