/*
 * Runs a Bluetooth LE search through the shared client from BleContext, keeps the devices found in
 * the current run keyed by address, and forwards start, found and stopped events to an optional
 * BleScannerListener. Scan() stops any earlier search first. The map is cleared only when the new
 * search reports that it has started, so until then getDevices() still returns the previous run's
 * results.
 */
package org.wd.blekit;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashMap;
import java.util.Map;

public class BleScanner {

    private boolean scanning = false;
    private BleScannerListener listener;
    private Map<String, BleScannerDevice> devices = new HashMap<>();

    public void setListener(BleScannerListener listener) {
        this.listener = listener;
    }

    public boolean hasListener() {
        return listener != null;
    }

    /**
     * timeout is passed unchanged to searchBluetoothLeDevice.
     */
    public void Scan(int timeout) {
        Stop();
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(timeout)
                .build();
        BleContext.getClient().search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                scanning = true;
                devices.clear();
                if (listener != null)
                    listener.onScannerStarted();
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                if (device == null) return;
                BleScannerDevice dev = new BleScannerDevice(device);
                // A device seen again under the same address replaces its earlier entry, while the
                // listener is told about every sighting.
                devices.put(device.getAddress(), dev);
                if (listener != null)
                    listener.onDeviceFounded(dev);
            }

            @Override
            public void onSearchStopped() {
                scanning = false;
                if (listener != null)
                    listener.onScannerStopped();
            }

            @Override
            public void onSearchCanceled() {
                // A cancelled search is reported with the same onScannerStopped call as a normal
                // stop.
                scanning = false;
                if (listener != null)
                    listener.onScannerStopped();
            }
        });
    }

    public void Stop() {
        BleContext.getClient().stopSearch();
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Copies the map values into a new array whose order follows HashMap iteration rather than the
     * order of discovery.
     */
    public BleScannerDevice[] getDevices() {
        BleScannerDevice[] list = new BleScannerDevice[devices.size()];
        int i = 0;
        for (BleScannerDevice dev : devices.values()) {
            list[i++] = dev;
        }
        return list;
    }

}
