// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOption {

    public final int retry;
    public final int timeout;

    // discoverRetry is unused: discovery is retried with its connect attempt.
    public BleConnectOption(int retry, int timeout, int discoverRetry) {
        this.retry = retry;
        this.timeout = timeout;
    }
}
