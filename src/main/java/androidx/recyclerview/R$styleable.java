/*
 * Index constants into the twelve-entry RecyclerView attribute array: reverseLayout, spanCount and
 * stackFromEnd read positions 9, 10 and 11, and orientation reads position 0.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903580, 2130903581, 2130903582, 2130903583, 2130903584, 2130903780, 2130904247, 2130904324, 2130904345};
}
