/*
 * Stand-in for the phone's LE scanner (part of the spirometer stand-in, see StandInSpirometer):
 * a scan finds every stand-in device in range, reported on the stand-in's Bluetooth thread.
 */
package com.zalsaren.ispirometry.standin;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class SpirometerAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        for (StandInSpirometer device : StandInSpirometer.all())
            StandInSpirometer.post(() -> {
                if (getLeScanCallbacks().contains(callback))
                    callback.onLeScan(device.device(), -60, new byte[0]);
            });
        return started;
    }
}
