/*
 * Static helpers that forward a PHY update to a DFU GATT callback, create an untyped
 * CompletableFuture, and read a per-class ClassValue entry.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package kotlin.streams.jdk8

import android.bluetooth.BluetoothGatt
import no.nordicsemi.android.dfu.DfuCallback
import java.util.concurrent.CompletableFuture

object ApiModelOutline0 {
    /**
     * A null callback throws NullPointerException, while a null gatt is passed through.
     */
    @JvmStatic
    fun notifyPhyUpdate(dfuGattCallback: DfuCallback.DfuGattCallback?, bluetoothGatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) =
        dfuGattCallback!!.onPhyUpdate(bluetoothGatt, txPhy, rxPhy, status)

    @JvmStatic
    fun newCompletableFuture() = CompletableFuture<Any?>()

    @JvmStatic
    fun getCachedValue(classValueCtorCache: ClassValue<*>, cls: Class<*>): Any? = classValueCtorCache.get(cls)
}
