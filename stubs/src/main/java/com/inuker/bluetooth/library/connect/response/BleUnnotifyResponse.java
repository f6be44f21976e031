// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
