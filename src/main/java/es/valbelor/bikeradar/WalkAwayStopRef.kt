/*
 * Exposes stopping the walk-away alarm as a no-argument action that can be passed around.
 */
package es.valbelor.bikeradar

private class WalkAwayStopRef(private val alarm: WalkAwayAlarm) : () -> Unit {
    override fun invoke() = alarm.stop()
}
