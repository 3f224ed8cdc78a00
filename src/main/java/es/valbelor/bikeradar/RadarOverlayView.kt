/*
 * The view the overlay host puts over other apps. As the strip it draws the vehicles of the last
 * rendered RadarState from the top of the strip (the far end of the visual range) down to the
 * rider, each as a box coloured by its threat level, with its span, width and alphas from
 * RadarThreatRender; a state that overlayRenderEquivalent calls equal to the shown one is not
 * redrawn. As the reconnect banner it draws a pill for the reconnecting variant instead.
 */
package es.valbelor.bikeradar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import es.valbelor.bikeradar.RadarLinkVisualDecider.LinkVisual
import es.valbelor.bikeradar.RadarThreatRender.adaptiveSpeedBands
import es.valbelor.bikeradar.RadarThreatRender.boxAlphas
import es.valbelor.bikeradar.RadarThreatRender.boxHalfWidthPx
import es.valbelor.bikeradar.RadarThreatRender.boxSpanM
import es.valbelor.bikeradar.RadarThreatRender.distToYFraction
import es.valbelor.bikeradar.RadarThreatRender.drawnStripHeightPx
import es.valbelor.bikeradar.RadarThreatRender.fadesWithDistance
import es.valbelor.bikeradar.RadarThreatRender.threatLevelFor
import es.valbelor.bikeradar.data.Prefs
import kotlin.math.roundToInt

class RadarOverlayView(context: Context) : View(context) {
    private val prefs by lazy { Prefs(context) }
    private val dp = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shown: RadarState? = null
    private var reconnecting: LinkVisual? = null

    /** Shows [state], unless it draws the same as the state already shown. */
    fun render(state: RadarState) {
        shown?.let { if (overlayRenderEquivalent(it, state)) return }
        shown = state
        invalidate()
    }

    fun setReconnecting(visual: LinkVisual) {
        if (visual == reconnecting) return
        reconnecting = visual
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        reconnecting?.let { return drawBanner(canvas, it) }
        val state = shown ?: return
        val w = width.toFloat()
        val rangeM = prefs.visualMaxDistanceM
        val h = drawnStripHeightPx(height.toFloat(), prefs.overlayHeightPercent, 80 * dp)
        paint.style = Paint.Style.FILL
        paint.color = STRIP_BACKGROUND
        canvas.drawRect(0f, 0f, w, h, paint)
        val riderKmh = state.bikeSpeedMs?.takeIf { state.source.hasRiderSpeed }?.let { (it * 3.6f).roundToInt() }
        val bands = adaptiveSpeedBands(riderKmh)
        val fade = fadesWithDistance(prefs.overlayFadeDistant, state.source)
        for (v in state.vehicles) {
            val span = boxSpanM(v.distanceM.toFloat(), v.templateLengthM)
            val yNear = h * (1 - distToYFraction(span.first, rangeM))
            val yFar = h * (1 - distToYFraction(span.second, rangeM))
            val half = boxHalfWidthPx(w, 4 * dp, 16 * dp, v.templateLengthM, v.templateWidthM, yNear - yFar, 6 * dp)
            val colour = when (threatLevelFor(v, state.source, bands, rangeM)) {
                ThreatLevel.SAFE -> SAFE
                ThreatLevel.WARNING -> WARNING
                ThreatLevel.DANGER -> DANGER
            }
            val alphas = boxAlphas(v.distanceM.toFloat(), rangeM, fade)
            val left = w / 2 - half
            val right = w / 2 + half
            paint.color = colour
            paint.style = Paint.Style.FILL
            paint.alpha = alphas.fill
            canvas.drawRect(left, yFar, right, yNear, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2 * dp
            paint.alpha = alphas.stroke
            canvas.drawRect(left, yFar, right, yNear, paint)
            // The tail trails from the box's near end towards the rider.
            paint.alpha = alphas.tail
            canvas.drawLine(w / 2, yNear, w / 2, minOf(yNear + 12 * dp, h), paint)
        }
    }

    private fun drawBanner(canvas: Canvas, visual: LinkVisual) {
        if (visual == LinkVisual.LIVE) return
        val top = 48 * dp
        paint.style = Paint.Style.FILL
        paint.color = if (visual == LinkVisual.RECONNECTING) WARNING else DANGER
        canvas.drawRoundRect(8 * dp, top, width - 8 * dp, top + 40 * dp, 20 * dp, 20 * dp, paint)
        paint.color = Color.BLACK
        paint.textSize = 14 * dp
        paint.textAlign = Paint.Align.CENTER
        val text = context.getString(
            if (visual == LinkVisual.RECONNECTING) R.string.overlay_reconnecting else R.string.overlay_reconnecting_long
        )
        canvas.drawText(text, width / 2f, top + 25 * dp, paint)
    }

    private companion object {
        const val STRIP_BACKGROUND = 0x66000000
        val SAFE = Color.rgb(46, 160, 67)
        val WARNING = Color.rgb(255, 176, 0)
        val DANGER = Color.rgb(220, 38, 38)
    }
}
