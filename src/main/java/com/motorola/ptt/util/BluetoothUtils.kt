/*
 * Thin wrappers over the default Bluetooth adapter. getDeviceName falls back to the address when
 * there is no adapter and when the device reports no name.
 */
package com.motorola.ptt.util

import android.bluetooth.BluetoothAdapter

object BluetoothUtils {

    /** The device's Bluetooth adapter, or null when it has none. */
    @JvmStatic
    fun getBluetoothAdapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /** The name of the device with this address, or the address when its name is unknown. */
    @JvmStatic
    fun getDeviceName(address: String): String? =
        getBluetoothAdapter()?.getRemoteDevice(address)?.name ?: address
}
