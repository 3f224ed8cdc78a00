/*
 * What an alert sound player can play, and the cues the ride logic asks for. playCue and
 * playPreviewCue (CuePlayback.kt) turn a cue or a preview key into one of these calls.
 */
package es.valbelor.bikeradar

interface CuePlayer {
    /** [count] short beeps: more beeps for a nearer or faster vehicle. */
    fun play(count: Int)
    fun playClear()
    fun playUrgent()
    fun playRadarDropped()
    fun playRadarReconnected()
}

sealed class AlertCue {
    data class Beep(val count: Int) : AlertCue()
    data object Clear : AlertCue()
    data object Urgent : AlertCue()
    data object Silence : AlertCue()
}
