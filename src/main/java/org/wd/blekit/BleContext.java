/*
 * getClient returns null until init runs, and each init call replaces the client.
 */
package org.wd.blekit;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * Holds the one BLE client that BleScanner and BleClient go through. The app calls init first.
 */
public class BleContext {

    private static BluetoothClient client;

    public static void init(Context context) {
        // Built on the application context, which outlives any activity passed in.
        client = new BluetoothClient(context.getApplicationContext());
    }

    public static BluetoothClient getClient() {
        return client;
    }
}
