/*
 * Wraps one Bluetooth LE device, addressed by its MAC string, around the shared client from
 * BleContext.getClient(), tracking a four-state connection status and reporting each change to an
 * optional BleConnectListener. connect() sets the keep flag, registers a status listener once and
 * starts doConnect(). When the library reports a drop, the listener reconnects if keep is still
 * set; otherwise finishDisconnect() settles the state. disconnect() clears keep first, so a later
 * drop event is not turned into a reconnect. The read, write, notify and RSSI methods forward to
 * the shared client with the stored address and map result codes onto the caller's callbacks.
 */
package org.wd.blekit;

import android.text.TextUtils;

import com.inuker.bluetooth.library.Code;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOption;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleReadRssiResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;

import java.util.UUID;

public class BleClient {
    /**
     * startConnecting and startDisconnecting refuse to re-enter their own state, so a second
     * connect or disconnect request made while one is under way is dropped.
     */
    enum BleStatus {
        Disconnected,   //断开
        Disconnecting,  //断开中
        Connecting,     //连接中
        Connected       //已连接
    }

    /**
     * Empty until setMacAddress accepts an address; the status-listener registration and every I/O
     * call below use this value.
     */
    private String macAddress = "";
    /**
     * True while the caller wants the link held; on a drop event the status listener reads it to
     * choose between reconnecting and finishing the disconnect.
     */
    boolean keep = false;

    /**
     * Volatile because library callbacks and the worker threads from connect(String) and
     * reconnect() read it outside the synchronized methods.
     */
    volatile BleStatus status = BleStatus.Disconnected;
    BleConnectListener listener = null;
    private BleConnectStatusListener statusListener = null;
    /**
     * Makes reconnect() return at once while its worker thread is still running.
     */
    private boolean reconnecting = false;

    protected BleClient() {
    }


    //region 设置蓝牙地址

