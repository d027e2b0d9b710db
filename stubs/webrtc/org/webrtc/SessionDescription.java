package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.SessionDescription} (stubs/webrtc): an SDP offer or
 * answer as text.
 */
public class SessionDescription {

    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
