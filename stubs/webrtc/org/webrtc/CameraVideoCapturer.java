package org.webrtc;

/** Stand-in for WebRTC's {@code org.webrtc.CameraVideoCapturer} (stubs/webrtc): video from one camera. */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events; the stand-in reports none. */
    interface CameraEventsHandler {
    }
}
