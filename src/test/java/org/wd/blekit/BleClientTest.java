/*
 * Drives BleClient against Robolectric's Bluetooth shadows, where the shadow device and each
 * BluetoothGatt it hands out play the remote peripheral. A proxy records every listener and
 * response call as text in heard, and each test compares heard with the exact order of events it
 * expects. connected brings a link up, then clears heard so only the test's own steps show. gatt
 * and characteristic always belong to the latest attempt, which drop and send act on.
 */
package org.wd.blekit;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.content.Context;
import android.os.Looper;

import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.model.BleGattProfile;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    /**
     * Random per run; a fresh random UUID in a test stands for one the device lacks.
     */
    private static final UUID SERVICE = UUID.randomUUID();
    private static final UUID CHARACTERISTIC = UUID.randomUUID();

    /**
     * Synchronized since a connect attempt can start on a client thread.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * One proxy of this type serves as connection listener and as read, write and notify response.
     */
    interface App extends BleConnectListener, BleIOResponse.Read, BleIOResponse.Write, BleIOResponse.Notify {
    }

    /** Hears the connection's events and the requests' answers, as "method argument". */
    private final App app = (App) Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[]{App.class}, (p, method, args) -> {
        // Only the first argument counts: none gives an empty string, bytes print as a list, and a
        // profile prints as its first service's UUID. So onRead(new byte[]{4, 2}) is heard as
        // onRead [4, 2], and trim drops the space after no-argument calls.
        Object arg = args == null ? "" : args[0] instanceof byte[] ? Arrays.toString((byte[]) args[0])
                : args[0] instanceof BleGattProfile ? ((BleGattProfile) args[0]).getServices().get(0).getUuid() : args[0];
        heard.add((method.getName() + " " + arg).trim());
        return null;
    });
    /**
     * Overrides nothing, so all calls run BleClient's own code.
     */
    private final BleClient client = new BleClient() { };
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BleContext.init(context);
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        client.setListener(app);
    }

    private List<BluetoothGatt> attempts() {
        return shadowOf(device).getBluetoothGatts();
    }

    /** Waits for the attempt that a client thread starts. */
    private void awaitAttempts(int count) throws InterruptedException {
        // Polls every 10 ms for about 5 s, then asserts the exact count, so an extra attempt fails
        // the test too.
        for (int i = 0; i < 500 && attempts().size() < count; i++)
            Thread.sleep(10);
        assertEquals(count, attempts().size());
    }

    /** The device answers the latest attempt: the link comes up, with one service to discover. */
    private void bringUp() {
        // Reconnects and retries each add a gatt, so the latest one is the link in play.
        gatt = attempts().get(attempts().size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTY_READ | PROPERTY_WRITE, 0);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setRssi(-61);
        // Tests expect connected and the profile in heard right after this, with no looper idling.
        shadowOf(device).simulateGattConnectionChange(GATT_SUCCESS, STATE_CONNECTED);
    }

    private void connected() {
        client.setMacAddress(device.getAddress());
        client.connect();
        bringUp();
        heard.clear();
    }

    private void drop() {
        // Calls the callback directly, as when the device ends the link itself.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, GATT_SUCCESS, STATE_DISCONNECTED);
    }

    private void send(int value) {
        // send(1) is heard as onNotify [1].
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{(byte) value});
    }

    @Test
    public void connectBringsUpTheLinkAndItsServices() throws InterruptedException {
        assertTrue(client.connect(device.getAddress()));
        // The attempt starts on a client thread, so the test waits for its gatt first.
        awaitAttempts(1);
        bringUp();
        assertEquals(List.of("onConnecting", "onConnected", "onResponseSuccess " + SERVICE), heard);
    }

    @Test
    public void disconnectEndsTheLink() {
        connected();
        client.disconnect();
        assertEquals(List.of("onDisconnecting", "onDisconnected"), heard);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(client.isKeep());
    }

    @Test
    public void reconnectEndsConnectedAgain() throws InterruptedException {
        connected();
        client.reconnect();
        awaitAttempts(2);
        bringUp();
        assertEquals(List.of("onDisconnecting", "onDisconnected", "onConnecting", "onConnected",
                "onResponseSuccess " + SERVICE), heard);
    }

    @Test
    public void readRssiGivesTheDeviceValue() {
        connected();
        client.readRssi();
        assertEquals(List.of("onRssi -61"), heard);
    }

    @Test
    public void readGivesTheCharacteristicBytes() {
        connected();
        // The read should return the value the shadow characteristic holds.
        characteristic.setValue(new byte[]{4, 2});
        client.read(SERVICE, CHARACTERISTIC, app);
        assertEquals(List.of("onRead [4, 2]"), heard);
    }

    @Test
    public void writeDeliversTheBytes() {
        connected();
        client.write(SERVICE, CHARACTERISTIC, new byte[]{9, 8}, app);
        assertEquals(List.of("onWriteSuccess"), heard);
        assertArrayEquals(new byte[]{9, 8}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void writeNoRspDeliversTheBytesWithoutResponse() {
        connected();
        client.writeNoRsp(SERVICE, CHARACTERISTIC, new byte[]{7}, app);
        assertEquals(List.of("onWriteSuccess"), heard);
        assertArrayEquals(new byte[]{7}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(WRITE_TYPE_NO_RESPONSE, characteristic.getWriteType());
    }

    @Test
    public void notifyDeliversEachValueTheDeviceSendsUntilStopped() {
        connected();
        client.notify(SERVICE, CHARACTERISTIC, app);
        send(1);
        send(2);
        // notify without a response is expected to stop delivery, so 3 is not heard.
        client.notify(SERVICE, CHARACTERISTIC);
        send(3);
        assertEquals(List.of("onNotify [1]", "onNotify [2]"), heard);
    }

    @Test
    public void addressRules() {
        assertFalse(client.connect());
        connected();
        // A malformed address is refused, and the old address and link stay.
        assertFalse(client.setMacAddress("not an address"));
        assertEquals(device.getAddress(), client.getMacAddress());
        assertTrue(client.isConnected());

        // A new valid address is taken and ends the current link.
        assertTrue(client.setMacAddress("00:11:22:33:44:66"));
        assertEquals(List.of("onDisconnecting", "onDisconnected"), heard);
    }

    @Test
    public void aLinkTheDeviceDropsIsTriedAgainOnlyWhileKeepIsSet() {
        connected();
        drop();
        // With keep set, a dropped link is tried again at once, with no idling.
        assertEquals(List.of("onConnecting"), heard);
        bringUp();
        client.disconnect();
        heard.clear();
        drop();
        assertEquals(List.of(), heard);
    }

    @Test
    public void anAttemptThatNeverConnectsFails() {
        client.setMacAddress(device.getAddress());
        client.connect();
        // The device never answers while the main looper runs 110 s of timed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertEquals(List.of("onConnecting", "onResponseFailed"), heard);
        assertTrue(client.isDisconnected());
    }

    @Test
    public void requestsTheDeviceCannotServeReportWhy() {
        connected();
        UUID missing = UUID.randomUUID();
        // A characteristic the service lacks and a service the device lacks both report
        // Code.toString(NOT_FOUND).
        client.read(SERVICE, missing, app);
        client.write(missing, CHARACTERISTIC, new byte[]{1}, app);
        assertEquals(List.of("onReadError " + Code.toString(Code.NOT_FOUND),
                "onWriteFail " + Code.toString(Code.NOT_FOUND)), heard);
    }
}
