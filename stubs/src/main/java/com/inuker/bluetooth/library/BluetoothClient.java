// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library;

import android.bluetooth.*;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOption;
import com.inuker.bluetooth.library.connect.response.*;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

/**
 * LE searches with BluetoothLeScanner, and a BluetoothGatt link per address that holds one pending
 * request of each kind. Search times and connect timeouts run on the main looper.
 */
public class BluetoothClient {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new ConcurrentHashMap<>();
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final Runnable searchTimeUp = () -> finishSearch(false);
    private volatile ScanCallback scan;
    private SearchResponse searchResponse;

    public BluetoothClient(Context context) {
        this.context = context;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public void search(SearchRequest request, SearchResponse response) {
        finishSearch(true);
        searchResponse = response;
        scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scan == this)
                    response.onDeviceFounded(new SearchResult(result));
            }
        };
        response.onSearchStarted();
        adapter.getBluetoothLeScanner().startScan(scan);
        handler.postDelayed(searchTimeUp, request.duration);
    }

    public void stopSearch() {
        finishSearch(true);
    }

    private void finishSearch(boolean canceled) {
        ScanCallback running = scan;
        if (running == null) return;
        scan = null;
        handler.removeCallbacks(searchTimeUp);
        adapter.getBluetoothLeScanner().stopScan(running);
        if (canceled)
            searchResponse.onSearchCanceled();
        else
            searchResponse.onSearchStopped();
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        listenersOf(mac).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        listenersOf(mac).remove(listener);
    }

    private List<BleConnectStatusListener> listenersOf(String mac) {
        return statusListeners.computeIfAbsent(mac, key -> new CopyOnWriteArrayList<>());
    }

    private void report(String mac, int status) {
        for (BleConnectStatusListener listener : listenersOf(mac))
            listener.onConnectStatusChanged(status);
    }

    public void connect(String mac, BleConnectOption option, BleConnectResponse response) {
        Link link = new Link(mac, option, response);
        Link old = links.put(mac, link);
        if (old != null)
            old.close();
        link.attempt();
    }

    public void disconnect(String mac) {
        Link link = links.remove(mac);
        if (link != null) {
            link.close();
            report(mac, 32); // disconnected
        }
    }

    public void readRssi(String mac, BleReadRssiResponse response) {
        Link link = ready(mac);
        if (link == null) {
            response.onResponse(Code.NOT_CONNECTED, null);
        } else {
            link.rssi = response;
            if (!link.gatt.readRemoteRssi())
                response.onResponse(Code.REQUEST_FAILED, null);
        }
    }

    public void read(String mac, UUID service, UUID character, BleReadResponse response) {
        request(mac, service, character, code -> response.onResponse(code, null), (link, c) -> {
            link.read = response;
            return link.gatt.readCharacteristic(c);
        });
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response, int type) {
        request(mac, service, character, response::onResponse, (link, c) -> {
            link.written = response::onResponse;
            c.setValue(value);
            c.setWriteType(type);
            return link.gatt.writeCharacteristic(c);
        });
    }

    public void notify(String mac, UUID service, UUID character, BleNotifyResponse response) {
        request(mac, service, character, response::onResponse, (link, c) -> {
            link.notified.put(c, response);
            return link.gatt.setCharacteristicNotification(c, true)
                    && link.describe(c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, response::onResponse);
        });
    }

    public void unnotify(String mac, UUID service, UUID character, BleUnnotifyResponse response) {
        request(mac, service, character, response::onResponse, (link, c) -> {
            link.notified.remove(c);
            return link.gatt.setCharacteristicNotification(c, false)
                    && link.describe(c, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, response::onResponse);
        });
    }

    /** Starts the request on the characteristic of a connected link, or answers why it can't. */
    private void request(String mac, UUID service, UUID character, IntConsumer answer,
                         BiPredicate<Link, BluetoothGattCharacteristic> request) {
        Link link = ready(mac);
        BluetoothGattService s = link == null ? null : link.gatt.getService(service);
        BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(character);
        if (link == null)
            answer.accept(Code.NOT_CONNECTED);
        else if (c == null)
            answer.accept(Code.NOT_FOUND);
        else if (!request.test(link, c))
            answer.accept(Code.REQUEST_FAILED);
    }

    /** The link once its services are discovered. */
    private Link ready(String mac) {
        Link link = links.get(mac);
        return link != null && link.connecting == null ? link : null;
    }

    private static int code(int gattStatus) {
        return gattStatus == BluetoothGatt.GATT_SUCCESS ? Code.REQUEST_SUCCESS : Code.REQUEST_FAILED;
    }

    /** One device's link. As a Runnable it is the timeout of the current connect attempt. */
    private class Link extends BluetoothGattCallback implements Runnable {
        final String mac;
        final BleConnectOption option;
        /** Set until the attempts end: cleared once the services are discovered. */
        volatile BleConnectResponse connecting;
        int tries;
        BluetoothGatt gatt;
        /**
         * Each of these fields holds only the newest request of its kind, so a second RSSI read,
         * read, write or descriptor write sent before the first answers takes over its callback;
         * BluetoothKit instead queues requests per device and runs them one after another.
         */
        BleReadRssiResponse rssi;
        BleReadResponse read;
        IntConsumer written;
        IntConsumer described;
        final Map<BluetoothGattCharacteristic, BleNotifyResponse> notified = new ConcurrentHashMap<>();

        Link(String mac, BleConnectOption option, BleConnectResponse response) {
            this.mac = mac;
            this.option = option;
            this.connecting = response;
        }

        void attempt() {
            gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(this, option.timeout);
        }

        @Override
        public void run() {
            fail(Code.REQUEST_TIMEDOUT);
        }

        void fail(int code) {
            close();
            if (tries++ < option.retry) {
                attempt();
            } else if (links.remove(mac, this)) {
                connecting.onResponse(code, null);
                report(mac, 32); // disconnected
            }
        }

        void close() {
            handler.removeCallbacks(this);
            gatt.disconnect();
            gatt.close();
        }

        /** Writes the characteristic's client configuration, where it has one. */
        boolean describe(BluetoothGattCharacteristic c, byte[] value, IntConsumer answer) {
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null) {
                answer.accept(Code.REQUEST_SUCCESS);
                return true;
            }
            described = answer;
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt || links.get(mac) != this) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                report(mac, 16); // connected
                if (!g.discoverServices())
                    fail(Code.REQUEST_FAILED);
            } else if (connecting != null) {
                fail(Code.REQUEST_FAILED);
            } else {
                disconnect(mac);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BleConnectResponse response = connecting;
            if (g != gatt || response == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(Code.REQUEST_FAILED);
                return;
            }
            handler.removeCallbacks(this);
            connecting = null;
            response.onResponse(Code.REQUEST_SUCCESS, new BleGattProfile(g.getServices()));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            rssi.onResponse(code(status), value);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            read.onResponse(code(status), value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.accept(code(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            described.accept(code(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            BleNotifyResponse response = notified.get(c);
            if (response != null)
                response.onNotify(c.getService().getUuid(), c.getUuid(), value);
        }
    }
}
