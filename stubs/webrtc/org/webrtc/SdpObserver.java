package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.SdpObserver} (stubs/webrtc): the outcome of creating or
 * setting a session description.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
