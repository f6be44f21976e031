// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    /** 16: the link is up; 32: it went down, or an attempt to connect failed. */
    void onConnectStatusChanged(int status);
}
