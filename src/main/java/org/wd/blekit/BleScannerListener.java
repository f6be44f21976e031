/*
 * Scan events: a start, one call per report, a stop.
 */
package org.wd.blekit;

public interface BleScannerListener {
    void onScannerStarted();

    void onDeviceFounded(BleScannerDevice device);

    void onScannerStopped();
}
