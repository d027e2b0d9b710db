package org.webrtc;

/** Stand-in for WebRTC's {@code org.webrtc.RendererCommon} (stubs/webrtc): renderer events. */
public class RendererCommon {

    private RendererCommon() {
    }

    public interface RendererEvents {
        void onFirstFrameRendered();
    }
}
