// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    public final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    public static class Builder {
        private int duration;

        /**
         * Keeps one LE scan; BluetoothKit can also chain classic and repeated scans.
         */
        public Builder searchBluetoothLeDevice(int duration) {
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
