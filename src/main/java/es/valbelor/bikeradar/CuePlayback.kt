/*
 * Turns an AlertCue or a preview key into the matching CuePlayer call.
 */
package es.valbelor.bikeradar

fun playCue(
    player: CuePlayer,
    cue: AlertCue,
) {
    // The when covers every cue, and Silence makes no call at all. Beep forwards its count, so a
    // Beep of 2 calls play(2).
    when (cue) {
        is AlertCue.Beep -> player.play(cue.count)
        AlertCue.Clear -> player.playClear()
        AlertCue.Urgent -> player.playUrgent()
        AlertCue.Silence -> Unit
    }
}

/**
 * Plays a preview cue selected by its key. Unknown keys and null arguments are ignored.
 */
fun playPreviewCue(
    key: String?,
    player: CuePlayer?,
) {
    if (player == null || key == null) return
    // Each beepN key plays N beeps, the same as an AlertCue.Beep with that count.
    when (key) {
        "beep1" -> player.play(1)
        "beep2" -> player.play(2)
        "beep3" -> player.play(3)
        "urgent" -> player.playUrgent()
        "clear" -> player.playClear()
        "reconnected" -> player.playRadarReconnected()
        "dropped" -> player.playRadarDropped()
    }
}
