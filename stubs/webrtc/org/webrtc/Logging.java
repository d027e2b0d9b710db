package org.webrtc;

import android.util.Log;

/** Stand-in for WebRTC's {@code org.webrtc.Logging} (stubs/webrtc): writes to the Android log. */
public class Logging {

    private Logging() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
