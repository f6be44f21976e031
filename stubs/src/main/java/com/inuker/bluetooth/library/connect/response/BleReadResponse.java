// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
