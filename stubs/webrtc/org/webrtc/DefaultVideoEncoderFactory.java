package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.DefaultVideoEncoderFactory} (stubs/webrtc). The
 * receive-only stand-in connection encodes nothing; the factory keeps what it was built with.
 */
public class DefaultVideoEncoderFactory {

    final EglBase.Context sharedContext;

    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        // Both flags are ignored here; WebRTC uses them to choose encoders.
        this.sharedContext = sharedContext;
    }
}
