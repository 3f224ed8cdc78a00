/*
 * Describes an overlay strip by its edge and width in dp, and turns it into the WindowManager
 * layout used to attach it. The companion supplies the preset strips. Equality depends only on
 * edge and width, so two presets are equal when they would give the same strip.
 */
package es.valbelor.bikeradar

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager

/**
 * Where the overlay strip sits (which edge) and how wide it is, in dp.
 */
class OverlayGeometry(val edge: OverlayEdge, val widthDp: Int) {

    /**
     * The horizontal edge is combined with TOP, and the full-height layout then pins the strip
     * along that edge.
     */
    val gravity: Int
        get() = (
            when (edge) {
                OverlayEdge.LEFT -> Gravity.LEFT
                OverlayEdge.RIGHT -> Gravity.RIGHT
            }
            ) or Gravity.TOP

    /**
     * The result is truncated toward zero: 130 dp at density 2.625 is 341.25, so 341 px.
     */
    fun widthPx(density: Float): Int = (widthDp * density).toInt()

    /**
     * The layout the overlay is attached with: full height at this edge, neither
     * focusable nor touchable, so touches go through to what is below it.
     */
    fun layoutParams(density: Float, alpha: Float): WindowManager.LayoutParams = WindowManager.LayoutParams(
        widthPx(density),
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = this@OverlayGeometry.gravity
        // Zero offsets keep the strip flush with its gravity edge and with the top.
        x = 0
        y = 0
        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        // "this." targets the layout's own alpha, because the parameter has the same name.
        this.alpha = alpha
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OverlayGeometry) return false
        if (edge != other.edge) return false
        return widthDp == other.widthDp
    }

    override fun hashCode(): Int {
        var result = edge.hashCode()
        result = 31 * result + widthDp.hashCode()
        return result
    }

    override fun toString(): String {
        return "OverlayGeometry(edge=$edge, widthDp=$widthDp)"
    }

    companion object {

        /**
         * A strip on one edge: 130 dp unless narrow; a narrow strip is 80 dp, or 48 dp
         * when compact.
         */
        fun strip(leftHand: Boolean, narrow: Boolean, compact: Boolean): OverlayGeometry = OverlayGeometry(edge(leftHand), if (narrow) (if (compact) 48 else 80) else 130)

        /**
         * The [strip] preset with its edge and narrowness fixed, taking only compact.
         */
        fun stripLayout(leftHand: Boolean, narrow: Boolean): (Boolean) -> OverlayGeometry {
            // strip is called again for each compact value. For example, stripLayout(true,
            // true)(true) gives a 48 dp LEFT strip.
            return { compact -> strip(leftHand, narrow, compact) }
        }

        /**
         * A 130 dp strip on one edge.
         */
        fun banner(leftHand: Boolean): OverlayGeometry = OverlayGeometry(edge(leftHand), 130)

        /**
         * leftHand puts the strip on the left edge.
         */
        fun edge(leftHand: Boolean): OverlayEdge = if (leftHand) OverlayEdge.LEFT else OverlayEdge.RIGHT
    }
}
