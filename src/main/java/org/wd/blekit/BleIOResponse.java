/*
 * Answers to a characteristic read or write, and each value a notification delivers.
 */
package org.wd.blekit;

public interface BleIOResponse {

    interface Read {
        void onRead(byte[] data);

        void onReadError(String error);
    }

    interface Write {
        void onWriteSuccess();

        void onWriteFail(String error);
    }

    interface Notify {
        void onNotify(byte[] value);
    }
}
