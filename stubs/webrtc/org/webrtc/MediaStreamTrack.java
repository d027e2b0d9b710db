package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.MediaStreamTrack} (stubs/webrtc): a received audio or
 * video track that can be switched on and off.
 */
public class MediaStreamTrack {

    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    public synchronized boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Always reports true; WebRTC returns the result of the native call.
        return true;
    }
}
