/*
 * Runs a link's GATT operations one at a time: each starts only after the one before it got its
 * callback or timed out, since Android's GATT client keeps one operation in flight per link. The
 * link's BluetoothGattCallback hands every descriptor and characteristic write completion to
 * onDone. answering tells whether the device answered the last operation, whatever its status.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("DEPRECATION")
class BleOpQueue(private val timeoutMs: Long = 5_000) {
    private val mutex = Mutex()

    @Volatile
    private var pending: CompletableDeferred<Int>? = null

    @Volatile
    var answering = true
        private set

    /** Turns on notifications of [characteristic]; true once its descriptor write succeeded. */
    suspend fun writeCccd(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false
        val cccd = characteristic.getDescriptor(RadarGatt.CCCD) ?: return false
        return runOperation {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(cccd)
        }
    }

    /** Writes [value] to [characteristic]; true once the device confirmed it. */
    suspend fun write(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean =
        runOperation {
            characteristic.value = value
            gatt.writeCharacteristic(characteristic)
        }

    /** The completion of the operation in flight, from the GATT callback. */
    fun onDone(status: Int) {
        pending?.complete(status)
    }

    private suspend fun runOperation(start: () -> Boolean): Boolean = mutex.withLock {
        // Armed before the start, since a callback may arrive before start returns.
        val done = CompletableDeferred<Int>()
        pending = done
        try {
            if (!start()) return false
            val status = withTimeoutOrNull(timeoutMs) { done.await() }
            answering = status != null
            status == BluetoothGatt.GATT_SUCCESS
        } finally {
            pending = null
        }
    }
}
