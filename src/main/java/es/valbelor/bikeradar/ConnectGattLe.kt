/*
 * Wraps connectGattLe in a four-argument function object, so the connect step can be passed around
 * as a value.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context

/** Function reference to [connectGattLe]. */
internal object ConnectGattLe : (Context, BluetoothDevice, Boolean, BluetoothGattCallback) -> BluetoothGatt? {
    /**
     * Forwards all four arguments unchanged and returns the possibly null result.
     */
    override fun invoke(
        context: Context, device: BluetoothDevice, autoConnect: Boolean, callback: BluetoothGattCallback,
    ): BluetoothGatt? = connectGattLe(context, device, autoConnect, callback)
}

/** Opens a GATT client link to [device] over LE, whatever transport the device also offers. */
fun connectGattLe(context: Context, device: BluetoothDevice, autoConnect: Boolean, callback: BluetoothGattCallback): BluetoothGatt? =
    device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE)
