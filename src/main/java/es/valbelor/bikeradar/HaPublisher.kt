/*
 * Publishes the app's data to Home Assistant over MQTT, through the HA REST API with the saved
 * credentials, when HA publishing is switched on and credentials are saved. Each outcome is
 * recorded in HaHealthBus under its HaFamily.
 */
package es.valbelor.bikeradar

import android.content.Context
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HaPublisher(private val context: Context) {

    /** Publishes the battery [level] (percent) of the device [mac] as a retained message. */
    suspend fun sendBattery(mac: String, level: Int) {
        val credentials = HaCredentials(context)
        if (!Prefs(context).haPublish || credentials.baseUrl.isBlank() || credentials.token.isBlank()) return
        val topic = "bikeradar/${mac.replace(":", "").lowercase()}/battery"
        val outcome = withContext(Dispatchers.IO) {
            runCatching { HaClient(credentials.baseUrl, credentials.token).publish(topic, level.toString(), retain = true) }
        }
        HaHealthBus.record(
            HaFamily.BATTERY,
            outcome.fold(
                { HaHealth.Ok },
                { HaHealth.Error(it.message.orEmpty(), cause = (it as? HaFailureException)?.failure ?: HaFailure.UNKNOWN) },
            ),
        )
    }
}
