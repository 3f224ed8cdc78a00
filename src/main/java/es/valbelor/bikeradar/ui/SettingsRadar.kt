/*
 * Draws the radar settings screen as one scrolling column of labelled sections: alerts, overlay,
 * adaptive, walk-away, connection, battery, close pass and danger. The function holds no state of
 * its own. Every shown value comes in as a parameter, and every edit goes back out through a
 * callback, so the caller must feed the new values back in before the rows change. Each slider is
 * given two callbacks, a Float change and a matching "Finished" callback. Toggle rows that open
 * extra rows are driven by caller-owned flags: closePassDetailsShown shows the close-pass sliders,
 * and idleDetectionEnabled shows the idle sub-switches.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import java.util.Locale
import kotlin.math.roundToInt

// Closing-ceiling slider: 5 discrete stops — 35..50 m/s in 5 m/s steps (shown in km/h),
// plus null (no ceiling) as the last stop.
val closingCeilingStops: List<Int?> = (35..50 step 5).toList() + null



/**
 * Stateless composable. Slider callbacks receive the raw Float from the slider while the matching
 * value parameters are mostly Int, so any rounding to whole metres, minutes or percent happens on
 * the caller's side. For the closing-ceiling slider, the Float is a stop index into
 * closingCeilingStops, not a speed. Nothing here writes settings; onDangerClick,
 * onAdaptiveOverlayClick and onWalkawayCountdownClick only report the tap.
 */
