/*
 * The rows the settings screens are built from: the header with its back action, section labels,
 * slider rows, plain and switch rows, and the rounded groups and cards that hold them. Every row is
 * stateless: it shows the values it is given and reports taps, toggles and slider moves through
 * its callbacks. Sliders report each move through onChange and the release through
 * onChangeFinished.
 */
package es.valbelor.bikeradar.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.Prefs
import kotlin.math.roundToInt

@Composable
fun SettingsHeader(title: String, onBack: () -> Unit) {
    val c = LocalBrColors.current
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = c.fg)
        }
        Text(title, color = c.fg, fontSize = 22.sp)
    }
}

@Composable
fun SettingsSectionLabel(text: String) {
    Text(
        text.uppercase(),
        color = LocalBrColors.current.fgMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, bottom = 6.dp),
    )
}

@Composable
fun SettingsSliderRow(
    title: String,
    value: String,
    helper: String,
    sliderValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onChangeFinished: () -> Unit,
    steps: Int = 0,
    horizontalPadding: Dp = 20.dp,
    verticalPadding: Dp = 14.dp,
) {
    val c = LocalBrColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = verticalPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = c.fg, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text(value, color = c.brand, fontSize = 14.sp)
        }
        Slider(
            value = sliderValue,
            onValueChange = onChange,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onChangeFinished,
        )
        Text(helper, color = c.fgDim, fontSize = 12.sp)
    }
}

/** The alert volume in percent, 0 to 100, reported as whole numbers. */
@Composable
fun AlertVolumeSliderRow(volume: Int, onChange: (Int) -> Unit, onChangeFinished: () -> Unit) {
    SettingsSliderRow(
        title = stringResource(R.string.alert_volume_title),
        value = stringResource(R.string.settings_radar_percent_value, volume),
        helper = stringResource(R.string.alert_volume_helper),
        sliderValue = volume.toFloat(),
        valueRange = 0f..100f,
        onChange = { onChange(it.roundToInt()) },
        onChangeFinished = onChangeFinished,
    )
}

/**
 * A tappable row. The leading icon is either a drawable ([leadingRes]) or a vector ([icon]); the
 * [value] shows at the end before the chevron. A divider follows unless this is the last row of
 * its group, or when [showDivider] asks for one.
 */
@Composable
fun SettingsRow(
    icon: ImageVector? = null,
    iconTint: Color = LocalBrColors.current.brand,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit = {},
    @DrawableRes leadingRes: Int? = null,
    value: String? = null,
    helper: String? = null,
    enabled: Boolean = true,
    showChevron: Boolean = true,
    showDivider: Boolean = false,
    isLast: Boolean = true,
    clickLabel: String? = null,
) {
    val c = LocalBrColors.current
    RowFrame(
        leading = leadingRes?.let { painterResource(it) } ?: icon?.let { rememberVectorPainter(it) },
        tint = iconTint,
        title = title,
        lines = listOf(subtitle, helper),
        enabled = enabled,
        divider = showDivider || !isLast,
        modifier = Modifier.clickable(enabled = enabled, onClickLabel = clickLabel, onClick = onClick),
    ) {
        value?.let { Text(it, color = c.brand, fontSize = 14.sp) }
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = c.fgDim)
    }
}

/** A switch row with a drawable icon and a helper line. */
@Composable
fun SettingsRowWithSwitch(
    title: String,
    checked: Boolean,
    @DrawableRes iconRes: Int,
    helper: String,
    appSettings: Prefs?,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    SwitchRow(painterResource(iconRes), LocalBrColors.current.brand, title, helper, checked, onChange, enabled, false)
}

/** A switch row; the whole row toggles. See [SettingsRow] for the divider rule. */
@Composable
fun SettingsToggleRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    isLast: Boolean = true,
    showDivider: Boolean = false,
    icon: ImageVector? = null,
    iconTint: Color = LocalBrColors.current.brand,
) {
    SwitchRow(icon?.let { rememberVectorPainter(it) }, iconTint, title, subtitle, checked, onChange, true, showDivider || !isLast)
}

/** Rows of one group on a rounded background. */
@Composable
fun SettingsRowGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(groupModifier(), content = content)
}

/** A rounded card that pads what it holds, for sliders and details. */
@Composable
fun NestedCard(content: @Composable ColumnScope.() -> Unit) {
    Column(groupModifier().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
private fun groupModifier(): Modifier = Modifier
    .padding(horizontal = 12.dp)
    .fillMaxWidth()
    .clip(RoundedCornerShape(16.dp))
    .background(LocalBrColors.current.bgElev1)

@Composable
private fun SwitchRow(
    leading: Painter?,
    tint: Color,
    title: String,
    line: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean,
    divider: Boolean,
) {
    RowFrame(
        leading, tint, title, listOf(line), enabled, divider,
        Modifier.toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
    ) {
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
private fun RowFrame(
    leading: Painter?,
    tint: Color,
    title: String,
    lines: List<String?>,
    enabled: Boolean,
    divider: Boolean,
    modifier: Modifier,
    trailing: @Composable () -> Unit,
) {
    val c = LocalBrColors.current
    Column(Modifier.alpha(if (enabled) 1f else 0.5f)) {
        Row(
            modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.let { Icon(it, null, tint = tint, modifier = Modifier.size(24.dp)) }
            Column(Modifier.weight(1f)) {
                Text(title, color = c.fg, fontSize = 16.sp)
                lines.filterNotNull().forEach { Text(it, color = c.fgMuted, fontSize = 13.sp) }
            }
            trailing()
        }
        if (divider) HorizontalDivider(color = c.hairline2)
    }
}
