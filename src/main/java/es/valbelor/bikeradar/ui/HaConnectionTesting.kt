/*
 * Turns a Home Assistant connection test into saved settings and an on-screen status. runHaTest
 * runs the test, checks that the caller is still active and persists only after a passing ping.
 * HaTestResult takes the ping and MQTT step results and maps each failure through haFailure. It
 * gets a chip label from haFailureChip and a fix sentence from haFailureFix, then joins them into
 * one accessibility description. Both lookups are `when` expressions with no else branch, so any
 * new HaFailure value must be added to both before the code compiles.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import es.valbelor.bikeradar.HaClient
import es.valbelor.bikeradar.HaConnectionTest
import es.valbelor.bikeradar.HaFailure
import es.valbelor.bikeradar.HaFailureException
import es.valbelor.bikeradar.HaHealthBus
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.HaIntent
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a Home Assistant connection test off the main thread. On a successful ping the
 * credentials are saved, the validation time and intent recorded, and a passing MQTT step
 * resets the MQTT health state. Returns null when [isActive] reports the caller is gone.
 */
internal suspend fun runHaTest(
    url: String,
    token: String,
    credentials: HaCredentials,
    prefs: Prefs,
    isActive: () -> Boolean,
): HaConnectionTest? {
    val test = withContext(Dispatchers.IO) {
        HaClient(url, token).testConnection()
    }
    // Bail before mutating any state once the caller is no longer interested in the result.
    if (!isActive()) return null
    // A failed ping changes nothing; an MQTT result on its own never causes credentials or prefs
    // to be written.
    if (test.ping.isSuccess) {
        credentials.save(url, token)
        // Wall-clock time in epoch milliseconds, taken after the test returns rather than when it
        // started.
        prefs.haLastValidatedEpochMs = System.currentTimeMillis()
        prefs.haIntent = HaIntent.YES
        val mqtt = test.mqtt
        // mqtt is null when that step did not run; `== true` treats null and failure alike, so
        // health resets only on an explicit MQTT success.
        if (mqtt?.isSuccess == true) {
            HaHealthBus.reset()
        }
    }
    return test
}

/** The coded failure a [HaConnectionTest] step carries (else [HaFailure.UNKNOWN]). */
internal val Throwable?.haFailure: HaFailure
    get() = (this as? HaFailureException)?.failure ?: HaFailure.UNKNOWN

/** The diagnosed failure's detail string, else the throwable's simple name. */
internal val Throwable.haDetail: String
    get() = (this as? HaFailureException)?.detail ?: this.javaClass.simpleName

/** Short result chip label for a [HaFailure]. */
internal fun haFailureChip(f: HaFailure): Int = when (f) {
    HaFailure.URL_INVALID -> R.string.settings_ha_chip_url_invalid
    HaFailure.INSECURE_REFUSED -> R.string.settings_ha_chip_url_https
    HaFailure.HOST_UNREACHABLE -> R.string.settings_ha_chip_ha_unreachable
    HaFailure.TLS -> R.string.settings_ha_chip_ha_tls
    HaFailure.AUTH -> R.string.settings_ha_chip_ha_token
    HaFailure.NOT_HOME_ASSISTANT -> R.string.settings_ha_chip_ha_not_found
    HaFailure.SERVER_ERROR -> R.string.settings_ha_chip_ha_server_error
    HaFailure.MQTT_MISSING -> R.string.settings_ha_chip_mqtt_missing
    HaFailure.MQTT_AUTH -> R.string.settings_ha_chip_mqtt_token
    HaFailure.MQTT_FAILED -> R.string.settings_ha_chip_mqtt_failed
    HaFailure.UNKNOWN -> R.string.settings_ha_chip_ha_failed
}

/** Result row for a test run: HA chip, optional MQTT chip, and the fix line. */
@Composable
internal fun HaTestResult(haStep: Result<Unit>?, mqttStep: Result<Unit>?, fixStyle: TextStyle, modifier: Modifier = Modifier) {
    // Neither step has run yet, so the whole row, including its live region, is left out.
    if (haStep == null && mqttStep == null) return
    val colors = LocalBrColors.current
    val haSaved = stringResource(R.string.settings_ha_chip_ha_saved)
    // haChip is null exactly when haStep is null, which keeps the later `!!` on haStep from
    // throwing.
    val haChip = haStep?.let {
        it.exceptionOrNull()?.let { e -> stringResource(haFailureChip(e.haFailure)) } ?: haSaved
    }
    val mqttReady = stringResource(R.string.settings_ha_chip_mqtt_ready)
    val mqttChip = mqttStep?.let {
        it.exceptionOrNull()?.let { e -> stringResource(haFailureChip(e.haFailure)) } ?: mqttReady
    }
    // The single, most-specific fix guidance comes from whichever step failed first.
    val fixError = (haStep?.exceptionOrNull() ?: mqttStep?.exceptionOrNull())
    // The failure detail is passed as the format argument. A plain exception without a
    // HaFailureException detail supplies its class simple name instead, for example "IOException".
    val fix = fixError?.let { stringResource(haFailureFix(it.haFailure), it.haDetail) }
    // Only present parts are joined. A successful HA step with no MQTT step gives just the saved
    // label, while two failed steps give "haChip. mqttChip. fix".
    val resultDescription = stringResource(
        R.string.settings_ha_result_cd,
        listOfNotNull(haChip, mqttChip, fix).joinToString(". "),
    )
    // Announce the whole status row as one polite live region when it updates.
    Column(
        modifier = modifier
            .semantics(mergeDescendants = true) {
                // Polite lets screen readers finish what they are saying before reading the new
                // result.
                liveRegion = LiveRegionMode.Polite
                contentDescription = resultDescription
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A failed HA step is shown in the danger colour, because nothing was saved.
            haChip?.let { BrChip(it, if (haStep!!.isSuccess) { colors.safe } else { colors.danger }) }
            // A failed MQTT step uses caution rather than danger, since credentials were already
            // saved by the passing ping.
            mqttChip?.let { BrChip(it, when { mqttStep!!.isSuccess -> colors.safe; else -> colors.caution }) }
        }
        // fix is non-null only when some step failed, so a fully successful run shows chips alone.
        if (fix != null) {
            Text(text = fix, style = fixStyle)
        }
    }
}

/** One-actionable-sentence fix for a [HaFailure], with the failure detail interpolated. */
internal fun haFailureFix(f: HaFailure): Int = when (f) {
    // Each returned resource is formatted with the failure detail by HaTestResult, so every fix
    // string is expected to take one string argument.
    HaFailure.URL_INVALID -> R.string.settings_ha_fix_url_invalid
    HaFailure.INSECURE_REFUSED -> R.string.settings_ha_fix_url_https
    HaFailure.HOST_UNREACHABLE -> R.string.settings_ha_fix_unreachable
    HaFailure.TLS -> R.string.settings_ha_fix_tls
    HaFailure.AUTH -> R.string.settings_ha_fix_token
    HaFailure.NOT_HOME_ASSISTANT -> R.string.settings_ha_fix_not_found
    HaFailure.SERVER_ERROR -> R.string.settings_ha_fix_server_error
    HaFailure.MQTT_MISSING -> R.string.settings_ha_fix_mqtt_missing
    HaFailure.MQTT_AUTH -> R.string.settings_ha_fix_mqtt_token
    HaFailure.MQTT_FAILED -> R.string.settings_ha_fix_mqtt_failed
    HaFailure.UNKNOWN -> R.string.settings_ha_fix_failed
}
