/*
 * Pure helpers for drawing radar targets. They pick speed bands and grade threats by closing speed
 * or, without it, by distance. They also map distance to a vertical fraction and size, place and
 * fade the drawn boxes.
 */
package es.valbelor.bikeradar;

import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.ranges.RangesKt;

public abstract class RadarThreatRender {
    public static final SpeedBands FIXED_SPEED_BANDS = new SpeedBands(25, 50);

    public static final SpeedBands getFIXED_SPEED_BANDS() {
        return FIXED_SPEED_BANDS;
    }

    public static final SpeedBands adaptiveSpeedBands(Integer speedKmh) {
        if (speedKmh == null) {
            return FIXED_SPEED_BANDS;
        }
        // The first band is speed/2 + 15 with a floor of 10, and the second is speed + 30 with a
        // floor of 20. At 40 km/h this gives 35 and 70; at 20 km/h it equals the fixed 25 and 50.
        return new SpeedBands(RangesKt.coerceAtLeast((speedKmh.intValue() / 2) + 15, 10), RangesKt.coerceAtLeast(speedKmh.intValue() + 30, 20));
    }

    public static final ThreatLevel threatLevel(int closingKmh, SpeedBands speedBands) {
        Objects.requireNonNull(speedBands);
        // Lower bounds are inclusive: a closing speed equal to amber is already WARNING, and one
        // equal to red is DANGER.
        return closingKmh < speedBands.getAmberKmh() ? ThreatLevel.SAFE : closingKmh < speedBands.getRedKmh() ? ThreatLevel.WARNING : ThreatLevel.DANGER;
    }

    public static final ThreatLevel threatLevelFor(Vehicle vehicle, DataSource dataSource, SpeedBands speedBands, int rangeM) {
        Objects.requireNonNull(vehicle);
        Objects.requireNonNull(dataSource);
        Objects.requireNonNull(speedBands);
        if (dataSource.getHasClosingSpeed()) {
            return threatLevel(vehicle.getClosingKmh(), speedBands);
        }
        return threatLevelFromRange(vehicle.getDistanceM(), rangeM);
    }

    // Outer third of the range is safe, middle third a warning, inner third danger
    public static final ThreatLevel threatLevelFromRange(int distanceM, int rangeM) {
        int range = RangesKt.coerceAtLeast(rangeM, 1);
        int scaledDistance = distanceM * 3;
        int doubleRange = range << 1;
        // The range is floored at 1 first. With range 90, distance 61 gives 183 > 180, SAFE; 60
        // gives 180, WARNING; 30 gives 90, not above 90, DANGER.
        return scaledDistance > doubleRange ? ThreatLevel.SAFE : scaledDistance > range ? ThreatLevel.WARNING : ThreatLevel.DANGER;
    }

    public static final float distToYFraction(float distanceM, int rangeM) {
        // 0 at the rider and 1 at the range limit; distances beyond the range or below zero clamp
        // to the ends.
        return RangesKt.coerceIn(distanceM, 0.0f, rangeM) / rangeM;
    }

    public static final float drawnStripHeightPx(float heightPx, int percent, float minHeightPx) {
        // Height 1000, 5% and minimum 80 give 80. The full height stays the ceiling even when the
        // minimum exceeds it.
        return RangesKt.coerceAtMost(RangesKt.coerceAtLeast((percent * heightPx) / 100.0f, minHeightPx), heightPx);
    }

    // Places the mark left of the point if it fits, otherwise above it
    public static final Pair<Float, Float> radarBatteryMarkCentre(float x, float y, float offset, float radius) {
        float left = x - offset;
        // The mark fits when its left edge, left minus radius, is at or right of 0.
        return left - radius >= 0.0f ? TuplesKt.to(Float.valueOf(left), Float.valueOf(y)) : TuplesKt.to(Float.valueOf(x), Float.valueOf(y - offset));
    }

