/*
 * Host for the radar overlay view: it creates, attaches and detaches the view, and attach returns
 * a Throwable instead of declaring one.
 */
package es.valbelor.bikeradar;

import kotlin.Pair;

public interface OverlayHost {
    Pair<Integer, Float> appliedWidthDpAndAlpha();

    Throwable attach(RadarOverlayView view);

    boolean canDrawOverlays();

    RadarOverlayView createView();

    void detach(RadarOverlayView view);

    void setRangeOnly(boolean rangeOnly);
}