@Composable
fun SettingsRadarContent(
    controller: NavController,
    closePassAudible: Boolean,
    dangerEnabled: Boolean,
    alertVolume: Int,
    onAlertVolumeChange: (Int) -> Unit,
    onAlertVolumeChangeFinished: () -> Unit,
    alertDistance: Int,
    onAlertDistanceChange: (Float) -> Unit,
    onAlertDistanceChangeFinished: () -> Unit,
    urgentClearance: Float,
    onUrgentClearanceChange: (Float) -> Unit,
    onUrgentClearanceChangeFinished: () -> Unit,
    closingCeiling: Int?,
    onClosingCeilingChange: (Float) -> Unit,
    onClosingCeilingChangeFinished: () -> Unit,
    visualDistance: Int,
    onVisualDistanceChange: (Float) -> Unit,
    onVisualDistanceChangeFinished: () -> Unit,
    overlayDim: Float,
    onOverlayDimChange: (Float) -> Unit,
    onOverlayDimChangeFinished: () -> Unit,
    overlayHeight: Int,
    onOverlayHeightChange: (Float) -> Unit,
    onOverlayHeightChangeFinished: () -> Unit,
    adaptiveAlertsEnabled: Boolean,
    onAdaptiveAlertsEnabledChange: (Boolean) -> Unit,
    adaptiveOverlayEnabled: Boolean,
    onAdaptiveOverlayClick: () -> Unit,
    adaptiveHeightEnabled: Boolean,
    onAdaptiveHeightChange: (Boolean) -> Unit,
    walkawayEnabled: Boolean,
    onWalkawayEnabledChange: (Boolean) -> Unit,
    soundEnabled: Boolean,
    onSoundEnabledChange: (Boolean) -> Unit,
    vibrationEnabled: Boolean,
    onVibrationEnabledChange: (Boolean) -> Unit,
    batteryThreshold: Int,
    onBatteryThresholdChange: (Float) -> Unit,
    onBatteryThresholdChangeFinished: () -> Unit,
    closePassEnabled: Boolean,
    onClosePassEnabledChange: (Boolean) -> Unit,
    closePassDetailsShown: Boolean,
    onClosePassDetailsShownChange: (Boolean) -> Unit,
    closePassDistance: Float,
    onClosePassDistanceChange: (Float) -> Unit,
    onClosePassDistanceChangeFinished: () -> Unit,
    closePassSpeedKmh: Int,
    onClosePassSpeedKmhChange: (Float) -> Unit,
    onClosePassSpeedKmhChangeFinished: () -> Unit,
    closePassHoldSeconds: Int,
    onClosePassHoldSecondsChange: (Float) -> Unit,
    onClosePassHoldSecondsChangeFinished: () -> Unit,
    idleAfterMinutes: Int,
    onIdleAfterMinutesChange: (Float) -> Unit,
    onIdleAfterMinutesChangeFinished: () -> Unit,
    idleIntervalSeconds: Int,
    onIdleIntervalSecondsChange: (Float) -> Unit,
    onIdleIntervalSecondsChangeFinished: () -> Unit,
    idleDetectionEnabled: Boolean,
    idleWakeEnabled: Boolean,
    onIdleWakeEnabledChange: (Boolean) -> Unit,
    idleNotifyEnabled: Boolean,
    onIdleNotifyEnabledChange: (Boolean) -> Unit,
    walkawayAlertsEnabled: Boolean,
    onWalkawayAlertsEnabledChange: (Boolean) -> Unit,
    walkawayCountdownEnabled: Boolean,
    onWalkawayCountdownClick: () -> Unit,
    onDangerClick: () -> Unit,
) {
    val colors = LocalBrColors.current
    val context = LocalContext.current
    // Falls back to Locale.ROOT when the configuration yields no first locale. This locale sets
    // the decimal separator for the one-decimal metre labels, so 1.5 shows as "1,5" under a
    // Spanish locale.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.ROOT
    // systemBarsPadding keeps the content out from under the status and navigation bars, and the
    // background fills the whole screen behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // rememberScrollState keeps the scroll offset across recompositions, so moving a slider or
        // showing the close-pass details does not jump the list back to the top.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // The header's back action pops this destination off the NavController stack
                // rather than navigating to a named route.
                SettingsHeader(stringResource(R.string.settings_radar_header)) { controller.popBackStack() }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_alerts))
                AlertVolumeSliderRow(
                    volume = alertVolume,
                    onChange = onAlertVolumeChange,
                    onChangeFinished = onAlertVolumeChangeFinished,
                )
                // No steps argument is passed, so the stepping is whatever SettingsSliderRow does
                // by default over 10 to 40 m. The label shows the Int alertDistance the caller
                // passed in, not the live slider Float.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_alert_distance_title),
                    value = stringResource(R.string.settings_radar_meters_value, alertDistance),
                    helper = stringResource(R.string.settings_radar_alert_distance_helper),
                    sliderValue = alertDistance.toFloat(),
                    valueRange = 10f..40f,
                    onChange = { onAlertDistanceChange(it) },
                    onChangeFinished = onAlertDistanceChangeFinished,
                )
                // Material slider steps count the positions strictly between the ends, so steps =
                // 4 gives six positions: 0.5, 1.0, 1.5, 2.0, 2.5 and 3.0 m, each 0.5 m apart. The
                // label formats the value to one decimal in the screen locale.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_urgent_clearance_title),
                    value = stringResource(
                        R.string.settings_radar_meters_decimal_value,
                        String.format(locale, "%.1f", urgentClearance),
                    ),
                    helper = stringResource(R.string.settings_radar_urgent_clearance_helper),
                    sliderValue = urgentClearance,
                    valueRange = 0.5f..3.0f,
                    onChange = onUrgentClearanceChange,
                    onChangeFinished = onUrgentClearanceChangeFinished,
                    steps = 4,
                )
                // The slider position is this index, not a speed. It indexes closingCeilingStops
                // directly, so it has to fall in 0..closingCeilingStops.lastIndex, which is 0..4.
                val closingCeilingIdx = closingCeilingStopIndex(closingCeiling)
                // steps = size - 2 = 3 gives five positions, 0 to 4, one per entry in
                // closingCeilingStops. The last position is the null entry, which is labelled with
                // the no-ceiling string instead of a speed.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_closing_ceiling_title),
                    value = closingCeilingStops[closingCeilingIdx]
                        ?.let {
                            // Converts the m/s stop to km/h by multiplying by 3.6 and rounding: 35
                            // gives 126, 40 gives 144, 45 gives 162 and 50 gives 180 km/h.
                            stringResource(R.string.settings_radar_kmh_value, (it * 3.6).roundToInt())
                        }
                        ?: stringResource(R.string.settings_radar_closing_ceiling_none),
                    helper = stringResource(R.string.settings_radar_closing_ceiling_helper),
                    sliderValue = closingCeilingIdx.toFloat(),
                    valueRange = 0f..closingCeilingStops.lastIndex.toFloat(),
                    onChange = { onClosingCeilingChange(it) },
                    onChangeFinished = onClosingCeilingChangeFinished,
                    steps = closingCeilingStops.size - 2,
                )
                // Sound and vibration are two separate switches with separate callbacks, so both
                // can be on at once or both off. LocalAppSettings is read here and handed to every
                // switch row.
                SettingsRowGroup {
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_sound_title),
                        checked = soundEnabled,
                        iconRes = R.drawable.br_ic_sound,
                        helper = stringResource(R.string.settings_radar_sound_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onSoundEnabledChange,
                    )
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_vibration_title),
                        checked = vibrationEnabled,
                        iconRes = R.drawable.br_ic_vibration,
                        helper = stringResource(R.string.settings_radar_vibration_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onVibrationEnabledChange,
                    )
                }
                Spacer(Modifier.height(8.dp))
                SettingsRowGroup {
                    // Tapping opens the SOUND_TESTS route on top of this screen, and the header's
                    // back action returns here.
                    SettingsRow(
                        leadingRes = R.drawable.br_ic_speaker,
                        leadingTint = colors.amber,
                        title = stringResource(R.string.settings_radar_sound_test_title),
                        value = stringResource(R.string.tune_screen),
                        helper = stringResource(R.string.settings_radar_sound_test_helper),
                        onClick = { controller.navigate(SOUND_TESTS) },
                    )
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_overlay))
                // Overlay range is 10 to 80 m, wider than the 10 to 40 m alert range above. As
                // with alert distance, no steps are passed.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_visual_distance_title),
                    value = stringResource(R.string.settings_radar_meters_value, visualDistance),
                    helper = stringResource(R.string.settings_radar_visual_distance_helper),
                    sliderValue = visualDistance.toFloat(),
                    valueRange = 10f..80f,
                    onChange = { onVisualDistanceChange(it) },
                    onChangeFinished = onVisualDistanceChangeFinished,
                )
                // steps = 2 gives four positions over 0.5 to 1.0, spaced one sixth apart: 0.5,
                // about 0.667, about 0.833 and 1.0. The text comes from overlayDimLabel, which is
                // given the Context and the raw Float.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_overlay_dimmer_title),
                    value = overlayDimLabel(context, overlayDim),
                    helper = stringResource(R.string.settings_radar_overlay_dimmer_helper),
                    sliderValue = overlayDim,
                    valueRange = 0.5f..1.0f,
                    onChange = onOverlayDimChange,
                    onChangeFinished = onOverlayDimChangeFinished,
                    steps = 2,
                )
                // steps = 29 gives 31 positions from 70 to 100, one percent each, so every whole
                // percent in range can be reached.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_overlay_height_title),
                    value = stringResource(R.string.settings_radar_percent_value, overlayHeight),
                    helper = stringResource(R.string.settings_radar_overlay_height_helper),
                    sliderValue = overlayHeight.toFloat(),
                    valueRange = 70f..100f,
                    onChange = { onOverlayHeightChange(it) },
                    onChangeFinished = onOverlayHeightChangeFinished,
                    steps = 29,
                )
                SettingsRowGroup {
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_adaptive_alert_distance_title),
                        checked = adaptiveAlertsEnabled,
                        iconRes = R.drawable.br_ic_gauge,
                        helper = stringResource(R.string.settings_radar_adaptive_alert_distance_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onAdaptiveAlertsEnabledChange,
                    )
                    // The new Boolean from the switch is ignored. The tap only calls
                    // onAdaptiveOverlayClick, so the caller decides what adaptiveOverlayEnabled
                    // becomes, and the switch shows only what is passed back in.
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_adaptive_overlay_distance_title),
                        checked = adaptiveOverlayEnabled,
                        iconRes = R.drawable.br_ic_overlay,
                        helper = stringResource(R.string.settings_radar_adaptive_overlay_distance_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = { onAdaptiveOverlayClick() },
                    )
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_adaptive_overlay_height_title),
                        checked = adaptiveHeightEnabled,
                        iconRes = R.drawable.br_ic_gauge,
                        helper = stringResource(R.string.settings_radar_adaptive_overlay_height_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onAdaptiveHeightChange,
                    )
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_adaptive))
                SettingsRowGroup {
                    // This single switch is the only row under the adaptive section label, even
                    // though the adaptive-distance and adaptive-height switches appear in the
                    // overlay group above it.
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_walkaway_title),
                        checked = walkawayEnabled,
                        iconRes = R.drawable.br_ic_gauge,
                        helper = stringResource(R.string.settings_radar_walkaway_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onWalkawayEnabledChange,
                    )
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_walkaway))
                SettingsRowGroup {
                    // Walk-away alerts use a plain on/off switch. The countdown below is a
                    // tappable row instead, so its state changes only through the caller.
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_walkaway_alerts_title),
                        checked = walkawayAlertsEnabled,
                        iconRes = R.drawable.br_ic_speaker,
                        helper = stringResource(R.string.settings_radar_walkaway_alerts_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onWalkawayAlertsEnabledChange,
                    )
                    // The icon is amber and the value reads on when walkawayCountdownEnabled is
                    // true; otherwise the icon uses fg2 and the value reads off. The tap is passed
                    // straight to onWalkawayCountdownClick.
                    SettingsRow(
                        leadingRes = R.drawable.br_ic_countdown,
                        leadingTint = if (walkawayCountdownEnabled) colors.amber else colors.fg2,
                        title = stringResource(R.string.settings_radar_walkaway_countdown_title),
                        value = stringResource(if (walkawayCountdownEnabled) R.string.on else R.string.off),
                        helper = stringResource(R.string.settings_radar_walkaway_countdown_helper),
                        onClick = onWalkawayCountdownClick,
                    )
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_connection))
                // Idle-after minutes and the idle interval in seconds share the same 5 to 120
                // range but have separate callbacks, and neither slider passes steps.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_idle_after_title),
                    value = stringResource(R.string.settings_radar_minutes_value, idleAfterMinutes),
                    helper = stringResource(R.string.settings_radar_idle_after_helper),
                    sliderValue = idleAfterMinutes.toFloat(),
                    valueRange = 5f..120f,
                    onChange = { onIdleAfterMinutesChange(it) },
                    onChangeFinished = onIdleAfterMinutesChangeFinished,
                )
                // idleIntervalSeconds is also written into the idle-detection helper text below,
                // so moving this slider changes that text on the next recomposition.
                SettingsSliderRow(
                    title = stringResource(R.string.settings_radar_idle_interval_title),
                    value = stringResource(R.string.settings_radar_seconds_value, idleIntervalSeconds),
                    helper = stringResource(R.string.settings_radar_idle_interval_helper),
                    sliderValue = idleIntervalSeconds.toFloat(),
                    valueRange = 5f..120f,
                    onChange = { onIdleIntervalSecondsChange(it) },
                    onChangeFinished = onIdleIntervalSecondsChangeFinished,
                )
                SettingsRowGroup {
                    // This switch is shown but disabled, and its onChange does nothing, so it only
                    // reflects idleDetectionEnabled. The helper string is formatted with the
                    // current idle interval in seconds.
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_idle_detection_title),
                        checked = idleDetectionEnabled,
                        iconRes = R.drawable.br_ic_reconnect,
                        helper = stringResource(
                            R.string.settings_radar_idle_detection_helper,
                            idleIntervalSeconds,
                        ),
                        appSettings = LocalAppSettings.current,
                        onChange = {},
                        enabled = false,
                    )
                    // The wake and notify rows exist only while idle detection is on. When it is
                    // off, they are left out of the group entirely rather than greyed out.
                    if (idleDetectionEnabled) {
                        SettingsRowWithSwitch(
                            title = stringResource(R.string.settings_radar_idle_wake_title),
                            checked = idleWakeEnabled,
                            iconRes = R.drawable.br_ic_reconnect,
                            helper = stringResource(R.string.settings_radar_idle_wake_helper),
                            appSettings = LocalAppSettings.current,
                            onChange = onIdleWakeEnabledChange,
                        )
                        // Notify is greyed out unless idleWakeEnabled is true, though it still
                        // shows its own checked state.
                        SettingsRowWithSwitch(
                            title = stringResource(R.string.settings_radar_idle_notify_title),
                            checked = idleNotifyEnabled,
                            iconRes = R.drawable.br_ic_battery,
                            helper = stringResource(R.string.settings_radar_idle_notify_helper),
                            appSettings = LocalAppSettings.current,
                            onChange = onIdleNotifyEnabledChange,
                            enabled = idleWakeEnabled,
                        )
                    }
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_battery))
                NestedCard {
                    // steps = 8 gives ten positions from 5 to 50 percent, each 5 percent apart.
                    // The slider is wrapped in NestedCard rather than a row group.
                    SettingsSliderRow(
                        title = stringResource(R.string.settings_radar_battery_threshold_title),
                        value = stringResource(R.string.settings_radar_percent_value, batteryThreshold),
                        helper = stringResource(R.string.settings_radar_battery_threshold_helper),
                        sliderValue = batteryThreshold.toFloat(),
                        valueRange = 5f..50f,
                        onChange = onBatteryThresholdChange,
                        onChangeFinished = onBatteryThresholdChangeFinished,
                        steps = 8,
                    )
                }
                Spacer(Modifier.height(6.dp))
                SettingsRowGroup {
                    // This switch turns close-pass handling on or off. The advanced row below
                    // opens the detail sliders whatever this switch's state.
                    SettingsRowWithSwitch(
                        title = stringResource(R.string.settings_radar_close_pass_title),
                        checked = closePassEnabled,
                        iconRes = R.drawable.br_ic_overtake_grid,
                        helper = stringResource(R.string.settings_radar_close_pass_helper),
                        appSettings = LocalAppSettings.current,
                        onChange = onClosePassEnabledChange,
                    )
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_close_pass))
                SettingsRowGroup {
                    // The value label is picked in order. "Hide" wins while the details are open.
                    // Otherwise it shows "audible" when closePassAudible is true, and "on" when it
                    // is false.
                    SettingsRow(
                        leadingRes = R.drawable.br_ic_gauge,
                        leadingTint = colors.amber,
                        title = stringResource(R.string.settings_radar_close_pass_advanced_title),
                        value = stringResource(
                            if (closePassDetailsShown) {
                                // Shown whenever the details are open, whatever closePassAudible
                                // is, because this branch is checked first.
                                R.string.settings_value_hide
                            } else if (closePassAudible) {
                                R.string.settings_value_audible
                            } else {
                                R.string.settings_value_on
                            },
                        ),
                        helper = stringResource(R.string.settings_radar_close_pass_advanced_helper),
                        onClick = { onClosePassDetailsShownChange(!closePassDetailsShown) },
                    )
                }
                // The detail sliders are composed only while closePassDetailsShown is true.
                // Tapping the row above asks the caller to flip that flag.
                if (closePassDetailsShown) {
                    Spacer(Modifier.height(8.dp))
                    NestedCard {
                        // steps = 16 gives 18 positions over 0.3 to 2.0 m, spaced 0.1 m apart.
                        SettingsSliderRow(
                            title = stringResource(R.string.settings_radar_close_pass_distance_title),
                            value = when {
                                // At or below 0.5 the label switches to the extreme wording
                                // instead of a number. That covers the 0.3, 0.4 and 0.5 stops.
                                closePassDistance <= 0.5f ->
                                    stringResource(R.string.settings_radar_close_pass_distance_extreme)
                                // At or above 1.6 the label switches to the far wording. Only
                                // values strictly between 0.5 and 1.6 are shown as metres to one
                                // decimal.
                                closePassDistance >= 1.6f ->
                                    stringResource(R.string.settings_radar_close_pass_distance_far)
                                else ->
                                    stringResource(
                                        R.string.settings_radar_meters_decimal_value,
                                        String.format(locale, "%.1f", closePassDistance),
                                    )
                            },
                            helper = stringResource(R.string.settings_radar_close_pass_distance_helper),
                            sliderValue = closePassDistance,
                            valueRange = 0.3f..2.0f,
                            onChange = onClosePassDistanceChange,
                            onChangeFinished = onClosePassDistanceChangeFinished,
                            steps = 16,
                        )
                        // steps = 9 gives eleven positions from 30 to 80 km/h, each 5 km/h apart,
                        // shown through the speed-delta string.
                        SettingsSliderRow(
                            title = stringResource(R.string.settings_radar_close_pass_speed_title),
                            value = stringResource(
                                R.string.settings_radar_speed_delta_kmh_value,
                                closePassSpeedKmh,
                            ),
                            helper = stringResource(R.string.settings_radar_close_pass_speed_helper),
                            sliderValue = closePassSpeedKmh.toFloat(),
                            valueRange = 30f..80f,
                            onChange = onClosePassSpeedKmhChange,
                            onChangeFinished = onClosePassSpeedKmhChangeFinished,
                            steps = 9,
                        )
                        // steps = 8 gives ten positions from 1 to 10 seconds, one second each.
                        SettingsSliderRow(
                            title = stringResource(R.string.settings_radar_close_pass_hold_title),
                            value = stringResource(
                                R.string.settings_radar_hold_seconds_value,
                                closePassHoldSeconds,
                            ),
                            helper = stringResource(R.string.settings_radar_close_pass_hold_helper),
                            sliderValue = closePassHoldSeconds.toFloat(),
                            valueRange = 1f..10f,
                            onChange = onClosePassHoldSecondsChange,
                            onChangeFinished = onClosePassHoldSecondsChangeFinished,
                            steps = 8,
                        )
                    }
                }
                SettingsSectionLabel(stringResource(R.string.settings_radar_section_danger))
                SettingsRowGroup {
                    // The row's enabled flag and its helper text both follow dangerEnabled, so the
                    // helper explains why the reset row is unavailable. Tapping it only calls
                    // onDangerClick, and this screen resets nothing itself.
                    SettingsRow(
                        leadingRes = R.drawable.br_ic_reset,
                        leadingTint = colors.danger,
                        title = stringResource(R.string.settings_radar_reset_defaults_title),
                        value = stringResource(R.string.defaults),
                        helper = if (dangerEnabled) {
                            stringResource(R.string.settings_radar_reset_defaults_enabled_helper)
                        } else {
                            stringResource(R.string.settings_radar_reset_defaults_disabled_helper)
                        },
                        onClick = onDangerClick,
                        enabled = dangerEnabled,
                    )
                }
                // The end spacer leaves 28 dp of empty space below the danger row at the bottom of
                // the scrolling column.
                Spacer(Modifier.height(28.dp))
            }

    }
}
