/*
 * String resource IDs, resolved to text through the platform's resources when a label is needed.
 */
package com.google.android.material;

public abstract class R$string {
    public static int bottomsheet_action_collapse = 2131689543;
    public static int bottomsheet_action_expand = 2131689545;
    public static int bottomsheet_action_expand_halfway = 2131689547;
    public static int side_sheet_accessibility_pane_title = 2131690458;
}
