/*
 * Small shared pieces of the screens: the footer call-to-action, the hero icon and H1 title of a
 * notice, a coloured status chip, the outlined button, a radio-list picker dialog that scrolls its
 * current choice into view, and the picker row of a bonded device.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.valbelor.bikeradar.R

@Composable
fun FooterCta(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The padding comes after fillMaxWidth, so the button spans the parent's width less 20 dp on
    // each side and sits 20 dp below whatever is above it.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Text(label)
    }
}

@Composable
fun HeroIcon(icon: ImageVector, tint: Color, size: Dp) {
    // The content description is null, so accessibility services skip the icon; the notice's text
    // must carry the meaning.
    Icon(icon, null, tint = tint, modifier = Modifier.size(size))
}

@Composable
fun H1(text: String) {
    // The colour comes from LocalBrColors, so outside UiTheme it falls back to the default
    // BrColors palette and not a Material colour.
    Text(text, color = LocalBrColors.current.fg, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun BrChip(text: String, color: Color) {
    // RoundedCornerShape(50) is 50 percent corners, which gives a pill shape; the border comes
    // before the padding, so the outline surrounds the 10 by 4 dp inset and not just the glyphs.
    Text(
        text,
        color = color,
        fontSize = 13.sp,
        modifier = Modifier.border(1.dp, color, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Full-width outlined button; [tint] colours its border, label and icon. */
@Composable
fun BrOutlinedButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color? = null,
    icon: ImageVector? = null,
) {
    // With no tint, border, label and icon all take the theme's foreground colour.
    val color = tint ?: LocalBrColors.current.fg
    // When disabled, the border and label are drawn at 40 % alpha, while the icon keeps the full
    // colour.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        border = BorderStroke(1.dp, if (enabled) color else color.copy(alpha = 0.4f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The icon is optional and, when given, sits before the label at 18 dp with an 8 dp gap.
        icon?.let { Icon(it, null, tint = color, modifier = Modifier.padding(end = 8.dp).size(18.dp)) }
        Text(label, color = if (enabled) color else color.copy(alpha = 0.4f))
    }
}

/** Single choice among [options]; picking one calls [onSelect], the dialog stays up until the caller drops it. */
@Composable
fun <T> RadioPickerDialog(
    title: String,
    options: List<T>,
    current: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    labelOf: @Composable (T) -> String,
) {
    // One requester is shared by the whole dialog and is attached only to the row equal to
    // current. LaunchedEffect(Unit) runs a single time while the dialog stays composed, so the
    // scroll request is made on opening and not when the selection later changes.
    val currentItem = remember { BringIntoViewRequester() }
    LaunchedEffect(Unit) { bringRadioPickerIntoView(currentItem) }
    // confirmButton is empty because a choice is made by tapping a row; Cancel and a tap outside
    // both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Rows are matched with ==, so if current equals no option, no row shows as
                // selected and the requester is attached to nothing.
                options.forEach { option ->
                    val selected = option == current
                    // The whole row is the selectable target with the RadioButton role, so a
                    // screen reader announces one radio item per option.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .then(if (selected) Modifier.bringIntoViewRequester(currentItem) else Modifier)
                            .selectable(selected, role = Role.RadioButton, onClick = { onSelect(option) })
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the radio does not take taps itself; a tap on it goes
                        // to the row, and onSelect fires once.
                        RadioButton(selected = selected, onClick = null)
                        // labelOf is composable, so callers can look up string resources for each
                        // option.
                        Text(labelOf(option), modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
    )
}

/** A bonded device to pick: its name, and the subtitle or else its MAC. */
@Composable
fun PickerRow(title: String, mac: String, subtitle: String?, selected: Boolean, onSelect: () -> Unit) {
    // The row is drawn with the same full-width selectable pattern as the picker dialog, with the
    // radio not clickable on its own.
    val c = LocalBrColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, color = c.fg, fontSize = 16.sp)
            // A null subtitle falls back to the MAC, so the second line is never empty.
            Text(subtitle ?: mac, color = c.fgMuted, fontSize = 13.sp)
        }
    }
}
