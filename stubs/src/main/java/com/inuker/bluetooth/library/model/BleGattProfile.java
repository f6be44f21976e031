// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BleGattProfile {

    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = services;
    }

    /**
     * Returns Android services; BluetoothKit wraps them as BleGattService.
     */
    public List<BluetoothGattService> getServices() {
        return services;
    }
}