    public static final Pair<Float, Float> boxSpanM(float distanceM, float lengthM) {
        if (lengthM <= 0.0f) {
            return TuplesKt.to(Float.valueOf(distanceM), Float.valueOf(distanceM + 4.0f));
        }
        float halfLength = lengthM / 2.0f;
        // The span is centred on the distance, with the near end clamped at 0: distance 1 and
        // length 5 give 0 to 3.5.
        return TuplesKt.to(Float.valueOf(RangesKt.coerceAtLeast(distanceM - halfLength, 0.0f)), Float.valueOf(distanceM + halfLength));
    }

    public static final float boxWidthM(float widthM) {
        // The negated test also sends NaN to the 1.75 m default, and widths cap at 6 m.
        return RangesKt.coerceAtMost(!(widthM > 0.0f) ? 1.75f : widthM, 6.0f);
    }

    public static final float boxHalfWidthPx(float stripWidthPx, float minPxPerM, float maxPxPerM, float lengthM, float widthM, float lengthPx, float minHalfWidthPx) {
        // The scale is drawn length over real length (4 m when unknown), raised to the minimum and
        // then capped by the maximum, which wins if they conflict: 80 px over an unknown length
        // gives 20 px/m.
        float pxPerM = RangesKt.coerceAtMost(Math.max(minPxPerM, lengthPx / (!(lengthM > 0.0f) ? 4 : lengthM)), maxPxPerM);
        // At 20 px/m, a 1.75 m width gives 17.5 px, kept at least the minimum and never beyond
        // half the strip.
        return RangesKt.coerceAtMost(Math.max(minHalfWidthPx, (boxWidthM(widthM) / 2.0f) * pxPerM), stripWidthPx / 2.0f);
    }

    public static final float distanceAlphaFactor(float distanceM, int rangeM) {
        // Falls from 1 at the rider to 0.3 at and beyond the range.
        return 1.0f - (distToYFraction(distanceM, rangeM) * 0.7f);
    }

    public static final boolean fadesWithDistance(Boolean override, DataSource dataSource) {
        Objects.requireNonNull(dataSource);
        return override != null ? override.booleanValue() : dataSource.getHasClosingSpeed();
    }

    public static final BoxAlphas boxAlphas(float distanceM, int rangeM, boolean fade) {
        float factor = fade ? distanceAlphaFactor(distanceM, rangeM) : 1.0f;
        // At or beyond the range the factor is 0.3, giving 66, 76 and 63 after truncation.
        return new BoxAlphas((int) (220.0f * factor), (int) (255.0f * factor), (int) (210.0f * factor));
    }

    public static final boolean shouldEdgeDockStationary(boolean alreadyDocked, boolean excludedA, boolean excludedB, float speedDelta, int trackIndex, float lateralOffset, Float widthM, Integer laneDelta) {
        if (alreadyDocked) {
            return true;
        }
        // Otherwise docking needs both exclusion flags off, a speed delta of at most 1, a track
        // index of 0 to 8, and a lateral offset beyond 0.3. It also needs a known width of at most
        // 2.75 and a lane delta within 1; a null width or lane delta blocks it.
        return !excludedA && !excludedB && Math.abs(speedDelta) <= 1.0f && trackIndex >= 0 && trackIndex < 9 && Math.abs(lateralOffset) > 0.3f && widthM != null && widthM.floatValue() <= 2.75f && laneDelta != null && Math.abs(laneDelta.intValue()) <= 1;
    }

    public static final boolean alertLabelClearsACentredCar(float widthPx, float labelWidthPx, float marginPx, float carHalfWidthPx) {
        // The label's left edge, width minus margin minus label width, must be at or right of the
        // car's right edge: width 400, margin 10 and label 100 give 290, which clears a car of
        // half-width 80 ending at 280.
        return (widthPx - marginPx) - labelWidthPx >= (widthPx / 2.0f) + carHalfWidthPx;
    }

    public static final float drawnBoxHalfExtentPx(float halfWidthPx, float strokePx, float extraPx, boolean skipExtra) {
        // Half the stroke is added because a stroke straddles the path: 20 + 4/2 + 3 = 25, or 22
        // when the extra is skipped.
        return halfWidthPx + (strokePx / 2.0f) + (skipExtra ? 0.0f : extraPx);
    }
}
