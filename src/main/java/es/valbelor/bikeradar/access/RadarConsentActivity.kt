/*
 * Builds a RadarConsentDecider from a private "radar-access" SharedPreferences store, the package
 * manager and the live radar state, then hands it the caller's package name and branches on the
 * answer. A Refuse ends the activity at once with its result code. An Ask sets Compose content
 * that shows the safety notice until it is acknowledged, and only then shows the consent question.
 * Every exit goes through finishWith, so the caller always receives the READ and CONTROL extras
 * along with the result code.
 */
package es.valbelor.bikeradar.access

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.radarStreamIsLive
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.ui.SafetyNoticeScreen
import es.valbelor.bikeradar.ui.UiTheme

/**
 * The consent screen a third-party app is sent to when it asks for radar access.
 *
 * **The decision is [RadarConsentDecider]'s, and all of it.** This activity only resolves
 * the calling package, shows the safety notice if it has not been acknowledged yet, asks
 * the user, and reports the outcome (result code plus the granted read/control flags) back
 * to the caller.
 */
class RadarConsentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = Prefs(this)
        // rideInProgress is a lambda, so the radar state and the clock are read when open calls
        // it, not when the decider is built.
        val decider = RadarConsentDecider(
            store = PrefsRadarGrantStore(
                getSharedPreferences("radar-access", MODE_PRIVATE),
            ),
            identity = SystemPackageIdentity(packageManager),
            rideInProgress = {
                radarStreamIsLive(RadarStateBus.state.value, System.currentTimeMillis())
            },
            now = { System.currentTimeMillis() },
        )

        // callingPackage is null unless the activity was started for a result, and open refuses a
        // null caller with code 2, so no screen appears in that case.
        val request = decider.open(callingPackage)

        when (request) {
            is ConsentRequest.Refuse -> finishWith(request.resultCode, read = false, control = false)

            is ConsentRequest.Ask -> setContent {
                // Holding the acknowledgement in Compose state seeded from prefs lets an
                // acknowledgement recompose straight into the question without restarting the
                // activity.
                val acknowledged = remember { mutableStateOf(prefs.safetyNoticeAcknowledged) }

                if (!acknowledged.value) {
                    SafetyNoticeScreen(
                        onAcknowledge = remember(prefs) {
                            { prefs.safetyNoticeAcknowledged = true; acknowledged.value = true }
                        },
                    )
                    // This composition stops here, and setting acknowledged.value makes the next
                    // recomposition skip the notice.
                    return@setContent
                }

                UiTheme {
                    RadarConsentAsk(
                        ask = request,
                        isSetUp = prefs.firstRunComplete,
                        onCancel = remember(this@RadarConsentActivity) {
                            { finishWith(RESULT_CANCELED, read = false, control = false) }
                        },
                        onSave = remember(decider, request, this@RadarConsentActivity) {
                            { read: Boolean, control: Boolean ->
                                val result = decider.decide(
                                    packageName = request.packageName,
                                    label = request.label,
                                    read = read,
                                    control = control,
                                )
                                // The result code comes from decide, but the extras echo the flags
                                // the user picked, so a result of 3 still carries them.
                                finishWith(result, read, control)
                            }
                        },
                    )
                }
            }
        }
    }

    /**
     * Callers use RESULT_CANCELED with both flags false for dismissal, a refusal code with both
     * false, or the code from decide with the user's choice.
     */
    fun finishWith(resultCode: Int, read: Boolean, control: Boolean) {
        setResult(
            resultCode,
            Intent()
                .putExtra("es.valbelor.bikeradar.extra.READ", read)
                .putExtra("es.valbelor.bikeradar.extra.CONTROL", control),
        )
        finish()
    }
}
