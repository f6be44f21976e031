/*
 * Callbacks for one device link: connect and disconnect steps, the discovered profile or failure,
 * and RSSI.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectListener {
    void onConnecting();

    void onConnected();

    void onResponseSuccess(BleGattProfile profile);

    void onResponseFailed();

    void onDisconnecting();

    void onDisconnected();

    void onRssi(int rssi);
}