    /**
     * 设置蓝牙地址
     *
     * @return 设置蓝牙地址时，不检查其连接状态
     */
    public boolean setMacAddress(String mac) {
        // A rejected address leaves the current address and connection untouched.
        if (!BleUtils.validBleDeviceAddress(mac)) return false;
        // Switching to a different address first tears down the link to the old one; setting the
        // same address again keeps the link.
        if (!TextUtils.isEmpty(this.macAddress) && !this.macAddress.equals(mac))
            disconnect();
        macAddress = mac;
        return true;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean hasMacAddress() {
        return BleUtils.validBleDeviceAddress(macAddress);
    }

    //endregion

    public boolean isKeep() {
        return this.keep;
    }

    public void setListener(BleConnectListener listener) {
        this.listener = listener;
    }

    /**
     * Returning false when already Connecting makes doConnect skip a second library connect
     * request.
     */
    private boolean startConnecting() {
        if (status == BleStatus.Connecting) return false;
        status = BleStatus.Connecting;
        if (listener != null)
            listener.onConnecting();
        return true;
    }

    /**
     * Without a usable address, keep is cleared and nothing starts; otherwise keep is set so that
     * unexpected drops trigger doConnect again.
     */
    public synchronized boolean connect() {
        if (!hasMacAddress()) {
            keep = false;
            return false;
        }
        keep = true;
        // The listener is created only when none is held and is removed only by disconnect(), so
        // repeated connect() calls do not stack listeners on the library.
        if (statusListener == null) {
            statusListener = new BleConnectStatusListener() {
                @Override
                public void onConnectStatusChanged(int status) {
                    switch (status) {
                        case 16: // connected
                            // A repeated connected event does not fire onConnected a second time.
                            if (isConnected()) return;
                            BleClient.this.status = BleStatus.Connected;
                            if (listener != null)
                                listener.onConnected();
                            break;
                        case 32: // disconnected
                            if (isDisconnected()) return;
                            // With keep set, the status is forced to Disconnected before
                            // doConnect, so that both its isConnected check and startConnecting's
                            // Connecting check pass; no onDisconnected is sent on this path.
                            if (keep) {
                                BleClient.this.status = BleStatus.Disconnected;
                                doConnect();
                            } else {
                                finishDisconnect();
                            }
                            break;
                    }
                }
            };
            BleContext.getClient().registerConnectStatusListener(macAddress, statusListener);
        }
        // doConnect returns early if the client is already Connected or Connecting, so this call
        // changes nothing on an active or pending link.
        doConnect();
        return true;
    }

    /**
     * Returns true as soon as the address is accepted; the connection starts on a new thread, and
     * only if the status is Disconnected at that moment.
     */
    public synchronized boolean connect(final String mac) {
        if (setMacAddress(mac)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isDisconnected())
                        connect();
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * The outcome arrives later through the response callback, while the status stays Connecting
     * until then.
     */
    final void doConnect() {
        if (isConnected()) return;
        if (!startConnecting()) return;
        BleContext.getClient().connect(macAddress,
                new BleConnectOption(10, 10000, 0),
                new BleConnectResponse() {
                    @Override
                    public void onResponse(int code, BleGattProfile data) {
                        switch (code) {
                            // On success only the profile is reported here; the status becomes
                            // Connected through the status listener's connected event.
                            case Code.REQUEST_SUCCESS:
                                if (listener != null)
                                    listener.onResponseSuccess(data);
                                break;
                            case Code.REQUEST_FAILED:
                            // Failure or timeout resets the status to Disconnected, so that a
                            // later connect() can pass startConnecting again.
                            case Code.REQUEST_TIMEDOUT:
                                status = BleStatus.Disconnected;
                                if (listener != null)
                                    listener.onResponseFailed();
                                break;
                        }
                    }
                });
    }

    /**
     * Returning false when a disconnect is already under way makes disconnect() stop at this
     * point.
     */
    private boolean startDisconnecting() {
        if (status == BleStatus.Disconnecting) return false;
        status = BleStatus.Disconnecting;
        if (listener != null)
            listener.onDisconnecting();
        return true;
    }

    /**
     * keep is cleared before any check, so even when the status is already Disconnected, a later
     * drop event will not start a reconnect.
     */
    public synchronized void disconnect() {
        keep = false;
        if (isDisconnected()) return;
        if (!startDisconnecting()) return;
        // The listener is unregistered before the library disconnect, so the resulting drop event
        // does not reach it, and finishDisconnect below reports the change instead.
        if (statusListener != null) {
            BleContext.getClient().unregisterConnectStatusListener(macAddress, statusListener);
            statusListener = null;
        }
        if (!TextUtils.isEmpty(macAddress))
            BleContext.getClient().disconnect(macAddress);
        finishDisconnect();
    }

    /**
     * onDisconnected fires only when leaving a state other than Disconnected, so two calls in a
     * row report once.
     */
    final void finishDisconnect() {
        if (listener != null && !isDisconnected())
            listener.onDisconnected();
        status = BleStatus.Disconnected;
    }

    /**
     * Runs disconnect, a 500 ms pause and connect on a worker thread; the finally block still
     * reaches connect if the sleep is interrupted, as long as the status is Disconnected.
     */
    public synchronized void reconnect() {
        if (reconnecting) return;
        reconnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (isDisconnected())
                        connect();
                }
                reconnecting = false;
            }
        }).start();
    }

    public boolean isConnected() {
        return status == BleStatus.Connected;
    }

    public boolean isDisconnected() {
        return status == BleStatus.Disconnected;
    }

    /**
     * Builds the same connected and disconnected handling as connect() and returns early if a
     * listener is already held.
     */
    private void registerStatusListener() {
        if (statusListener != null)
            return;
        statusListener = new BleConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(int status) {
                switch (status) {
                    case 16: // connected
                        if (isConnected()) return;
                        BleClient.this.status = BleStatus.Connected;
                        if (listener != null)
                            listener.onConnected();
                        break;
                    case 32: // disconnected
                        if (isDisconnected()) return;
                        if (keep) {
                            BleClient.this.status = BleStatus.Disconnected;
                            doConnect();
                        } else {
                            finishDisconnect();
                        }
                        break;
                }
            }
        };
        BleContext.getClient().registerConnectStatusListener(macAddress, statusListener);
    }

    private void unregisterStatusListener() {
        if (statusListener != null) {
            BleContext.getClient().unregisterConnectStatusListener(macAddress, statusListener);
            statusListener = null;
        }
    }

    /**
     * The value goes to listener.onRssi; non-success codes produce no callback.
     */
    public void readRssi() {
        BleContext.getClient().readRssi(macAddress, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer rssi) {
                switch (code) {
                    case Code.REQUEST_SUCCESS:
                        if (listener != null)
                            listener.onRssi(rssi);
                        break;
                }
            }
        });
    }

    /**
     * Any code other than success goes to onReadError as the text from Code.toString.
     */
    public void read(UUID service, UUID character, final BleIOResponse.Read callback) {
        BleContext.getClient().read(macAddress, service, character, new BleReadResponse() {
            @Override
            public void onResponse(int code, byte[] data) {
                switch (code) {
                    case Code.REQUEST_SUCCESS:
                        if (callback != null)
                            callback.onRead(data);
                        break;
                    default:
                        if (callback != null)
                            callback.onReadError(Code.toString(code));
                }

            }
        });
    }

    /**
     * Success goes to onWriteSuccess; every other code goes to onWriteFail as the text from
     * Code.toString.
     */
    public void write(UUID service, UUID character, byte[] value, final BleIOResponse.Write callback) {
        BleContext.getClient().write(macAddress, service, character, value, new BleWriteResponse() {
            public void onResponse(int code) {
                switch (code) {
                    case Code.REQUEST_SUCCESS:
                        if (callback != null)
                            callback.onWriteSuccess();
                        break;
                    default:
                        if (callback != null)
                            callback.onWriteFail(Code.toString(code));
                }
            }
        });
    }


    /**
     * Same code mapping as write, through the library's write-without-response call.
     */
    public void writeNoRsp(UUID service, UUID character, byte[] value, final BleIOResponse.Write callback) {
        BleContext.getClient().writeNoRsp(macAddress, service, character, value, new BleWriteResponse() {
            public void onResponse(int code) {
                switch (code) {
                    case Code.REQUEST_SUCCESS:
                        if (callback != null)
                            callback.onWriteSuccess();
                        break;
                    default:
                        if (callback != null)
                            callback.onWriteFail(Code.toString(code));
                }
            }
        });
    }

    /**
     * The registration result code is ignored; each incoming value is passed on without its
     * service and characteristic UUIDs.
     */
    public void notify(UUID service, UUID character, final BleIOResponse.Notify callback) {
        BleContext.getClient().notify(macAddress, service, character, new BleNotifyResponse() {
            @Override
            public void onResponse(int code) {
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                if (callback != null)
                    callback.onNotify(value);
            }
        });
    }

    // stops notifications on the given characteristic
    public void notify(UUID service, UUID character) {
        // The result code of the unnotify request is ignored.
        BleContext.getClient().unnotify(macAddress, service, character, new BleUnnotifyResponse() {
            @Override
            public void onResponse(int code) {

            }
        });
    }


}
