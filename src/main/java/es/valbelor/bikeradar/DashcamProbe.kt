/*
 * Watches whether the rider's dashcam is connected, one look per tick: a connected dashcam is
 * reported heard; the first miss after that reports the link down, and a dashcam unheard for
 * GONE_AFTER_MS reports the link gone, once. Tick times are monotonic milliseconds.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import es.valbelor.bikeradar.data.Prefs

class DashcamProbe(private val context: Context, private val gateway: DashcamLinkGateway) {
    private var heardAtMs: Long? = null
    private var down = false

    fun tick(nowMs: Long) {
        val prefs = Prefs(context)
        val mac = prefs.activeDashcamMac ?: prefs.dashcamMac ?: return
        val connected = runCatching {
            context.getSystemService(BluetoothManager::class.java)?.getConnectedDevices(BluetoothProfile.GATT)
                .orEmpty().any { it.address.equals(mac, ignoreCase = true) }
        }.getOrDefault(false)
        val last = heardAtMs
        when {
            connected -> {
                heardAtMs = nowMs
                down = false
                gateway.markDashcamHeard(mac)
            }
            last == null -> Unit
            !down -> {
                down = true
                gateway.markDashcamLinkDown()
            }
            nowMs - last >= GONE_AFTER_MS -> {
                heardAtMs = null
                gateway.markDashcamLinkGone()
            }
        }
    }

    private companion object {
        const val GONE_AFTER_MS = 60_000L
    }
}
