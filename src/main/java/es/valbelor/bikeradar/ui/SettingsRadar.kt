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

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TurnSlightRight
import androidx.compose.material.icons.filled.WidthNormal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.navigation.NavController
import es.valbelor.bikeradar.BikeRadarService
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarLinkCoordinator
import es.valbelor.bikeradar.RadarSelection
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.data.EBikeOwnership
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

// Closing-ceiling slider: 5 discrete stops — 35..50 m/s in 5 m/s steps (shown in km/h),
// plus null (no ceiling) as the last stop.
val closingCeilingStops: List<Int?> = (35..50 step 5).toList() + null



/**
 * Stateless composable. Slider callbacks receive the raw Float from the slider while the matching
 * value parameters are mostly Int, so any rounding to whole metres, minutes or percent happens on
 * the caller's side. For the closing-ceiling slider, the Float is a stop index into
 * closingCeilingStops, not a speed. Nothing here writes settings; onDangerClick,
 * onAdaptiveOverlayClick, onWalkawayCountdownClick and onStopScanning only report the tap.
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
    onStopScanning: () -> Unit,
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
                        iconTint = colors.amber,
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
                        iconTint = if (walkawayCountdownEnabled) colors.amber else colors.fg2,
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
                        iconTint = colors.amber,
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
                    // dangerEnabled is the service-enabled setting: while it is on, the row stops it.
                    RadarStatusRow(dangerEnabled, colors, onStopScanning)
                    // The row's enabled flag and its helper text both follow dangerEnabled, so the
                    // helper explains why the reset row is unavailable. Tapping it only calls
                    // onDangerClick, and this screen resets nothing itself.
                    SettingsRow(
                        leadingRes = R.drawable.br_ic_reset,
                        iconTint = colors.danger,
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


/*
 * Renders the radar settings screen and keeps its controls in step with Prefs. Each setting is
 * seeded once from Prefs into saveable local state and passed to SettingsRadarContent together
 * with callbacks. Sliders change only the local value while moving, and write to Prefs in a
 * separate commit callback. Toggles update the local value and Prefs together. A Prefs flow
 * snapshot supplies values that can change elsewhere, and two flags set from the content's
 * callbacks open an overlay side picker and an accessibility warning dialog.
 */

/**
 * Must run inside a composition that provides LocalBrColors, because its current value is read as
 * soon as the function starts.
 */
