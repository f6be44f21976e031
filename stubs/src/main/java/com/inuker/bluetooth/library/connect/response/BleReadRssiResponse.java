// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadRssiResponse {
    void onResponse(int code, Integer rssi);
}
