/*
 * The alert-sounds screen (route SOUND_TESTS): one row for each preview key that playPreviewCue
 * knows, played through a DemoCuePlayer whose AlertBeeper is built on the first tap at the stored
 * alert volume and released when the screen goes away.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import es.valbelor.bikeradar.AlertBeeper
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.playPreviewCue

/** The preview keys of playPreviewCue with the label of each row. */
private val previewKeys = listOf(
    "beep1" to R.string.alert_sound_beep1,
    "beep2" to R.string.alert_sound_beep2,
    "beep3" to R.string.alert_sound_beep3,
    "urgent" to R.string.alert_sound_urgent,
    "clear" to R.string.alert_sound_clear,
    "reconnected" to R.string.alert_sound_reconnected,
    "dropped" to R.string.alert_sound_dropped,
)

@Composable
fun AlertSoundsScreen(controller: NavController, prefs: Prefs) {
    val context = LocalContext.current
    val colors = LocalBrColors.current
    val player = remember { DemoCuePlayer { AlertBeeper(context).apply { setVolumePct(prefs.alertVolume) } } }
    DisposableEffect(player) { onDispose { player.release() } }
    Column(Modifier.fillMaxSize().background(colors.bg).systemBarsPadding()) {
        SettingsHeader(stringResource(R.string.alert_sounds_title)) { controller.popBackStack() }
        SettingsRowGroup {
            previewKeys.forEach { (key, label) ->
                SettingsRow(
                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                    title = stringResource(label),
                    onClick = { playPreviewCue(key, player) },
                    showChevron = false,
                    isLast = key == previewKeys.last().first,
                )
            }
        }
    }
}
