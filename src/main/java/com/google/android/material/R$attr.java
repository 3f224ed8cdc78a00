/*
 * Theme attribute resource IDs, resolved through the current theme at runtime.
 */
package com.google.android.material;

public abstract class R$attr {
    public static int bottomSheetStyle = 2130903176;
    public static int colorSurface = 2130903349;
    public static int elevationOverlayAccentColor = 2130903503;
    public static int elevationOverlayColor = 2130903504;
    public static int elevationOverlayEnabled = 2130903505;
    /**
     * This ID and focusRingsShapeAppearance are the first and last entries of
     * R$styleable.FocusRingDrawable, which match its indices 0 and 8.
     */
    public static int focusRingsEnabled = 2130903626;
    public static int focusRingsShapeAppearance = 2130903634;
    public static int motionDurationLong2 = 2130904100;
    public static int motionDurationMedium4 = 2130904106;
    public static int motionEasingEmphasizedInterpolator = 2130904116;
}
