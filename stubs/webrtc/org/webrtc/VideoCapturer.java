package org.webrtc;

/** Stand-in for WebRTC's {@code org.webrtc.VideoCapturer} (stubs/webrtc): a source of local video. */
public interface VideoCapturer {
}
