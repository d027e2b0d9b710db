package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.RtpReceiver} (stubs/webrtc): the receiving end of one
 * remote track, handed to {@link PeerConnection.Observer#onAddTrack}.
 */
public class RtpReceiver {

    RtpReceiver() {
    }
}
