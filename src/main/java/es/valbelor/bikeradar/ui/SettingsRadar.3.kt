/*
 * Supports the radar settings screen with a percentage slider row, small setters that write into
 * Compose state holders, initializers that seed those holders from Prefs, and handlers that link
 * state to Prefs. Number and slider settings go in two steps: one handler only updates the
 * in-memory state as the value changes, and a separate no-argument handler later reads that state
 * and stores it in the matching Prefs property. So the setter must run before the persisting
 * handler, or Prefs gets the old value. Toggle settings do both steps in one call. The rest are
 * one-shot actions that raise or clear a flag, or open the system notification-channel screen.
 */
package es.valbelor.bikeradar.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.Prefs

// Slider row for the low-battery warning threshold (10..50 %).
@Composable
private fun SettingsRadarContentLambda0_0_14(
    percent: Int,
    onChange: (Float) -> Unit,
    onChangeFinished: () -> Unit,
) {
    // The slider is limited to 10f..50f, and `percent` feeds both the thumb position and the
    // formatted label, so a `percent` of 25 shows the thumb at 25f. `remember(onChange)` keeps the
    // same change callback across recompositions and builds a new one only when `onChange` itself
    // changes. Each change is passed on through `settingsRadarContentLambda0_0_14_0_0`.
    SettingsSliderRow(
        title = stringResource(R.string.settings_radar_low_battery_title),
        value = stringResource(R.string.settings_radar_percent_value, percent),
        helper = stringResource(R.string.settings_radar_low_battery_helper),
        sliderValue = percent.toFloat(),
        valueRange = 10f..50f,
        onValueChange = remember(onChange) { { newValue: Float ->
            settingsRadarContentLambda0_0_14_0_0(onChange, newValue)
        } },
        onValueChangeFinished = onChangeFinished,
        horizontalPadding = 0.dp,
        verticalPadding = 0.dp,
    )
}

/**
 * Writes the new value into the int state with no range check, so any clamping must come from the
 * slider's `valueRange`. The other one-line setters below follow the same pattern for their own
 * state types.
 */
