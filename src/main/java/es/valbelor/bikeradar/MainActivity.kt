/*
 * The launcher: one Compose NavHost with the main screen, the radar settings, the alert sounds
 * (SOUND_TESTS) and the Home Assistant settings.
 */
package es.valbelor.bikeradar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ui.AlertSoundsScreen
import es.valbelor.bikeradar.ui.MainScreen
import es.valbelor.bikeradar.ui.SOUND_TESTS
import es.valbelor.bikeradar.ui.SettingsHaScreen
import es.valbelor.bikeradar.ui.SettingsRadar
import es.valbelor.bikeradar.ui.UiTheme

/**
 * Builds one Prefs instance in onCreate and hands that same object to the main, radar settings and
 * alert sound screens, while the Home Assistant screen gets only the nav controller. Every screen
 * receives the controller remembered inside setContent, so it survives recomposition and any
 * screen can move to another route by its string, starting at "main".
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        setContent {
            UiTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "main") {
                    composable("main") { MainScreen(nav, prefs) }
                    composable("settings/radar") { SettingsRadar(nav, prefs) }
                    composable(SOUND_TESTS) { AlertSoundsScreen(nav, prefs) }
                    composable("settings/ha") { SettingsHaScreen(nav) }
                }
            }
        }
    }
}
