/*
 * Shows the safety warning a rider must acknowledge before continuing. SafetyNoticeScreen supplies
 * the theme, background, system-bar insets and a fixed footer button, and places SafetyNoticeBody
 * in a scrolling region above that button. SafetyNoticeBody holds only the notice content: icon,
 * title, intro, bullet list and closing text. Its colours come from LocalBrColors of whatever
 * theme encloses it, and the footer button's click is the screen's only output.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.valbelor.bikeradar.R

/**
 * Safety notice screen. The rider dismisses it with the footer button, which calls
 * [onAcknowledge].
 */
@Composable
fun SafetyNoticeScreen(onAcknowledge: () -> Unit) {
    UiTheme {
        // Read inside UiTheme's content, so any palette that UiTheme provides through
        // LocalBrColors is the one used here.
        val c = LocalBrColors.current
        Column(
            modifier = Modifier.fillMaxSize().background(c.bg).systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The body takes the leftover height and scrolls on its own, so the footer
            // button stays anchored at the bottom and reachable however long the copy runs.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SafetyNoticeBody()
            }
            // Always enabled, so acknowledging needs no earlier step such as scrolling to the end
            // of the body.
            FooterCta(stringResource(R.string.safety_notice_ack), enabled = true, onClick = onAcknowledge)
        }
    }
}

/**
 * Adds no background, scrolling or theme of its own, so whoever calls it must supply those, as
 * SafetyNoticeScreen does.
 */
@Composable
fun SafetyNoticeBody() {
    val c = LocalBrColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        HeroIcon(icon = Icons.Default.Warning, tint = c.caution, size = 72.dp)
        H1(stringResource(R.string.safety_notice_title))
        Text(stringResource(R.string.safety_notice_intro), color = c.fg, fontSize = 15.sp, lineHeight = 23.sp)
        val bullets = listOf(
            stringResource(R.string.safety_notice_bullet_miss),
            stringResource(R.string.safety_notice_bullet_drop),
            stringResource(R.string.safety_notice_bullet_clear),
        )
        // The three bullet strings become one Text, each line prefixed with a bullet and two
        // spaces, so two items "A" and "B" give "•  A\n•  B". Rows are spaced by the 24sp
        // lineHeight, not by the column's 16dp gap.
        Text(
            bullets.joinToString(separator = "\n") { "•  " + it },
            color = c.fgMuted, fontSize = 14.sp, lineHeight = 24.sp,
        )
        Text(stringResource(R.string.safety_notice_closing), color = c.fg, fontSize = 15.sp, lineHeight = 23.sp)
    }
}
