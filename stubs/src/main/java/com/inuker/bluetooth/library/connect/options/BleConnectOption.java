// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOption {

    public final int retry;
    public final int timeout;

    public BleConnectOption(int retry, int timeout, int discoverRetry) {
        this.retry = retry;
        this.timeout = timeout;
    }
}
