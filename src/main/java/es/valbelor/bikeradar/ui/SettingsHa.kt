/*
 * The Home Assistant settings screen: the URL and token fields, seeded from the saved credentials,
 * a footer button that runs the connection test, and the result row. The result is shown only
 * while the fields still hold the URL and token it was obtained for; the test itself saves the
 * credentials when its ping passes (runSettingsHaTest / runHaTest).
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
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.launch

/**
 * The screen builds its own Prefs and HaCredentials rather than taking them from the caller, and
 * reads both stores directly.
 */
@Composable
fun SettingsHaScreen(controller: NavController) {
    UiTheme {
        val context = LocalContext.current
        val colors = LocalBrColors.current
        val credentials = remember { HaCredentials(context) }
        val prefs = remember { Prefs(context) }
        // rememberSaveable keeps typed text across recreation; the saved URL seeds the field only
        // on first composition, so a later save elsewhere does not overwrite what is typed.
        val urlField = rememberSaveable { mutableStateOf(credentials.baseUrl) }
        // TextFieldState is not saveable by default, hence the custom saver; the saved token seeds
        // it once, like the URL.
        val tokenState = rememberSaveable(saver = TokenTextSaver) { TextFieldState(credentials.token) }
        var tokenVisible by rememberSaveable { mutableStateOf(false) }
        // Both results stay null until a test has run; they are plain remember state, so they are
        // lost on recreation while the fields are kept.
        val pingResult = remember { mutableStateOf<Result<Unit>?>(null) }
        val mqttResult = remember { mutableStateOf<Result<String?>?>(null) }
        // Holds the trimmed URL and token pair the current results were obtained for, set by the
        // test run.
        val resultForCreds = remember { mutableStateOf<Pair<String, String>?>(null) }
        // Starts as true only when a non-blank base URL is already saved.
        val haConfigured = remember { mutableStateOf(credentials.baseUrl.isNotBlank()) }
        // True while a test runs; it greys out the footer button so a second test cannot start
        // alongside.
        val pinging = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Both values are trimmed, so the button check, the result match and the test all ignore
        // surrounding spaces.
        val url = urlField.value.trim()
        val token = tokenState.text.toString().trim()
        Column(modifier = Modifier.fillMaxSize().background(colors.bg).systemBarsPadding()) {
            // weight(1f) gives the scrolling part the leftover height, keeping the footer button
            // fixed below it.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            ) {
                SettingsHeader(stringResource(R.string.settings_ha_header)) { controller.popBackStack() }
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(stringResource(R.string.settings_ha_url_label), color = colors.fgMuted, fontSize = 13.sp)
                    HaUrlInput(urlField.value, { urlField.value = it }, Modifier.fillMaxWidth())
                    Text(stringResource(R.string.settings_ha_token_label), color = colors.fgMuted, fontSize = 13.sp)
                    HaTokenInput(
                        tokenState,
                        tokenVisible,
                        { tokenVisible = !tokenVisible },
                        stringResource(R.string.settings_ha_token_show),
                        stringResource(R.string.settings_ha_token_hide),
                        Modifier.fillMaxWidth(),
                    )
                    // Pair equality hides the result as soon as either field differs from the
                    // tested pair; for example, tested with token "abc", typing "abcd" hides it
                    // and deleting back to "abc" shows it again.
                    if (resultForCreds.value == (url to token)) {
                        // The MQTT result's String is mapped to Unit, so HaTestResult gets only
                        // whether that step passed or failed.
                        HaTestResult(
                            pingResult.value,
                            mqttResult.value?.map { },
                            TextStyle(color = colors.fgMuted, fontSize = 13.sp),
                        )
                    }
                }
            }
            // Blank or whitespace-only fields keep the button disabled, since the trimmed values
            // are then empty.
            FooterCta(
                stringResource(R.string.settings_ha_test),
                enabled = !pinging.value && url.isNotEmpty() && token.isNotEmpty(),
                onClick = {
                    pinging.value = true
                    scope.launch {
                        // The test receives the trimmed values from the composition the tap came
                        // from; the scope is cancelled when the screen leaves composition, which
                        // stops a running test.
                        runSettingsHaTest(
                            url, token, credentials, prefs, tokenState, urlField, pingResult, mqttResult,
                            resultForCreds, haConfigured, pinging,
                        )
                    }
                },
            )
        }
    }
}
