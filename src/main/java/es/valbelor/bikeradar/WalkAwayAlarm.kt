/*
 * The walk-away alarm sound: the device's alarm ringtone, looping on the alarm stream from start
 * until stop. A second start while it sounds changes nothing.
 */
package es.valbelor.bikeradar

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager

class WalkAwayAlarm(private val context: Context) {
    private var ringtone: Ringtone? = null

    fun start() {
        if (ringtone != null) return
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
            audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            isLooping = true
            play()
        }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
    }
}
