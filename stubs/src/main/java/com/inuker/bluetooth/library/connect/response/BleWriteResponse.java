// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
