/*
 * Builds the rows of the radar settings screen as small private composable groups, each wrapping
 * the shared SettingsToggleRow or SettingsRow with string resources and a tint. The caller owns
 * every setting value and passes it in with a callback, so the groups hold no state and only
 * render and forward changes. The remaining helpers cover navigation to the alert-sounds screen,
 * conversion of slider floats to whole numbers, and empty semantics and action defaults.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Opacity
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.WidthNormal
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarLinkCoordinator
import kotlin.math.roundToInt

// ── Helpers ──────────────────────────────────────────────────────────────

private fun openAlertSounds(controller: NavController) {
    // Pushes the alert-sounds route onto the back stack; nothing is returned to this screen.
    controller.navigate("settings/alert-sounds")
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
