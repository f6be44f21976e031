/*
 * Tests BleScanner against Robolectric's shadow LE scanner. inRange queues results for devices,
 * and idle moves the main looper's clock. The listener records the start with the device count at
 * that moment, each report as address name rssi, and the stop.
 */
package org.wd.blekit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    private final List<String> heard = new ArrayList<>();
    private final BleScanner scanner = new BleScanner();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        BleContext.init(app);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        scanner.setListener(new BleScannerListener() {
            public void onScannerStarted() {
                heard.add("started with " + scanner.getDevices().length);
            }

            public void onDeviceFounded(BleScannerDevice device) {
                heard.add(text(device));
            }

            public void onScannerStopped() {
                heard.add("stopped");
            }
        });
    }

    private static String text(BleScannerDevice device) {
        return device.getAddress() + " " + device.getName() + " " + device.getRssi();
    }

    /**
     * Results queued before Scan are expected to be reported by it.
     */
    private void inRange(String mac, String name, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    private static void idle(long ms) {
        // Runs the delayed main-looper tasks that fall due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scanReportsEachDeviceAndStopsWhenTheTimeIsUp() {
        inRange("00:11:22:33:44:01", "Band", -40);
        inRange("00:11:22:33:44:02", "Scale", -71);
        scanner.Scan(5000);
        // 4999 ms in, the scan still runs; one more ms ends it.
        idle(4999);
        assertTrue(scanner.isScanning());
        idle(1);
        assertFalse(scanner.isScanning());

        Set<String> found = Set.of("00:11:22:33:44:01 Band -40", "00:11:22:33:44:02 Scale -71");
        // heard is started, two devices in either order, stopped; after remove(0), stopped sits at
        // index 2.
        assertEquals(List.of("started with 0", "stopped"), List.of(heard.remove(0), heard.remove(2)));
        assertEquals(found, new HashSet<>(heard));
        Set<String> devices = new HashSet<>();
        for (BleScannerDevice device : scanner.getDevices())
            devices.add(text(device));
        assertEquals(found, devices);
    }

    @Test
    public void stopEndsARunningScan() {
        scanner.Scan(5000);
        scanner.Stop();
        assertFalse(scanner.isScanning());
        // Idling past 5000 ms shows the stopped scan's timer adds no second stopped.
        idle(5000);
        assertEquals(List.of("started with 0", "stopped"), heard);
    }

    @Test
    public void devicesHoldTheLatestReportOfEachAddressUntilTheNextScanStarts() {
        inRange("00:11:22:33:44:01", "Band", -40);
        inRange("00:11:22:33:44:01", "Band", -52);
        scanner.Scan(1000);
        idle(1000);
        BleScannerDevice[] devices = scanner.getDevices();
        assertEquals(1, devices.length);
        // heard is started, -40, -52, stopped, so index 2 is the latest report, the one devices
        // keeps.
        assertEquals(heard.get(2), text(devices[0]));

        scanner.Scan(1000);
        // Index 3 is the first stop; this start sees 0 devices, so starting a scan empties the
        // list.
        assertEquals("started with 0", heard.get(4));
    }
}