private fun settingsRadarBodyLambda3(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda6(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda9(state: MutableFloatState, value: Float){
    state.floatValue = value
}

/**
 * The state type is `Int?`, so null can be stored here. The `closingSpeedCeilingMs` handler can
 * then pass that null on to Prefs.
 */
private fun settingsRadarBodyLambda12(state: MutableState<Int?>, value: Int?){
    state.value = value
}

private fun settingsRadarBodyLambda15(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda18(state: MutableFloatState, value: Float){
    state.floatValue = value
}

private fun settingsRadarBodyLambda21(state: MutableIntState, value: Int){
    state.intValue = value
}

/**
 * This Boolean state is nullable, unlike the other toggle states. The `overlayFadeDistant` handler
 * writes into it but stores the non-null `enabled` in Prefs.
 */
private fun settingsRadarBodyLambda30(state: MutableState<Boolean?>, enabled: Boolean?){
    state.value = enabled
}

private fun settingsRadarBodyLambda47(state: MutableIntState, value: Int){
    state.intValue = value
}

/**
 * The returned holder copies the pref value at the moment it is created. Later writes to Prefs do
 * not flow back into it, and it is only kept across recompositions if the caller remembers it.
 */
private fun settingsRadarBodyLambda54_0(prefs: Prefs): MutableFloatState =
    mutableFloatStateOf(prefs.closePassEmitMinRangeXM)

private fun settingsRadarBodyLambda56(state: MutableFloatState, value: Float){
    state.floatValue = value
}

private fun settingsRadarBodyLambda57_0(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.closePassRiderSpeedFloorKmh)

private fun settingsRadarBodyLambda59(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda60_0(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.closePassClosingSpeedFloorMs)

private fun settingsRadarBodyLambda62(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda63_0(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.radarLongOfflineThresholdMinutes)

private fun settingsRadarBodyLambda65(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda66_0(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.radarLongOfflineCapSec)

private fun settingsRadarBodyLambda68(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun settingsRadarBodyLambda69_0(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.reconnectBannerPersistent)

private fun settingsRadarBodyLambda71(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun settingsRadarBodyLambda72_0(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.noRadarRideWarningEnabled)

private fun settingsRadarBodyLambda74(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun settingsRadarBodyLambda75_0(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.radarLeftOnAlarmEnabled)

private fun settingsRadarBodyLambda77(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

/**
 * Starts at `false` whatever Prefs holds, so this flag resets each time a new holder is created.
 */
private fun settingsRadarBodyLambda80_0(): MutableState<Boolean> =
    mutableStateOf(false)

/**
 * Setter for the state used by `rememberWalkAwayCanBypassDndLambda2`. It does not touch Prefs.
 */
private fun rememberWalkAwayCanBypassDndLambda2(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun settingsRadarBodyLambda82(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

/**
 * Updates only the in-memory state while the value is changing. Nothing is persisted here.
 */
private fun settingsRadarBodyLambda83_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda3(state, value)
}

/**
 * Takes no new value: it reads the state through `settingsRadarBodyLambda2` and stores the result
 * in `prefs.alertVolume`. It relies on the change handler above having already updated `state`.
 */
private fun settingsRadarBodyLambda84_0(prefs: Prefs, state: MutableIntState) {
    prefs.alertVolume = settingsRadarBodyLambda2(state)
}

private fun settingsRadarBodyLambda85_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda6(state, value)
}

private fun settingsRadarBodyLambda86_0(prefs: Prefs, state: MutableIntState) {
    prefs.alertMaxDistanceM = settingsRadarBodyLambda5(state)
}

private fun settingsRadarBodyLambda87_0(state: MutableFloatState, value: Float) {
    settingsRadarBodyLambda9(state, value)
}

private fun settingsRadarBodyLambda88_0(prefs: Prefs, state: MutableFloatState) {
    prefs.urgentPassClearanceM = settingsRadarBodyLambda8(state)
}

private fun settingsRadarBodyLambda89_0(state: MutableState<Int?>, value: Int?) {
    settingsRadarBodyLambda12(state, value)
}

/**
 * Whatever `settingsRadarBodyLambda11` returns for the nullable state is stored as-is, including
 * null.
 */
private fun settingsRadarBodyLambda90_0(prefs: Prefs, state: MutableState<Int?>) {
    prefs.closingSpeedCeilingMs = settingsRadarBodyLambda11(state)
}

private fun settingsRadarBodyLambda91_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda15(state, value)
}

private fun settingsRadarBodyLambda92_0(prefs: Prefs, state: MutableIntState) {
    prefs.visualMaxDistanceM = settingsRadarBodyLambda14(state)
}

private fun settingsRadarBodyLambda93_0(state: MutableFloatState, value: Float) {
    settingsRadarBodyLambda18(state, value)
}

private fun settingsRadarBodyLambda94_0(prefs: Prefs, state: MutableFloatState) {
    prefs.overlayOpacity = settingsRadarBodyLambda17(state)
}

private fun settingsRadarBodyLambda95_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda21(state, value)
}

private fun settingsRadarBodyLambda96_0(prefs: Prefs, state: MutableIntState) {
    prefs.overlayHeightPercent = settingsRadarBodyLambda20(state)
}

/**
 * Updates the UI state first and then Prefs in the same call, so the control and the stored
 * setting change together without a separate commit step.
 */
private fun settingsRadarBodyLambda97_0(prefs: Prefs, state: MutableState<Boolean?>, enabled: Boolean) {
    settingsRadarBodyLambda30(state, enabled)
    prefs.overlayFadeDistant = enabled
}

/**
 * Always passes `true` to `settingsRadarBodyLambda35`. The handlers that pass `false` to the same
 * function undo this.
 */
private fun settingsRadarBodyLambda98_0(state: MutableState<Boolean>) {
    settingsRadarBodyLambda35(state, true)
}

/**
 * Same two-step toggle pattern: update the state through `settingsRadarBodyLambda27`, then persist
 * `overlayNarrow`.
 */
private fun settingsRadarBodyLambda99_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda27(state, enabled)
    prefs.overlayNarrow = enabled
}

private fun settingsRadarBodyLambda100_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda38(state, enabled)
    prefs.adaptiveAlertsEnabled = enabled
}

private fun settingsRadarBodyLambda101_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda41(state, enabled)
    prefs.urgentLowSpeedEnabled = enabled
}

private fun settingsRadarBodyLambda102_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda44(state, enabled)
    prefs.turnAwareAlertsEnabled = enabled
}

private fun settingsRadarBodyLambda103_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda47(state, value)
}

/**
 * Persists the battery threshold read through `settingsRadarBodyLambda46`. With the slider range
 * above, a settled value lies in 10..50 only if the change path keeps it there.
 */
private fun settingsRadarBodyLambda104_0(prefs: Prefs, state: MutableIntState) {
    prefs.batteryLowThresholdPct = settingsRadarBodyLambda46(state)
}

private fun settingsRadarBodyLambda105_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda50(state, enabled)
    prefs.batteryShowLabels = enabled
}

private fun settingsRadarBodyLambda106_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda53(state, enabled)
    prefs.closePassLoggingEnabled = enabled
}

private fun settingsRadarBodyLambda107_0(state: MutableFloatState, value: Float) {
    settingsRadarBodyLambda56(state, value)
}

/**
 * Copies the range value read through `settingsRadarBodyLambda55` into
 * `prefs.closePassEmitMinRangeXM`, the same pref that `settingsRadarBodyLambda54_0` reads to seed
 * the state.
 */
private fun settingsRadarBodyLambda108_0(prefs: Prefs, state: MutableFloatState) {
    prefs.closePassEmitMinRangeXM = settingsRadarBodyLambda55(state)
}

private fun settingsRadarBodyLambda109_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda59(state, value)
}