@Composable
fun SettingsRadarBody(controller: NavController, prefs: Prefs) {
    val context = LocalContext.current
    val colors = LocalBrColors.current
    // The credentials object is created once per composition, but haConnected is worked out again
    // on every recomposition and needs both fields non-blank. A saved base URL with an empty token
    // still counts as not connected.
    val ha = remember {
        HaCredentials(context) }
    val haConnected = ha.baseUrl.isNotBlank() && ha.token.isNotBlank()
    // rememberSaveable reads each Prefs value only on the first composition. After that the local
    // copy survives configuration changes and does not follow later Prefs writes, except where an
    // effect below copies a value back.
    var alertVol by rememberSaveable { mutableIntStateOf(prefs.alertVolume) }
    var alertRangeRear by rememberSaveable { mutableIntStateOf(prefs.alertRangeRear) }
    var alertCutoffKmh by rememberSaveable { mutableFloatStateOf(prefs.alertCutoffKmh) }
    var alertRangeFront by rememberSaveable { mutableStateOf(prefs.alertRangeFront) }
    val visualMaxDistance = rememberSaveable { visualMaxDistanceState(prefs) }
    val overlayOpacity = rememberSaveable { overlayOpacityState(prefs) }
    val overlayHeight = rememberSaveable { overlayHeightState(prefs) }
    var overlayLeft by rememberSaveable { mutableStateOf(prefs.overlayOnLeft) }
    var lowBatteryNotifyEnabled by rememberSaveable { mutableStateOf(prefs.lowBatteryNotifyEnabled) }
    // Nullable: null means the user has never toggled speed alerts, so the default below is used.
    var speedAlerts by rememberSaveable { mutableStateOf(prefs.speedAlerts) }
    // The live radar source feeds the speed-alert default, so that default can flip while the
    // screen is open if a different radar connects.
    val radarLive by RadarStateBus.state.collectAsState()
    // Bonded devices are read once and remembered, so pairing changes made while this screen is
    // open are not seen here.
    val bondedRadars = remember { RadarSelection.bondedDevices(context) }
    var sideOpen by rememberSaveable { mutableStateOf(false) }
    var haPublish by rememberSaveable { mutableStateOf(prefs.haPublish) }
    var walkAwayEnabled by rememberSaveable { mutableStateOf(prefs.walkAwayEnabled) }
    var walkAwayEveryPass by rememberSaveable { mutableStateOf(prefs.walkAwayEveryPass) }
    var walkAwayDelayS by rememberSaveable { mutableIntStateOf(prefs.walkAwayDelayS) }
    var guardianDropSync by rememberSaveable { mutableStateOf(prefs.guardianDropSync) }
    var autoStart by rememberSaveable { mutableStateOf(prefs.autoStart) }
    var overlayScale by rememberSaveable { mutableFloatStateOf(prefs.overlayScale) }
    var overlayAlpha by rememberSaveable { mutableIntStateOf(prefs.overlayAlpha) }
    var overlayOffsetX by rememberSaveable { mutableIntStateOf(prefs.overlayOffsetX) }
    var overlayOffsetY by rememberSaveable { mutableIntStateOf(prefs.overlayOffsetY) }
    var overlayTimeoutS by rememberSaveable { mutableIntStateOf(prefs.overlayTimeoutS) }
    var ebikeAssistAlerts by rememberSaveable { mutableStateOf(prefs.ebikeAssistAlerts) }
    var ebikeBatteryAlerts by rememberSaveable { mutableStateOf(prefs.ebikeBatteryAlerts) }
    var keepScreenOn by rememberSaveable { mutableStateOf(prefs.keepScreenOn) }

    val canDnd = rememberWalkAwayCanBypassDnd()
    // Starting from snapshot() gives the first frame real values before the flow emits anything.
    val prefsSnap by prefs.flow.collectAsState(prefs.snapshot())
    // Only alert volume is copied back from the flow. If that pref changes from another writer,
    // the slider jumps to the new value. Every other local copy keeps what it was first seeded
    // with.
    LaunchedEffect(prefsSnap.alertVolume) {
        alertVol = prefsSnap.alertVolume
    }
    var focusWarnOpen by rememberSaveable { mutableStateOf(false) }

    // A saved choice wins; otherwise speed alerts default on unless the radar only reports distance.
    val speedAlertsOn = speedAlerts ?: !RadarSelection.reportsDistanceOnly(
        radarLive.source, prefs.rangeOnlyRadarMac, prefsSnap.radarMac, bondedRadars
    )

    // Arguments are positional, so their order must match SettingsRadarContent's parameter list
    // exactly. Sliders pass value, onChange and onCommit; an Int setting takes the slider's Float
    // through truncateSliderValue, or roundSliderValue where the slider has steps, and the
    // closing-ceiling slot through sliderToCeilingStop. Toggles pass value and one callback that
    // writes both state and Prefs. The overlay side passes only an opener, because the picker
    // below does the writing. The last takes StopScanningButton's steps; its row then follows
    // prefsSnap.serviceEnabled.
    SettingsRadarContent(
        controller, haConnected, prefsSnap.serviceEnabled,
        alertVol, { alertVol = it }, { prefs.alertVolume = alertVol },
        alertRangeRear, truncateSliderValue { alertRangeRear = it }, { prefs.alertRangeRear = alertRangeRear },
        alertCutoffKmh, { alertCutoffKmh = it }, { prefs.alertCutoffKmh = alertCutoffKmh },
        alertRangeFront, { f -> sliderToCeilingStop({ alertRangeFront = it }, f) }, { prefs.alertRangeFront = alertRangeFront },
        visualMaxDistance.intValue, truncateSliderValue { updateVisualMaxDistance(visualMaxDistance, it) }, { saveVisualMaxDistance(prefs, visualMaxDistance) },
        overlayOpacity.floatValue, { updateOverlayOpacity(overlayOpacity, it) }, { saveOverlayOpacity(prefs, overlayOpacity) },
        overlayHeight.intValue, roundSliderValue { updateOverlayHeight(overlayHeight, it) }, { saveOverlayHeight(prefs, overlayHeight) },
        speedAlertsOn, { on -> speedAlerts = on; prefs.speedAlerts = on },
        overlayLeft, { sideOpen = true },
        lowBatteryNotifyEnabled, { on -> lowBatteryNotifyEnabled = on; prefs.lowBatteryNotifyEnabled = on },
        haPublish, { on -> haPublish = on; prefs.haPublish = on },
        walkAwayEnabled, { on -> walkAwayEnabled = on; prefs.walkAwayEnabled = on },
        walkAwayEveryPass, { on -> walkAwayEveryPass = on; prefs.walkAwayEveryPass = on },
        walkAwayDelayS, roundSliderValue { walkAwayDelayS = it }, { prefs.walkAwayDelayS = walkAwayDelayS },
        guardianDropSync, { on -> guardianDropSync = on; prefs.guardianDropSync = on },
        autoStart, { on -> autoStart = on; prefs.autoStart = on },
        overlayScale, { overlayScale = it }, { prefs.overlayScale = overlayScale },
        overlayAlpha, roundSliderValue { overlayAlpha = it }, { prefs.overlayAlpha = overlayAlpha },
        overlayOffsetX, roundSliderValue { overlayOffsetX = it }, { prefs.overlayOffsetX = overlayOffsetX },
        overlayOffsetY, truncateSliderValue { overlayOffsetY = it }, { prefs.overlayOffsetY = overlayOffsetY },
        overlayTimeoutS, truncateSliderValue { overlayTimeoutS = it }, { prefs.overlayTimeoutS = overlayTimeoutS },
        prefsSnap.eBikeOwnership != EBikeOwnership.NO,
        ebikeBatteryAlerts, { on -> ebikeBatteryAlerts = on; prefs.ebikeBatteryAlerts = on },
        ebikeAssistAlerts, { on -> ebikeAssistAlerts = on; prefs.ebikeAssistAlerts = on },
        keepScreenOn, { on -> keepScreenOn = on; prefs.keepScreenOn = on },
        canDnd,
        { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) },
        { focusWarnOpen = true },
        {
            prefs.setServiceEnabled(false)
            prefs.setPausedUntilEpochMs(0L)
            context.stopService(Intent(context, BikeRadarService::class.java))
        },
    )

    // Picking a side stores it locally and in Prefs and then closes the picker. Dismissing only
    // closes it, and the saved side is left unchanged.
    if (sideOpen) {
        OverlaySidePicker(
            overlayLeft,
            { left ->
                overlayLeft = left
                prefs.overlayOnLeft = left
                sideOpen = false
            },
            { sideOpen = false }
        )
    }

    if (focusWarnOpen) {
        // Because this is remembered inside the conditional, a new requester is created each time
        // the dialog opens, and the focus effect runs again.
        val cancelFocus = remember { FocusRequester() }
        // Put focus on the cancel button as the dialog appears.
        LaunchedEffect(Unit) { cancelFocus.requestFocus() }
        // Confirming closes the dialog first and then opens the system accessibility settings.
        // Dismissing or cancelling only clears the flag.
        AlertDialog(
            onDismissRequest = { focusWarnOpen = false },
            confirmButton = {
                Button(onClick = {
                    focusWarnOpen = false
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text(stringResource(R.string.g8), color = colors.text) }
            },
            dismissButton = {
                TextButton(onClick = { focusWarnOpen = false }, modifier = Modifier.focusRequester(cancelFocus)) {
                    // Uses the platform's own cancel label, not an app string resource.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.g123)) },
            text = { Text(stringResource(R.string.g4, stringResource(R.string.g123))) },
        )
    }
}


/*
 * Supports the radar settings screen with a percentage slider row, small setters that write into
 * Compose state holders, initializers that seed those holders from Prefs, and handlers that link
 * state to Prefs. Number and slider settings go in two steps: one handler only updates the
 * in-memory state as the value changes, and a separate no-argument handler later reads that state
 * and stores it in the matching Prefs property. So the setter must run before the persisting
 * handler, or Prefs gets the old value. Toggle settings do both steps in one call. The rest are
 * one-shot actions that raise or clear a flag, or open the system notification-channel screen.
 */

// Slider row for the low-battery warning threshold (10..50 %).
@Composable
private fun LowBatterySliderRow(
    percent: Int,
    onChange: (Float) -> Unit,
    onChangeFinished: () -> Unit,
) {
    // The slider is limited to 10f..50f, and `percent` feeds both the thumb position and the
    // formatted label, so a `percent` of 25 shows the thumb at 25f. `remember(onChange)` keeps the
    // same change callback across recompositions and builds a new one only when `onChange` itself
    // changes. Each change is passed on to `onChange`.
    SettingsSliderRow(
        title = stringResource(R.string.settings_radar_low_battery_title),
        value = stringResource(R.string.settings_radar_percent_value, percent),
        helper = stringResource(R.string.settings_radar_low_battery_helper),
        sliderValue = percent.toFloat(),
        valueRange = 10f..50f,
        onChange = remember(onChange) { { newValue: Float ->
            onChange(newValue)
        } },
        onChangeFinished = onChangeFinished,
        horizontalPadding = 0.dp,
        verticalPadding = 0.dp,
    )
}

/**
 * Writes the new value into the int state with no range check, so any clamping must come from the
 * slider's `valueRange`. The other one-line setters below follow the same pattern for their own
 * state types.
 */
private fun setAlertVolume(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun setAlertMaxDistance(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun setUrgentPassClearance(state: MutableFloatState, value: Float){
    state.floatValue = value
}

/**
 * The state type is `Int?`, so null can be stored here. The `closingSpeedCeilingMs` handler can
 * then pass that null on to Prefs.
 */
private fun setClosingSpeedCeiling(state: MutableState<Int?>, value: Int?){
    state.value = value
}

private fun setVisualMaxDistance(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun setOverlayOpacity(state: MutableFloatState, value: Float){
    state.floatValue = value
}

private fun setOverlayHeight(state: MutableIntState, value: Int){
    state.intValue = value
}

/**
 * This Boolean state is nullable, unlike the other toggle states. The `overlayFadeDistant` handler
 * writes into it but stores the non-null `enabled` in Prefs.
 */
private fun setOverlayFadeDistant(state: MutableState<Boolean?>, enabled: Boolean?){
    state.value = enabled
}

private fun setBatteryLowThreshold(state: MutableIntState, value: Int){
    state.intValue = value
}

/**
 * The returned holder copies the pref value at the moment it is created. Later writes to Prefs do
 * not flow back into it, and it is only kept across recompositions if the caller remembers it.
 */
private fun closePassEmitMinRangeState(prefs: Prefs): MutableFloatState =
    mutableFloatStateOf(prefs.closePassEmitMinRangeXM)

private fun setClosePassEmitMinRange(state: MutableFloatState, value: Float){
    state.floatValue = value
}

private fun closePassRiderSpeedFloorState(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.closePassRiderSpeedFloorKmh)

private fun setClosePassRiderSpeedFloor(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun closePassClosingSpeedFloorState(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.closePassClosingSpeedFloorMs)

private fun setClosePassClosingSpeedFloor(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun radarLongOfflineThresholdState(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.radarLongOfflineThresholdMinutes)

private fun setRadarLongOfflineThreshold(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun radarLongOfflineCapState(prefs: Prefs): MutableIntState =
    mutableIntStateOf(prefs.radarLongOfflineCapSec)

private fun setRadarLongOfflineCap(state: MutableIntState, value: Int){
    state.intValue = value
}

private fun reconnectBannerPersistentState(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.reconnectBannerPersistent)

private fun setReconnectBannerPersistent(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun noRadarRideWarningState(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.noRadarRideWarningEnabled)

private fun setNoRadarRideWarning(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun radarLeftOnAlarmState(prefs: Prefs): MutableState<Boolean> =
    mutableStateOf(prefs.radarLeftOnAlarmEnabled)

private fun setRadarLeftOnAlarm(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

/**
 * Starts at `false` whatever Prefs holds, so this flag resets each time a new holder is created.
 */
private fun radarBodyState(): MutableState<Boolean> =
    mutableStateOf(false)

/**
 * Setter for the state used by `walkAwayCanBypassDndEffect`. It does not touch Prefs.
 */
private fun setWalkAwayCanBypassDnd(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

private fun setRadarBodyState(state: MutableState<Boolean>, enabled: Boolean){
    state.value = enabled
}

/**
 * Updates only the in-memory state while the value is changing. Nothing is persisted here.
 */
private fun updateAlertVolume(state: MutableIntState, value: Int) {
    setAlertVolume(state, value)
}

/**
 * Takes no new value: it reads the state through `readAlertVolume` and stores the result
 * in `prefs.alertVolume`. It relies on the change handler above having already updated `state`.
 */
private fun saveAlertVolume(prefs: Prefs, state: MutableIntState) {
    prefs.alertVolume = readAlertVolume(state)
}

private fun updateAlertMaxDistance(state: MutableIntState, value: Int) {
    setAlertMaxDistance(state, value)
}

private fun saveAlertMaxDistance(prefs: Prefs, state: MutableIntState) {
    prefs.alertMaxDistanceM = readAlertMaxDistance(state)
}

private fun updateUrgentPassClearance(state: MutableFloatState, value: Float) {
    setUrgentPassClearance(state, value)
}

private fun saveUrgentPassClearance(prefs: Prefs, state: MutableFloatState) {
    prefs.urgentPassClearanceM = readUrgentPassClearance(state)
}

private fun updateClosingSpeedCeiling(state: MutableState<Int?>, value: Int?) {
    setClosingSpeedCeiling(state, value)
}

/**
 * Whatever `readClosingSpeedCeiling` returns for the nullable state is stored as-is, including
 * null.
 */
private fun saveClosingSpeedCeiling(prefs: Prefs, state: MutableState<Int?>) {
    prefs.closingSpeedCeilingMs = readClosingSpeedCeiling(state)
}

private fun updateVisualMaxDistance(state: MutableIntState, value: Int) {
    setVisualMaxDistance(state, value)
}

private fun saveVisualMaxDistance(prefs: Prefs, state: MutableIntState) {
    prefs.visualMaxDistanceM = readVisualMaxDistance(state)
}

private fun updateOverlayOpacity(state: MutableFloatState, value: Float) {
    setOverlayOpacity(state, value)
}

private fun saveOverlayOpacity(prefs: Prefs, state: MutableFloatState) {
    prefs.overlayOpacity = readOverlayOpacity(state)
}

private fun updateOverlayHeight(state: MutableIntState, value: Int) {
    setOverlayHeight(state, value)
}

private fun saveOverlayHeight(prefs: Prefs, state: MutableIntState) {
    prefs.overlayHeightPercent = readOverlayHeight(state)
}

/**
 * Updates the UI state first and then Prefs in the same call, so the control and the stored
 * setting change together without a separate commit step.
 */
private fun onOverlayFadeDistantToggled(prefs: Prefs, state: MutableState<Boolean?>, enabled: Boolean) {
    setOverlayFadeDistant(state, enabled)
    prefs.overlayFadeDistant = enabled
}

/**
 * Always passes `true` to `setSidePickerOpen`. The handlers that pass `false` to the same
 * function undo this.
 */
private fun openSidePicker(state: MutableState<Boolean>) {
    setSidePickerOpen(state, true)
}

/**
 * Same two-step toggle pattern: update the state through `setOverlayNarrow`, then persist
 * `overlayNarrow`.
 */
private fun onOverlayNarrowToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setOverlayNarrow(state, enabled)
    prefs.overlayNarrow = enabled
}

private fun onAdaptiveAlertsToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setAdaptiveAlerts(state, enabled)
    prefs.adaptiveAlertsEnabled = enabled
}

private fun onUrgentLowSpeedToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setUrgentLowSpeed(state, enabled)
    prefs.urgentLowSpeedEnabled = enabled
}

private fun onTurnAwareAlertsToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setTurnAwareAlerts(state, enabled)
    prefs.turnAwareAlertsEnabled = enabled
}

private fun updateBatteryLowThreshold(state: MutableIntState, value: Int) {
    setBatteryLowThreshold(state, value)
}

/**
 * Persists the battery threshold read through `readBatteryLowThreshold`. With the slider range
 * above, a settled value lies in 10..50 only if the change path keeps it there.
 */
private fun saveBatteryLowThreshold(prefs: Prefs, state: MutableIntState) {
    prefs.batteryLowThresholdPct = readBatteryLowThreshold(state)
}

private fun onBatteryShowLabelsToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setBatteryShowLabels(state, enabled)
    prefs.batteryShowLabels = enabled
}

private fun onClosePassLoggingToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setClosePassLogging(state, enabled)
    prefs.closePassLoggingEnabled = enabled
}

private fun updateClosePassEmitMinRange(state: MutableFloatState, value: Float) {
    setClosePassEmitMinRange(state, value)
}

/**
 * Copies the range value read through `readClosePassEmitMinRange` into
 * `prefs.closePassEmitMinRangeXM`, the same pref that `closePassEmitMinRangeState` reads to seed
 * the state.
 */
private fun saveClosePassEmitMinRange(prefs: Prefs, state: MutableFloatState) {
    prefs.closePassEmitMinRangeXM = readClosePassEmitMinRange(state)
}

private fun updateClosePassRiderSpeedFloor(state: MutableIntState, value: Int) {
    setClosePassRiderSpeedFloor(state, value)
}

private fun saveClosePassRiderSpeedFloor(prefs: Prefs, state: MutableIntState) {
    prefs.closePassRiderSpeedFloorKmh = readClosePassRiderSpeedFloor(state)
}

private fun updateClosePassClosingSpeedFloor(state: MutableIntState, value: Int) {
    setClosePassClosingSpeedFloor(state, value)
}

private fun saveClosePassClosingSpeedFloor(prefs: Prefs, state: MutableIntState) {
    prefs.closePassClosingSpeedFloorMs = readClosePassClosingSpeedFloor(state)
}

private fun updateRadarLongOfflineThreshold(state: MutableIntState, value: Int) {
    setRadarLongOfflineThreshold(state, value)
}

private fun saveRadarLongOfflineThreshold(prefs: Prefs, state: MutableIntState) {
    prefs.radarLongOfflineThresholdMinutes = readRadarLongOfflineThreshold(state)
}

private fun updateRadarLongOfflineCap(state: MutableIntState, value: Int) {
    setRadarLongOfflineCap(state, value)
}

private fun saveRadarLongOfflineCap(prefs: Prefs, state: MutableIntState) {
    prefs.radarLongOfflineCapSec = readRadarLongOfflineCap(state)
}

/**
 * The state setter is `setNoRadarRideWarning`, which matches the holder created from
 * `noRadarRideWarningEnabled`. Each toggle handler must pair with the setter for its own state.
 */
private fun onNoRadarRideWarningToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setNoRadarRideWarning(state, enabled)
    prefs.noRadarRideWarningEnabled = enabled
}

private fun onReconnectBannerPersistentToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setReconnectBannerPersistent(state, enabled)
    prefs.reconnectBannerPersistent = enabled
}

private fun onRadarLeftOnAlarmToggled(prefs: Prefs, state: MutableState<Boolean>, enabled: Boolean) {
    setRadarLeftOnAlarm(state, enabled)
    prefs.radarLeftOnAlarmEnabled = enabled
}

/**
 * Opens the system settings page for one notification channel of this app, identified by package
 * name and a fixed channel id. Only the user can change that channel there.
 */
private fun openWalkAwayChannelSettings(context: Context) {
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
 * Raises the flag held in `state` to `true`. `clearRadarBodyState` lowers the same kind
 * of flag to `false`.
 */
private fun raiseRadarBodyState(state: MutableState<Boolean>) {
    setRadarBodyState(state, true)
}

/**
 * Three steps in order: update the side state, persist `overlayOnLeft`, then pass `false` for
 * `otherState` through `setSidePickerOpen`. So changing the side also clears whatever
 * `openSidePicker` set to `true`.
 */
private fun onOverlaySidePicked(prefs: Prefs, state: MutableState<Boolean>, otherState: MutableState<Boolean>, enabled: Boolean) {
    setOverlayOnLeft(state, enabled)
    prefs.overlayOnLeft = enabled
    setSidePickerOpen(otherState, false)
}

/**
 * Passes `false` to `setSidePickerOpen`, the reverse of `openSidePicker`. It
 * changes no Prefs.
 */
private fun closeSidePicker(state: MutableState<Boolean>) {
    setSidePickerOpen(state, false)
}

/**
 * Lowers the flag with `false`, the reverse of `raiseRadarBodyState`.
 */
private fun clearRadarBodyState(state: MutableState<Boolean>) {
    setRadarBodyState(state, false)
}


/*
 * Builds pieces of the radar settings screen and the helpers they rely on. Buttons that stop
 * scanning or clear the radar body state, a picker for overlay side, a label for overlay dimming,
 * toggle rows and an alert-sounds row all take state and callbacks from their caller and hold none
 * of their own. Slider callbacks turn raw Float positions into values, either a truncated Int or
 * an entry of the closing-speed ceiling list. The DND bypass flag is read from the notification
 * channel again on every resume.
 */


/**
 * "Stop scanning" action: turns the service off, clears any pause and
 * stops [BikeRadarService], then resets [overlayShowing].
 */
@Composable
private fun StopScanningButton(
    prefs: Prefs,
    context: Context,
    overlayShowing: MutableState<Boolean>,
    colors: BrColors,
) {
    // The order of steps is: set the service-enabled pref to false, write 0L to clear any pause
    // timestamp, stop the service, then pass false to setRadarBodyState.
    TextButton(
        onClick = {
            prefs.setServiceEnabled(false)
            prefs.setPausedUntilEpochMs(0L)
            context.stopService(Intent(context, BikeRadarService::class.java))
            setRadarBodyState(overlayShowing,false)
        },
    ) {
        Text(
            text = stringResource(R.string.settings_radar_stop_scanning),
            color = colors.danger,
        )
    }
}

/**
 * Clicking passes false to setRadarBodyState. Through the caller's FocusRequester, the caller can
 * move focus to this button in code.
 */
@Composable
private fun FocusStopButton(overlayShowing: MutableState<Boolean>, requester: FocusRequester) {
    TextButton(
        onClick = { setRadarBodyState(overlayShowing,false) },
        modifier = Modifier
            .focusRequester(requester)
            .focusable(),
    ) {
        Icon(
            imageVector = Icons.Default.Bolt,
            contentDescription = stringResource(R.string.cd_monitoring_off),
        )
    }
}

/**
 * Returns false when the NotificationManager is missing or no channel has this id, because a null
 * channel makes the `== true` check false.
 */
private fun readWalkAwayCanBypassDnd(context: Context): Boolean {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return false
    return nm.getNotificationChannel("bike_radar_walkaway_v3")?.canBypassDnd() == true
}

/**
 * Runs on every resume, so a DND change made in system settings while the screen was paused shows
 * up when the user returns. The pause/dispose cleanup does nothing.
 */
private fun LifecycleResumePauseEffectScope.walkAwayCanBypassDndEffect(
    context: Context,
    canBypassDnd: MutableState<Boolean>,
): LifecyclePauseOrDisposeEffectResult {
    setWalkAwayCanBypassDnd(canBypassDnd,readWalkAwayCanBypassDnd(context))
    return onPauseOrDispose { }
}

@Composable
private fun overlaySideLabel(isLeft: Boolean): String =
    stringResource(
        if (isLeft) R.string.settings_radar_overlay_side_left
        else R.string.settings_radar_overlay_side_right
    )

/**
 * Only two options exist: true shows the left label and false shows the right label.
 */
@Composable
fun OverlaySidePicker(
    current: Boolean,
    onSelect: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    RadioPickerDialog(
        title = stringResource(R.string.settings_radar_overlay_side_title),
        options = listOf(true, false),
        current = current,
        onSelect = onSelect,
        onDismiss = onDismiss,
        labelOf = { overlaySideLabel(it) },
    )
}

/**
 * Coarse bucket label for the dim slider, with boundaries at 0.6, 0.78
 * and 0.95.
 */
fun overlayDimLabel(context: Context, value: Float): String = when {
    // Checks run from the highest threshold down, so the first match wins. For example, 0.95 gives
    // off, 0.8 gives light, 0.7 gives medium and 0.59 gives strong.
    value >= 0.95f -> context.getString(R.string.settings_radar_overlay_dim_off)
    value >= 0.78f -> context.getString(R.string.settings_radar_overlay_dim_light)
    value >= 0.60f -> context.getString(R.string.settings_radar_overlay_dim_medium)
    else          -> context.getString(R.string.settings_radar_overlay_dim_strong)
}

/**
 * Index of the closing-speed ceiling option closest to [value]. Maps `null`
 * (no cap) to the last slider tick.
 */
private fun closingCeilingStopIndex(value: Int?): Int {
    // A null value maps to index 4, the null entry at the end of the list.
    if (value == null) return closingCeilingStops.lastIndex
    // Picks the stop with the smallest absolute distance. For example, 42 is 7, 2, 3 and 8 away
    // from 35, 40, 45 and 50, so the result is index 1 (40). The stops are 5 apart, so an Int
    // value never ties.
    return closingCeilingStops.indices.minBy { i ->
        val stop = closingCeilingStops[i]
        // Giving the null stop Int.MAX_VALUE means a non-null value is never matched to "no cap".
        if (stop == null) Int.MAX_VALUE else abs(stop - value)
    }
}

private fun popBackOnClick(controller: NavController) {
    controller.popBackStack()
    return
}

/**
 * toInt truncates toward zero, so a slider at 3.9 reports 3.
 */
private fun sliderToInt(onChange: (Int) -> Unit, f: Float) {
    onChange(f.toInt())
    return
}

private fun sliderToCeilingStop(onChange: (Int?) -> Unit, f: Float) {
    // The slider position must round to 0..4. For example, 3.6 rounds to 4, which selects null (no
    // cap), and 1.4 rounds to 1, which selects 40.
    onChange(closingCeilingStops[f.roundToInt()])
    return
}

/**
 * Each row shows the checked state passed in by the caller and reports changes through the
 * callback. Nothing here changes the state directly.
 */
@Composable
private fun SettingsRadarToggles(
    colors: BrColors,
    urgentLowSpeedAlert: Boolean,
    onUrgentChange: (Boolean) -> Unit,
    turnCardOnPanelTap: Boolean,
    onTurnChange: (Boolean) -> Unit,
) {
    SettingsToggleRow(
        title = stringResource(R.string.settings_radar_urgent_low_speed_title),
        subtitle = stringResource(R.string.settings_radar_urgent_low_speed_subtitle),
        checked = urgentLowSpeedAlert,
        onChange = onUrgentChange,
        icon = Icons.Default.NotificationsActive,
        iconTint = colors.danger,
    )
    SettingsToggleRow(
        title = stringResource(R.string.settings_radar_turn_title),
        subtitle = stringResource(R.string.settings_radar_turn_subtitle),
        checked = turnCardOnPanelTap,
        onChange = onTurnChange,
        icon = Icons.Default.TurnSlightRight,
        iconTint = colors.brand,
    )
}

@Composable
private fun AlertSoundsRow(colors: BrColors, navController: NavController) {
    // The click is handed to alertSoundsClick along with the NavController.
    SettingsRow(
        icon = Icons.AutoMirrored.Filled.VolumeUp,
        iconTint = colors.brand,
        title = stringResource(R.string.alert_sounds_title),
        subtitle = stringResource(R.string.alert_sounds_row_subtitle),
        onClick = { alertSoundsClick(navController) },
        showDivider = true,
    )
}


/*
 * Builds the rows of the radar settings screen as small private composable groups, each wrapping
 * the shared SettingsToggleRow or SettingsRow with string resources and a tint. The caller owns
 * every setting value and passes it in with a callback, so the groups hold no state and only
 * render and forward changes. The remaining helpers cover navigation to the alert-sounds screen,
 * conversion of slider floats to whole numbers, and empty semantics and action defaults.
 */

// ── Helpers ──────────────────────────────────────────────────────────────

/** Route of the alert-sounds screen. */
const val SOUND_TESTS = "settings/alert-sounds"

private fun alertSoundsClick(controller: NavController) {
    // Pushes the alert-sounds route onto the back stack; nothing is returned to this screen.
    controller.navigate(SOUND_TESTS)
}

// Sliders report floats; these settings are stored as whole numbers.
private fun truncateSliderValue(onChange: (Int) -> Unit): (Float) -> Unit = { onChange(it.toInt()) }

/**
 * Unlike truncation, this rounds to the nearest whole number, so 4.5f gives 5 and 4.4f gives 4,
 * whereas toInt would give 4 for both.
 */
private fun roundSliderValue(onChange: (Int) -> Unit): (Float) -> Unit = { onChange(it.roundToInt()) }

/**
 * Shared empty semantics block for rows that need one but add nothing.
 */
private val noSemantics: SemanticsPropertyReceiver.() -> Unit = {}

/**
 * Shared do-nothing handler for rows without an action.
 */
private val noAction: () -> Unit = {}

@Composable
private fun OverlayRows(
    colors: BrColors,
    fade: Boolean,
    onFade: (Boolean) -> Unit,
    sideLeft: Boolean,
    onPickSide: () -> Unit,
    narrow: Boolean,
    onNarrow: (Boolean) -> Unit
) {
    // Marked not last because the side and narrow rows follow inside the same group.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_overlay_fade_title),
        stringResource(R.string.settings_radar_overlay_fade_subtitle),
        fade,
        onFade,
        isLast = false,
        icon = Icons.Default.Opacity,
        iconTint = colors.brand
    )
    // Tapping this row does not flip a value; it calls onPickSide so the caller can offer a
    // choice, and the subtitle shows the current side from overlaySideLabel.
    SettingsRow(
        Icons.Default.SwapHoriz,
        colors.brand,
        stringResource(R.string.settings_radar_overlay_side_title),
        overlaySideLabel(sideLeft),
        onPickSide,
        showChevron = false,
        clickLabel = stringResource(R.string.a11y_action_change)
    )
    // Leaves isLast at its default, so this row ends the overlay group.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_overlay_narrow_title),
        stringResource(R.string.settings_radar_overlay_narrow_subtitle),
        narrow,
        onNarrow,
        icon = Icons.Default.WidthNormal,
        iconTint = colors.brand
    )
}

@Composable
private fun AdaptiveRow(colors: BrColors, adaptive: Boolean, onAdaptive: (Boolean) -> Unit) {
    SettingsToggleRow(
        stringResource(R.string.settings_radar_adaptive_title),
        stringResource(R.string.settings_radar_adaptive_subtitle),
        adaptive,
        onAdaptive,
        icon = Icons.Default.Speed,
        iconTint = colors.brand
    )
}

@Composable
private fun LeftOnRows(
    leftOn: Boolean,
    onLeftOn: (Boolean) -> Unit,
    colors: BrColors,
    dndAllowed: Boolean,
    onDndClick: () -> Unit
) {
    // The toggle closes the section unless the DND row follows it.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_left_on_title),
        stringResource(R.string.settings_radar_left_on_subtitle),
        leftOn,
        onLeftOn,
        isLast = !leftOn
    )
    // The DND row exists only while leftOn is true, and it then takes the isLast role from the
    // toggle, so the section always ends on exactly one last row.
    if (leftOn) {
        SettingsRow(
            Icons.Default.DoNotDisturbOn,
            colors.brand,
            stringResource(R.string.settings_walkaway_dnd_title),
            if (dndAllowed) {
                stringResource(R.string.settings_walkaway_dnd_allowed)
            } else {
                stringResource(R.string.settings_walkaway_dnd_tap)
            },
            onDndClick,
            isLast = true
        )
    }
}

@Composable
private fun NoRadarRows(
    showNoRadarWarning: Boolean,
    noRadarTimeout: Int,
    noRadarWarning: Boolean,
    onNoRadarWarning: (Boolean) -> Unit,
    bannerPersistent: Boolean,
    onBannerPersistent: (Boolean) -> Unit
) {
    // The warning row is shown only when the caller enables it, and its subtitle states the grace
    // period computed from the configured timeout, so the text follows any timeout change.
    if (showNoRadarWarning) {
        SettingsToggleRow(
            stringResource(R.string.settings_radar_no_radar_warning_title),
            stringResource(
                R.string.settings_radar_no_radar_warning_subtitle,
                RadarLinkCoordinator.noRadarGraceSec(noRadarTimeout)
            ),
            noRadarWarning,
            onNoRadarWarning
        )
    }
    // The persistent-banner toggle is always shown, whether or not the warning row above is.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_banner_persistent_title),
        stringResource(R.string.settings_radar_banner_persistent_subtitle),
        bannerPersistent,
        onBannerPersistent
    )
}

@Composable
private fun ShowLabelsRow(showLabels: Boolean, onShowLabels: (Boolean) -> Unit) {
    // The subtitle embeds the radar and dashcam battery letters from their own resources, so the
    // explanation uses the same letters as the overlay.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_show_labels_title),
        stringResource(
            R.string.settings_radar_show_labels_subtitle,
            stringResource(R.string.overlay_battery_letter_radar),
            stringResource(R.string.overlay_battery_letter_dashcam)
        ),
        showLabels,
        onShowLabels
    )
}

@Composable
private fun ClosePassRow(
    colors: BrColors,
    haConfigured: Boolean,
    closePass: Boolean,
    onClosePass: (Boolean) -> Unit
) {
    // The subtitle text changes with haConfigured, and the icon uses the safe tint instead of
    // brand.
    SettingsToggleRow(
        stringResource(R.string.settings_radar_close_pass_title),
        if (haConfigured) {
            stringResource(R.string.settings_radar_close_pass_subtitle_ha)
        } else {
            stringResource(R.string.settings_radar_close_pass_subtitle)
        },
        closePass,
        onClosePass,
        icon = Icons.Default.Sensors,
        iconTint = colors.safe
    )
}
