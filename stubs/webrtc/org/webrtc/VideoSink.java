package org.webrtc;

/** Stand-in for WebRTC's {@code org.webrtc.VideoSink} (stubs/webrtc): receives video frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
