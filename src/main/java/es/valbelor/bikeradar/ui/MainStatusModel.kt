/*
 * The main status card as MainStatusDeriver builds it: icon, tone, title and optional subtitle
 * string resources with their format arguments.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each constant holds the Material icon that MainScreen's status card draws through
 * card.icon.vector, so MainStatusDeriver picks a constant rather than an icon.
 */
enum class MainStatusIcon(val vector: ImageVector) {
    PlayCircle(Icons.Default.PlayCircle),
    Warning(Icons.Default.Warning),
    PauseCircle(Icons.Default.PauseCircle),
    BluetoothDisabled(Icons.Default.BluetoothDisabled),
    CheckCircle(Icons.Default.CheckCircle),
    Sensors(Icons.Default.Sensors),
}

/**
 * StatusCard maps each tone to a theme color in an exhaustive when, so a new tone needs a branch
 * there.
 */
enum class MainStatusTone { Neutral, Error, Info, Warn, Good }

/**
 * subRes has no default and must always be passed, even as null; null argument lists format as
 * none via orEmpty.
 */
data class MainStatusModel(
    val icon: MainStatusIcon,
    val tone: MainStatusTone,
    val titleRes: Int,
    val titleArgs: List<String>? = null,
    val subRes: Int?,
    val subArgs: List<String>? = null,
)
