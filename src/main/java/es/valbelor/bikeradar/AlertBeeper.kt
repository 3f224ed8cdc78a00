/*
 * Plays the alert cues as tones on the notification stream through a ToneGenerator, built on first
 * use at the current volume and built again after a volume change. A cue of several tones is laid
 * out on the main looper, and a new cue replaces whatever is still pending. callInProgress tells
 * whether the phone is in a call, so that callers can keep quiet during one.
 */
package es.valbelor.bikeradar

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import androidx.core.os.HandlerCompat
import java.util.concurrent.Executor
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class AlertBeeper(context: Context) : CuePlayer {
    private val handler = Handler(context.mainLooper)
    private val cueToken = Any()
    private var volumePct = 100
    private var tone: ToneGenerator? = null
    private var released = false

    override fun play(count: Int) = tones(ToneGenerator.TONE_PROP_BEEP, count, 150)
    override fun playClear() = tones(ToneGenerator.TONE_PROP_ACK, 1, 300)
    override fun playUrgent() = tones(ToneGenerator.TONE_CDMA_HIGH_L, 3, 120)
    override fun playRadarDropped() = tones(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 1, 600)
    override fun playRadarReconnected() = tones(ToneGenerator.TONE_PROP_PROMPT, 1, 300)

    /** Volume of the next tones, 0 to 100 percent. */
    fun setVolumePct(pct: Int) {
        handler.post {
            volumePct = pct.coerceIn(0, 100)
            tone?.release()
            tone = null
        }
    }

    /** Drops pending tones and frees the generator; later cues play nothing. */
    fun release() {
        handler.removeCallbacksAndMessages(cueToken)
        handler.post {
            released = true
            tone?.release()
            tone = null
        }
    }

    /** [count] tones of [type], each [durationMs] long with a gap of 100 ms. */
    private fun tones(type: Int, count: Int, durationMs: Int) {
        handler.removeCallbacksAndMessages(cueToken)
        repeat(count) { i ->
            HandlerCompat.postDelayed(handler, { generator()?.startTone(type, durationMs) }, cueToken, i * (durationMs + 100L))
        }
    }

    private fun generator(): ToneGenerator? {
        if (released) return null
        // The platform refuses a generator when its audio resources are exhausted; the cue is then lost.
        return tone ?: runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, volumePct) }.getOrNull()
            .also { tone = it }
    }

    companion object {
        /**
         * Whether a phone or VoIP call holds the audio; the current state first, then each change.
         * Without an audio manager no call is seen.
         */
        fun callInProgress(audioManager: AudioManager?, executor: Executor): Flow<Boolean> = callbackFlow {
            fun inCall(mode: Int) = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
            trySend(audioManager != null && inCall(audioManager.mode))
            if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val listener = AudioManager.OnModeChangedListener { trySend(inCall(it)) }
                audioManager.addOnModeChangedListener(executor, listener)
                awaitClose { audioManager.removeOnModeChangedListener(listener) }
            } else {
                awaitClose()
            }
        }.distinctUntilChanged()
    }
}