private fun settingsRadarBodyLambda110_0(prefs: Prefs, state: MutableIntState) {
    prefs.closePassRiderSpeedFloorKmh = settingsRadarBodyLambda58(state)
}

private fun settingsRadarBodyLambda111_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda62(state, value)
}

private fun settingsRadarBodyLambda112_0(prefs: Prefs, state: MutableIntState) {
    prefs.closePassClosingSpeedFloorMs = settingsRadarBodyLambda61(state)
}

private fun settingsRadarBodyLambda113_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda65(state, value)
}

private fun settingsRadarBodyLambda114_0(prefs: Prefs, state: MutableIntState) {
    prefs.radarLongOfflineThresholdMinutes = settingsRadarBodyLambda64(state)
}

private fun settingsRadarBodyLambda115_0(state: MutableIntState, value: Int) {
    settingsRadarBodyLambda68(state, value)
}

private fun settingsRadarBodyLambda116_0(prefs: Prefs, state: MutableIntState) {
    prefs.radarLongOfflineCapSec = settingsRadarBodyLambda67(state)
}

/**
 * The state setter is `settingsRadarBodyLambda74`, which matches the holder created from
 * `noRadarRideWarningEnabled`. Each toggle handler must pair with the setter for its own state.
 */
private fun settingsRadarBodyLambda117_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda74(state, enabled)
    prefs.noRadarRideWarningEnabled = enabled
}

private fun settingsRadarBodyLambda118_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda71(state, enabled)
    prefs.reconnectBannerPersistent = enabled
}

private fun settingsRadarBodyLambda119_0(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda77(state, enabled)
    prefs.radarLeftOnAlarmEnabled = enabled
}

/**
 * Opens the system settings page for one notification channel of this app, identified by package
 * name and a fixed channel id. Only the user can change that channel there.
 */
private fun settingsRadarBodyLambda120_0(context: Context) {
    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        putExtra(Settings.EXTRA_CHANNEL_ID, "bike_radar_walkaway_v3")
        // Starting an activity from a Context that is not an Activity requires
        // `FLAG_ACTIVITY_NEW_TASK`. Without it, the launch fails when a non-Activity context is
        // passed.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * Raises the flag held in `state` to `true`. `settingsRadarBodyLambda126_0` lowers the same kind
 * of flag to `false`.
 */
private fun settingsRadarBodyLambda121_0(state: MutableState<Boolean>) {
    settingsRadarBodyLambda82(state, true)
}

/**
 * Three steps in order: update the side state, persist `overlayOnLeft`, then pass `false` for
 * `otherState` through `settingsRadarBodyLambda35`. So changing the side also clears whatever
 * `settingsRadarBodyLambda98_0` set to `true`.
 */
private fun settingsRadarBodyLambda122_0(prefs: Prefs, state: MutableState<Boolean>, otherState: MutableState<Boolean>, enabled: Boolean) {
    settingsRadarBodyLambda24(state, enabled)
    prefs.overlayOnLeft = enabled
    settingsRadarBodyLambda35(otherState, false)
}

/**
 * Passes `false` to `settingsRadarBodyLambda35`, the reverse of `settingsRadarBodyLambda98_0`. It
 * changes no Prefs.
 */
private fun settingsRadarBodyLambda123_0(state: MutableState<Boolean>) {
    settingsRadarBodyLambda35(state, false)
}

/**
 * Lowers the flag with `false`, the reverse of `settingsRadarBodyLambda121_0`.
 */
private fun settingsRadarBodyLambda126_0(state: MutableState<Boolean>) {
    settingsRadarBodyLambda82(state, false)
}
