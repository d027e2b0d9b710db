package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.DefaultVideoDecoderFactory} (stubs/webrtc). Remote
 * video of the stand-in connection is handed to its sinks on this factory's shared context.
 */
public class DefaultVideoDecoderFactory {

    final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        // Only stores the context; WebRTC's factory also creates video decoders.
        this.sharedContext = sharedContext;
    }
}
