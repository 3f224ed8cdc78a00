/*
 * Runs an HA connection test for one URL and token pair and writes the outcome into Compose state
 * holders. Stored results are tagged with the pair they belong to. pinging is cleared on every
 * normal return, whether or not a result came back.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableState
import es.valbelor.bikeradar.HaConnectionTest
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs

/**
 * Body of the HA "Test connection" coroutine. Runs [runHaTest] with a gate that checks the
 * entered URL and token are still the ones under test, stores the results, and then clears
 * `pinging`.
 */
suspend fun runSettingsHaTest(
    url: String,
    tok: String,
    credentials: HaCredentials,
    prefs: Prefs,
    tokenState: TextFieldState,
    urlField: MutableState<String>,
    pingResult: MutableState<Result<Unit>?>,
    mqttResult: MutableState<Result<String?>?>,
    resultForCreds: MutableState<Pair<String, String>?>,
    haConfigured: MutableState<Boolean>,
    pinging: MutableState<Boolean>,
) {
    // The gate compares the current trimmed field contents with url and tok. It turns false once
    // either field is edited, and it can only match if url and tok were trimmed already.
    val r: HaConnectionTest? = runHaTest(url, tok, credentials, prefs) {
        (urlField.value.trim() == url && tokenState.text.toString().trim() == tok)
    }
    // A null result stores nothing, so earlier results and resultForCreds stay as they were.
    if (r != null) {
        pingResult.value = r.ping
        mqttResult.value = r.mqtt
        resultForCreds.value = url to tok
        // haConfigured is only ever set to true here and never cleared, so a later failed ping
        // leaves it true.
        if (r.ping.isSuccess) {
            haConfigured.value = true
        }
    }
    // Reached after a null result too, but an exception thrown from runHaTest skips it.
    pinging.value = false
}
