// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.search;

import android.bluetooth.le.ScanResult;

public class SearchResult {

    private final ScanResult result;

    public SearchResult(ScanResult result) {
        this.result = result;
    }

    public String getAddress() {
        return result.getDevice().getAddress();
    }

    public String getName() {
        return result.getDevice().getName();
    }

    public int getRssi() {
        return result.getRssi();
    }
}
