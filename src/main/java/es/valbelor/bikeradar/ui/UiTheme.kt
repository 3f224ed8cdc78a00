/*
 * The app's theme: one dark palette (BrColors) handed to the screens through LocalBrColors, a
 * Material 3 colour scheme built from the same values, and LocalAppSettings, the Prefs the
 * settings rows are drawn for. Every screen wraps its content in UiTheme.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import es.valbelor.bikeradar.data.Prefs

/** The named colours the screens use. */
data class BrColors(
    val bg: Color = Color(0xFF101418),
    val bgElev1: Color = Color(0xFF1A2027),
    val hairline2: Color = Color(0xFF39424C),
    val fg: Color = Color(0xFFECEFF3),
    val text: Color = Color(0xFFFFFFFF),
    val fg2: Color = Color(0xFFC4CBD3),
    val fgMuted: Color = Color(0xFF9AA4AE),
    val fgDim: Color = Color(0xFF6F7983),
    val brand: Color = Color(0xFF3FA9F5),
    val safe: Color = Color(0xFF3DBE6E),
    val amber: Color = Color(0xFFFFB300),
    val caution: Color = Color(0xFFFF9800),
    val danger: Color = Color(0xFFE5484D),
)

val LocalBrColors = staticCompositionLocalOf { BrColors() }

/** The settings the rows belong to; null outside [UiTheme]. */
val LocalAppSettings = staticCompositionLocalOf<Prefs?> { null }

@Composable
fun UiTheme(content: @Composable () -> Unit) {
    val colors = BrColors()
    val context = LocalContext.current
    val prefs = remember(context) { Prefs(context) }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colors.brand,
            background = colors.bg,
            surface = colors.bg,
            onBackground = colors.fg,
            onSurface = colors.fg,
            error = colors.danger,
        ),
    ) {
        CompositionLocalProvider(LocalBrColors provides colors, LocalAppSettings provides prefs, content = content)
    }
}
