/*
 * The exported bound service through which another app reads the radar or sets its light. Every
 * call is checked for the calling uid by StoredRadarAccessGate over the same "radar-access" grant
 * store the consent screen writes, so a grant, its change or its revocation counts on the next call.
 *
 * Binder transactions, with DESCRIPTOR as the interface token; every reply starts with an int, 1
 * when the gate allowed the call and 0 when it refused:
 * - READ: then a Bundle of the current RadarStateBus state.
 * - CONTROL (a RadarLightMode name): then an int, 1 when the light write landed, 0 when it did not,
 *   the mode is unknown, or no radar link has installed a handler in RadarControlBridge.
 */
package es.valbelor.bikeradar.access

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import es.valbelor.bikeradar.RadarLightMode
import es.valbelor.bikeradar.RadarState
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.ipc.RadarControlBridge

class RadarAccessService : Service() {

    private val gate: RadarAccessGate by lazy {
        StoredRadarAccessGate(
            PrefsRadarGrantStore(getSharedPreferences("radar-access", MODE_PRIVATE)),
            SystemPackageIdentity(packageManager),
        ) { System.currentTimeMillis() }
    }

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != READ && code != CONTROL) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            val uid = Binder.getCallingUid()
            if (code == READ) {
                val allowed = gate.canRead(uid)
                reply?.writeInt(if (allowed) 1 else 0)
                if (allowed) reply?.writeBundle(toBundle(RadarStateBus.state.value))
            } else {
                val name = data.readString()
                val allowed = gate.canControl(uid)
                reply?.writeInt(if (allowed) 1 else 0)
                if (allowed) {
                    val mode = RadarLightMode.entries.firstOrNull { it.name == name }
                    reply?.writeInt(if (mode != null && RadarControlBridge.request(mode) == true) 1 else 0)
                }
            }
            return true
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        const val DESCRIPTOR = "es.valbelor.bikeradar.access.RadarAccess"
        const val READ = IBinder.FIRST_CALL_TRANSACTION
        const val CONTROL = IBinder.FIRST_CALL_TRANSACTION + 1

        private fun toBundle(s: RadarState) = Bundle().apply {
            putString("source", s.source.name)
            putLong("scenarioTimeMs", s.scenarioTimeMs)
            s.bikeSpeedMs?.let { putFloat("bikeSpeedMs", it) }
            putIntArray("vehicleIds", s.vehicles.map { it.id }.toIntArray())
            putIntArray("vehicleDistancesM", s.vehicles.map { it.distanceM }.toIntArray())
            putFloatArray("vehicleSpeedsMs", s.vehicles.map { it.speedMs }.toFloatArray())
        }
    }
}
