/*
 * The service's OverlayHost: puts one RadarOverlayView over other apps through WindowManager. The
 * strip's geometry comes from the layout last set, given whether the radar reports distance only
 * (the compact strip); a change of layout or of that flag moves an attached view at once. The
 * window's alpha is read from the supplier at each placement.
 */
package es.valbelor.bikeradar

import android.content.Context
import android.provider.Settings
import android.view.WindowManager

class WindowOverlayHost(private val context: Context, private val alpha: () -> Float) : OverlayHost {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var layout: (Boolean) -> OverlayGeometry = OverlayGeometry.stripLayout(false, false)
    private var rangeOnly = false
    private var attached: RadarOverlayView? = null
    private var applied: Pair<Int, Float>? = null

    fun setLayout(layout: (Boolean) -> OverlayGeometry) {
        this.layout = layout
        relayout()
    }

    fun setGeometry(geometry: OverlayGeometry) = setLayout { geometry }

    override fun setRangeOnly(rangeOnly: Boolean) {
        this.rangeOnly = rangeOnly
        relayout()
    }

    override fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(context)

    override fun createView(): RadarOverlayView = RadarOverlayView(context)

    override fun attach(view: RadarOverlayView): Throwable? = runCatching {
        windowManager.addView(view, params())
        attached = view
    }.exceptionOrNull()?.also { applied = null }

    override fun detach(view: RadarOverlayView) {
        runCatching { windowManager.removeViewImmediate(view) }
        if (attached === view) {
            attached = null
            applied = null
        }
    }

    /** Width in dp and alpha of the attached view's window, or null while none is attached. */
    override fun appliedWidthDpAndAlpha(): Pair<Int, Float>? = applied

    private fun params(): WindowManager.LayoutParams {
        val geometry = layout(rangeOnly)
        val a = alpha()
        applied = geometry.widthDp to a
        return geometry.layoutParams(context.resources.displayMetrics.density, a)
    }

    private fun relayout() {
        val view = attached ?: return
        runCatching { windowManager.updateViewLayout(view, params()) }
    }
}
