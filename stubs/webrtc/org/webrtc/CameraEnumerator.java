package org.webrtc;

/** Stand-in for WebRTC's {@code org.webrtc.CameraEnumerator} (stubs/webrtc): the device's cameras. */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
