/*
 * Shows a full-screen prompt in which the user grants, changes or revokes an app's radar access,
 * using two local toggles for read and control. The toggles start from the existing grant and stay
 * local until the primary button hands both values to onSave. Each recomposition passes whether a
 * grant exists and the two toggle values to consentPrimaryAction. Its result chooses the hint
 * under the buttons, the primary label, whether that button is enabled and whether it gets the
 * danger tint. Cancel calls onCancel and passes neither toggle.
 */
package es.valbelor.bikeradar.access

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.ui.BrOutlinedButton
import es.valbelor.bikeradar.ui.LocalBrColors
import es.valbelor.bikeradar.ui.SettingsRowGroup
import es.valbelor.bikeradar.ui.SettingsToggleRow

/**
 * The full-screen "Allow this app?" confirmation. Two modes share one layout:
 *  - [ConsentRequest.Ask.current] == null → first grant.
 *  - a current grant → edit or revoke it.
 * A "not set up" warning is shown when [isSetUp] is false. Cancel always leaves things as they
 * are, and the primary button is disabled while it would do nothing.
 */
@Composable
fun RadarConsentAsk(
    ask: ConsentRequest.Ask,
    isSetUp: Boolean,
    onCancel: () -> Unit,
    onSave: (read: Boolean, control: Boolean) -> Unit,
) {
    // Both toggles start off for a first grant or copy the current grant, and rememberSaveable
    // keeps them across configuration changes. Nothing is persisted until onSave runs.
    var read by rememberSaveable { mutableStateOf(ask.current?.read ?: false) }
    var control by rememberSaveable { mutableStateOf(ask.current?.control ?: false) }
    // This one flag switches the title, the body, the set of reserved hints, the hint for ALLOW
    // and both button labels between first-grant and edit mode.
    val hasCurrent = ask.current != null

    val colors = LocalBrColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                // Scrolls in place when the content overflows (e.g. a long app name on a small
                // phone).
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(if (hasCurrent) R.string.radar_consent_title_again else R.string.radar_consent_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = colors.fg,
            )
            // The body names the app, then the package the grant actually covers is shown.
            Text(
                stringResource(if (hasCurrent) R.string.radar_consent_body_again else R.string.radar_consent_body, ask.label),
                color = colors.fgMuted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // The package name is shown in full, with no line limit or ellipsis, so the user can
            // still check which package the grant covers if the label above is cut short.
            Text(
                ask.packageName,
                color = colors.fgDim,
            )
            // The warning is informational only: the primary button's enabled state depends on
            // primaryAction alone, so a grant can still be saved while isSetUp is false.
            if (!isSetUp) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The icon has no content description because the caution text beside it
                    // carries the whole message for screen readers.
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        tint = colors.caution,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(18.dp),
                    )
                    Text(
                        stringResource(R.string.radar_consent_not_set_up),
                        color = colors.caution,
                    )
                }
            }

            SettingsRowGroup {
                SettingsToggleRow(
                    title = stringResource(R.string.radar_consent_read),
                    subtitle = stringResource(R.string.radar_consent_read_detail),
                    checked = read,
                    onChange = { read = it },
                    showDivider = false,
                )
                SettingsToggleRow(
                    title = stringResource(R.string.radar_consent_control),
                    subtitle = stringResource(R.string.radar_consent_control_detail),
                    checked = control,
                    onChange = { control = it },
                )
            }
            Text(
                stringResource(R.string.radar_consent_backup_note),
                color = colors.fgMuted,
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This is recomputed on every toggle change, so flipping one switch updates the
                // hint, the label, the enabled state and the tint together in the same frame.
                val primaryAction = consentPrimaryAction(hasCurrent, read, control)
                val chooseSomething = stringResource(R.string.radar_consent_choose_something)
                val howToStop = stringResource(R.string.radar_consent_how_to_stop)
                val revokeLabel = stringResource(R.string.settings_radar_access_revoke)
                // The revoke button's own label is embedded in this hint, so the text names the
                // exact button the user is about to press.
                val willStop = stringResource(R.string.radar_consent_will_stop, revokeLabel)
                // Invisible copies of every hint this mode can show reserve the height of the
                // tallest one, so the layout doesn't jump as the hint changes.
                Box(contentAlignment = Alignment.Center) {
                    // A first grant can only show chooseSomething or an empty hint, so only that
                    // text reserves space. In edit mode both howToStop and willStop are measured,
                    // and the Box takes the height of the taller one.
                    val hintOptions = if (hasCurrent) {
                        listOf(howToStop, willStop)
                    } else {
                        listOf(chooseSomething)
                    }
                    // Alpha 0 keeps each copy in layout while hiding it. clearAndSetSemantics
                    // removes it from the accessibility tree, so screen readers do not read the
                    // reserved copies as well as the visible hint.
                    hintOptions.forEach { invisible ->
                        Text(
                            invisible,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .alpha(0f)
                                .clearAndSetSemantics { },
                        )
                    }

                    // ALLOW on a first grant maps to an empty string, which leaves the reserved
                    // space blank instead of collapsing it.
                    val buttonHint = when (primaryAction) {
                        ConsentPrimaryAction.NOTHING -> chooseSomething
                        ConsentPrimaryAction.REVOKE -> willStop
                        ConsentPrimaryAction.ALLOW -> if (hasCurrent) howToStop else ""
                    }
                    // A polite live region lets TalkBack announce the new hint when a toggle
                    // changes the action, without cutting off speech already in progress.
                    Text(
                        buttonHint,
                        color = colors.fgMuted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // The primary button is named for what it will do: save (or save the change),
                // or revoke access.
                val primaryLabel = when (primaryAction) {
                    // NOTHING reuses the save label, so the disabled button keeps reading as save
                    // instead of switching to a label for an action it cannot take.
                    ConsentPrimaryAction.ALLOW, ConsentPrimaryAction.NOTHING -> stringResource(
                        if (hasCurrent) R.string.radar_consent_save_change else R.string.radar_consent_save,
                    )
                    ConsentPrimaryAction.REVOKE -> revokeLabel
                }
                // onSave always receives the raw toggle pair, including the REVOKE case, and the
                // caller decides what that pair means. Clicks are only possible when the action is
                // ALLOW or REVOKE, because NOTHING disables the button.
                BrOutlinedButton(
                    label = primaryLabel,
                    onClick = { onSave(read, control) },
                    enabled = primaryAction != ConsentPrimaryAction.NOTHING,
                    tint = if (primaryAction == ConsentPrimaryAction.REVOKE) colors.danger else null,
                )
                // Only the label depends on the mode: edit mode uses the common cancel text, and a
                // first grant uses a consent-specific one.
                BrOutlinedButton(
                    // Never greyed out: it is always the way out.
                    label = if (hasCurrent) stringResource(R.string.common_cancel) else stringResource(R.string.radar_consent_cancel),
                    onClick = onCancel,
                )
            }
        }
    }
}
