/*
 * Reads address, name and RSSI from the SearchResult once, in the constructor, into final fields,
 * so later reports never change this object.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * A device found by a scan: its address, name and signal strength when it was found.
 */
public class BleScannerDevice {

    private final String address;
    private final String name;
    private final int rssi;

    public BleScannerDevice(SearchResult result) {
        address = result.getAddress();
        name = result.getName();
        rssi = result.getRssi();
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
