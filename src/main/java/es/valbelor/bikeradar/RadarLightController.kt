/*
 * Sets a BLE light's mode by writing the mode's code to its light characteristic through the
 * link's op queue. setMode suspends until the device confirmed the write; setLightMode does the
 * same for a caller outside coroutines. reportLightFailure is the one path for a set that did not
 * land: a journal line, then the failure tone once lightFailToneQuiet allows it.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

class RadarLightController(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic,
    private val queue: BleOpQueue,
) {
    /** True when the light confirmed [mode]. */
    suspend fun setMode(mode: RadarLightMode): Boolean =
        queue.write(gatt, characteristic, byteArrayOf(mode.code.toByte()))

    /** [setMode] for a blocking caller. */
    fun setLightMode(mode: RadarLightMode): Boolean = runBlocking { setMode(mode) }
}

/** Journals [line], then plays the failure tone for [name] once the rider is not to be left alone. */
internal suspend fun reportLightFailure(context: Context, journal: (String) -> Unit, line: String, name: String) {
    journal(line)
    lightFailToneQuiet(context, Prefs(context), System::currentTimeMillis, flowOf(false)).first(reportFailedSetCheck)
    playLightFailTone("BikeRadar.Light", name)
}
