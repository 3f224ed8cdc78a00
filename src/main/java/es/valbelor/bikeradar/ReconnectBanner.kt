/*
 * Shows or hides a reconnect overlay based on the link state passed to show, and hides it whenever
 * radarStreaming reports true. At most one view is held. show updates it in place, or, when there
 * is none, creates and attaches one through host. remove detaches it. lastAttachFailure carries
 * the outcome between calls, so each distinct failure reaches clog and journal once.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.RadarLinkVisualDecider.LinkVisual

/**
 * The reconnect affordance as an overlay pill drawn over whatever app is in front.
 * Attaches and detaches its [RadarOverlayView] through [OverlayHost]; callers only
 * report [LinkVisual] transitions via [show]/[remove].
 *
 * Two failure modes, two messages: overlay permission not granted, and an attach
 * failure reported by [OverlayHost.attach]. Both go to clog and the journal.
 */
class ReconnectBanner(
    private val host: OverlayHost,
    private val radarStreaming: () -> Boolean,
    private val clog: (String) -> Unit,
    private val journal: (String) -> Unit,
) {
    private var view: RadarOverlayView? = null

    // Last attach failure key, tracked separately from [view], so an unchanged
    // failure is logged and journaled only once instead of on every call.
    private var lastAttachFailure: String? = null

    fun show(visual: LinkVisual) {
        // The overlay clears whenever the radar is streaming, whatever the caller
        // passed in.
        val effective = if (radarStreaming()) LinkVisual.LIVE else visual
        if (effective == LinkVisual.LIVE) {
            // Clearing the key here means a failure that recurs after the link went live is logged
            // again.
            lastAttachFailure = null
            view?.let {
                view = null
                host.detach(it)
                clog("# reconnect_banner hidden")
            }
            return
        }
        // An existing view is only updated. Creation and attach are retried on every non-LIVE call
        // while view is null.
        view?.setReconnecting(effective) ?: run {
            val fresh = if (host.canDrawOverlays()) host.createView() else null
            val error = fresh?.let {
                it.setReconnecting(effective)
                host.attach(it)
            }
            // Three outcomes: shown, no overlay permission, or attach failure
            // keyed by the exception's class name.
            val failureKey = when {
                fresh == null -> "no-permission"
                // Two IllegalStateException failures in a row share one key, so the second is
                // silent. A different exception class logs again.
                error != null -> error::class.java.name
                else -> null
            }
            if (failureKey == null) {
                // view is set only after attach returned no error, so detach is never called on a
                // view that failed to attach.
                view = fresh
                clog("# reconnect_banner shown variant=$effective")
            } else if (failureKey != lastAttachFailure) {
                // Edge-stable: the same failure repeated is not logged again.
                if (error != null) {
                    clog("# reconnect_banner addView failed: $error")
                    journal("reconnect banner not shown: ${error::class.java.simpleName}")
                } else {
                    clog("# reconnect_banner: SYSTEM_ALERT_WINDOW not granted")
                    journal("reconnect banner not shown: overlay permission not granted")
                }
            }
            // This runs on every path, so a success resets the key to null.
            lastAttachFailure = failureKey
        }
    }

    fun remove() {
        view?.let(host::detach)
        view = null
    }
}
