// Stand-in for com.inuker.bluetooth.library; see README.
package com.inuker.bluetooth.library;

public class Code {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_TIMEDOUT = -2;
    public static final int NOT_CONNECTED = -3;
    public static final int NOT_FOUND = -4;

    private static final String[] NAMES = {"success", "request failed", "request timed out", "not connected",
            "service or characteristic not found"};

    public static String toString(int code) {
        return code <= 0 && -code < NAMES.length ? NAMES[-code] : "code " + code;
    }
}
