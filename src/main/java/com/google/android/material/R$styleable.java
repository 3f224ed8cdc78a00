/*
 * Styleable tables: each int[] lists attribute IDs in ascending order, and each Name_attr constant
 * is that attribute's position within its array, used to index the values read for that array.
 * Inserting or removing an array entry shifts every later position, so an array and its constants
 * must change together.
 */
package com.google.android.material;

public abstract class R$styleable {
    /**
     * The first three entries are read in this order: maxWidth at 0, maxHeight at 1 and elevation
     * at 2.
     */
    public static int BottomSheetBehavior_Layout_android_elevation = 0x00000002;
    public static int BottomSheetBehavior_Layout_android_maxHeight = 0x00000001;
    public static int BottomSheetBehavior_Layout_android_maxWidth = 0x00000000;
    public static int BottomSheetBehavior_Layout_backgroundTint = 0x00000003;
    public static int BottomSheetBehavior_Layout_behavior_autoExpandOnRequestChildRectangleOffscreen = 0x00000004;
    public static int BottomSheetBehavior_Layout_behavior_draggable = 0x00000005;
    public static int BottomSheetBehavior_Layout_behavior_draggableOnNestedScroll = 0x00000006;
    public static int BottomSheetBehavior_Layout_behavior_expandedOffset = 0x00000007;
    public static int BottomSheetBehavior_Layout_behavior_fitToContents = 0x00000008;
    public static int BottomSheetBehavior_Layout_behavior_halfExpandedRatio = 0x00000009;
    public static int BottomSheetBehavior_Layout_behavior_hideable = 0x0000000a;
    public static int BottomSheetBehavior_Layout_behavior_multipleScrollingChildrenSupported = 0x0000000b;
    public static int BottomSheetBehavior_Layout_behavior_peekHeight = 0x0000000c;
    public static int BottomSheetBehavior_Layout_behavior_saveFlags = 0x0000000d;
    public static int BottomSheetBehavior_Layout_behavior_significantVelocityThreshold = 0x0000000e;
    public static int BottomSheetBehavior_Layout_behavior_skipCollapsed = 0x0000000f;
    public static int BottomSheetBehavior_Layout_gestureInsetBottomIgnored = 0x00000010;
    public static int BottomSheetBehavior_Layout_marginLeftSystemWindowInsets = 0x00000011;
    public static int BottomSheetBehavior_Layout_marginRightSystemWindowInsets = 0x00000012;
    public static int BottomSheetBehavior_Layout_marginTopSystemWindowInsets = 0x00000013;
    public static int BottomSheetBehavior_Layout_paddingBottomSystemWindowInsets = 0x00000014;
    public static int BottomSheetBehavior_Layout_paddingLeftSystemWindowInsets = 0x00000015;
    public static int BottomSheetBehavior_Layout_paddingRightSystemWindowInsets = 0x00000016;
    public static int BottomSheetBehavior_Layout_paddingTopSystemWindowInsets = 0x00000017;
    /**
     * Index 24 holds the same ID as the first entry of MaterialShape.
     */
    public static int BottomSheetBehavior_Layout_shapeAppearance = 0x00000018;
    /**
     * Index 25 has no constant here, and its entry equals the second ID of MaterialShape; this
     * index, 26, is the last of the array's 27 entries.
     */
    public static int BottomSheetBehavior_Layout_shouldRemoveExpandedCorners = 0x0000001a;
    /**
     * Only the first of Carousel's eleven entries has an index constant.
     */
    public static int Carousel_carousel_alignment = 0x00000000;
    /**
     * Both behaviour arrays start with the same ID, so autoHide reads index 0 in either one.
     */
    public static int ExtendedFloatingActionButton_Behavior_Layout_behavior_autoHide = 0x00000000;
    public static int ExtendedFloatingActionButton_Behavior_Layout_behavior_autoShrink = 0x00000001;
    public static int FloatingActionButton_Behavior_Layout_behavior_autoHide = 0x00000000;
    /**
     * Indices 0 to 8 cover all nine FocusRingDrawable entries.
     */
    public static int FocusRingDrawable_focusRingsEnabled = 0x00000000;
    public static int FocusRingDrawable_focusRingsInnerStrokeColor = 0x00000001;
    public static int FocusRingDrawable_focusRingsInnerStrokeInset = 0x00000002;
    public static int FocusRingDrawable_focusRingsInnerStrokeWidth = 0x00000003;
    public static int FocusRingDrawable_focusRingsInset = 0x00000004;
    public static int FocusRingDrawable_focusRingsOuterStrokeColor = 0x00000005;
    public static int FocusRingDrawable_focusRingsOuterStrokeWidth = 0x00000006;
    public static int FocusRingDrawable_focusRingsRadius = 0x00000007;
    public static int FocusRingDrawable_focusRingsShapeAppearance = 0x00000008;
    /**
     * The same two IDs also sit at indices 24 and 25 of BottomSheetBehavior_Layout and at 6 and 7
     * of SideSheetBehavior_Layout.
     */
    public static int MaterialShape_shapeAppearance = 0x00000000;
    public static int MaterialShape_shapeAppearanceOverlay = 0x00000001;
    public static int ScrollingViewBehavior_Layout_behavior_overlapTop = 0x00000000;
    /**
     * All ten entries are named; the IDs skip one value between index 4 and index 5, but the
     * indices still run consecutively from 0 to 9.
     */
    public static int ShapeAppearance_cornerFamily = 0x00000000;
    public static int ShapeAppearance_cornerFamilyBottomLeft = 0x00000001;
    public static int ShapeAppearance_cornerFamilyBottomRight = 0x00000002;
    public static int ShapeAppearance_cornerFamilyTopLeft = 0x00000003;
    public static int ShapeAppearance_cornerFamilyTopRight = 0x00000004;
    public static int ShapeAppearance_cornerSize = 0x00000005;
    public static int ShapeAppearance_cornerSizeBottomLeft = 0x00000006;
    public static int ShapeAppearance_cornerSizeBottomRight = 0x00000007;
    public static int ShapeAppearance_cornerSizeTopLeft = 0x00000008;
    public static int ShapeAppearance_cornerSizeTopRight = 0x00000009;
    /**
     * Sorted ascending, and the index constants above are positions in this exact order.
     */
    public static int[] BottomSheetBehavior_Layout = {16843039, 16843040, 16843840, 2130903127, 2130903151, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903162, 2130903163, 2130903164, 2130903165, 2130903653, 2130903893, 2130903894, 2130903895, 2130904177, 2130904179, 2130904180, 2130904184, 2130904275, 2130904286, 2130904298};
    public static int[] Carousel = {2130903214, 2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224};
    public static int[] ExtendedFloatingActionButton_Behavior_Layout = {2130903152, 2130903153};
    public static int[] FloatingActionButton_Behavior_Layout = {2130903152};
    public static int[] FocusRingDrawable = {2130903626, 2130903627, 2130903628, 2130903629, 2130903630, 2130903631, 2130903632, 2130903633, 2130903634};
    public static int[] MaterialShape = {2130904275, 2130904286};
    /**
     * A single-entry array, so overlapTop is index 0.
     */
    public static int[] ScrollingViewBehavior_Layout = {2130903161};
    public static int[] ShapeAppearance = {2130903413, 2130903414, 2130903415, 2130903416, 2130903417, 2130903419, 2130903420, 2130903421, 2130903422, 2130903423};
    /**
     * This array shares IDs with the bottom sheet array at different positions: draggable is index
     * 4 here but 5 there, and indices 0, 1 and 7 have no constant.
     */
    public static int SideSheetBehavior_Layout_android_elevation = 0x00000002;
    public static int SideSheetBehavior_Layout_backgroundTint = 0x00000003;
    public static int SideSheetBehavior_Layout_behavior_draggable = 0x00000004;
    public static int SideSheetBehavior_Layout_coplanarSiblingViewId = 0x00000005;
    public static int SideSheetBehavior_Layout_shapeAppearance = 0x00000006;
    public static int[] SideSheetBehavior_Layout = {16843039, 16843040, 16843840, 2130903127, 2130903154, 2130903412, 2130904275, 2130904286};
}
