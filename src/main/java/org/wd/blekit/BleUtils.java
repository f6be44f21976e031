/*
 * Android's check passes only uppercase, colon-separated addresses; null fails.
 */
package org.wd.blekit;

import android.bluetooth.BluetoothAdapter;

public class BleUtils {

    public static boolean validBleDeviceAddress(String mac) {
        return BluetoothAdapter.checkBluetoothAddress(mac);
    }
}
