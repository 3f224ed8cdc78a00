/*
 * Decides when the light write-failure tone may sound, and plays it. lightFailToneQuiet merges a
 * caller flag, a timed pause from stored preferences and the call state into one flow that is true
 * only while all three are clear. playLightFailTone plays one short tone and swallows any error
 * except cancellation.
 */
package es.valbelor.bikeradar

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import es.valbelor.bikeradar.data.Prefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Guard for the light write-failure tone.
 *
 * Combines three inputs and emits true only while none of them is set:
 *  - [suppressed], the caller-supplied flag.
 *  - a pause window that is still open according to the stored
 *    pausedUntilEpochMs in [prefs].
 *  - a live call reported by the audio manager.
 *
 * [wallClock] is injected so the pause window can be evaluated without the
 * system clock.
 */
fun lightFailToneQuiet(
    context: Context,
    prefs: Prefs,
    wallClock: () -> Long,
    suppressed: Flow<Boolean>,
): Flow<Boolean> {
    // Emits whether a pause window is still open right now and re-emits false
    // exactly at the window's end, so the derived flag flips as soon as the
    // window closes even though the stored end time itself does not change.
    val paused = channelFlow {
        // collectLatest cancels a pending delay when a new snapshot arrives, so a changed pause
        // restarts the timer; e.g. pausedUntil 10000 at clock 4000 gives remaining 6000, sends
        // true, waits 6s, then sends false.
        prefs.flow.collectLatest { snapshot ->
            val remaining = snapshot.pausedUntilEpochMs - wallClock()
            send(remaining > 0)
            // An ended or zero window sends false once and sets no timer.
            if (remaining <= 0) return@collectLatest
            delay(remaining)
            send(false)
        }
    }
    val audioManager = context.getSystemService(AudioManager::class.java)!!
    return combine(
        suppressed,
        paused,
        AlertBeeper.callInProgress(audioManager, context.mainExecutor),
    ) { off, pause, call ->
        !off && !pause && !call
    }
}

/**
 * One short failure tone on the notification stream, distinct from the
 * connect cadence.
 */
suspend fun playLightFailTone(tag: String, name: String) {
    var tg: ToneGenerator? = null
    try {
        // Volume 80 is on ToneGenerator's 0 to 100 scale.
        tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        tg.startTone(ToneGenerator.TONE_PROP_NACK, 400)
        // Waiting 600ms lets the 400ms tone finish before finally releases the generator.
        delay(600)
    } catch (e: CancellationException) {
        // Rethrown so the coroutine is cancelled rather than logged as a tone failure.
        throw e
    } catch (e: Exception) {
        Log.w(tag, "$name failure tone could not play: $e")
    } finally {
        // tg stays null if the constructor threw, so release runs only on a created generator.
        tg?.release()
    }
}
