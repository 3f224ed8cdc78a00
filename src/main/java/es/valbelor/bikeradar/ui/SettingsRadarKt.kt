/*
 * Renders the radar part of the settings screen: a status row that switches layout on the scanning
 * flag, and an entry composable that draws SettingsRadarBody inside UiTheme. The stop action comes
 * from the caller as a callback, so the row keeps no state of its own.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.Prefs

// Radar status row: the stop-scanning button while scanning, otherwise the
// scanning-stopped row.
@Composable
internal fun RadarStatusRow(scanning: Boolean, colors: BrColors, onStop: () -> Unit) {
    // Only one of the two layouts is emitted; when scanning flips, recomposition swaps to the
    // other branch.
    if (scanning) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping only calls onStop; whether scanning really stops and this row switches is up
            // to the caller.
            BrOutlinedButton(
                stringResource(R.string.settings_radar_stop_scanning),
                onClick = onStop,
                color = colors.danger,
                icon = Icons.Default.PowerSettingsNew,
            )
            Text(
                stringResource(R.string.settings_radar_stop_scanning_helper),
                color = colors.fgDim,
                fontSize = 12.sp,
            )
        }
    } else {
        Box(
            modifier = Modifier.semantics(mergeDescendants = true) {
                // Merging descendants and marking the row disabled makes accessibility services
                // announce it as one non-actionable item, matching the no-op click below.
                disabled()
            },
        ) {
            // The empty lambda passes SettingsRow a click handler that does nothing.
            SettingsRow(
                Icons.Default.PowerOff,
                colors.fgMuted,
                stringResource(R.string.settings_radar_scanning_stopped_title),
                stringResource(R.string.settings_radar_scanning_stopped_subtitle),
                {},
                showChevron = true,
            )
        }
    }
}

@Composable
fun SettingsRadar(controller: NavController, prefs: Prefs) {
    // Entry point that takes the navigation controller and prefs and hands both straight to the
    // body.
    UiTheme { SettingsRadarBody(controller, prefs) }
}
