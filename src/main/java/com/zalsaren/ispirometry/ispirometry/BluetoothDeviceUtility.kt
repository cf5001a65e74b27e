/*
 * Returns a Bluetooth device's name with at most one trailing space removed.
 */
package com.zalsaren.ispirometry.ispirometry

import android.bluetooth.BluetoothDevice

object BluetoothDeviceUtility {

    fun getMirDeviceName(bluetoothDevice: BluetoothDevice): String? {
        var name = bluetoothDevice.name
        if (!name.isNullOrEmpty()) {
            // Only one space is dropped, so "A  " becomes "A "; null or empty names return
            // unchanged.
            if (name.endsWith(" ")) {
                name = name.substring(0, name.length - 1)
            }
        }

        return name
    }

}
