package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.AudioTrack} (stubs/webrtc): the remote sound of a
 * stream; the device plays it while it is enabled.
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack() {
    }
}
