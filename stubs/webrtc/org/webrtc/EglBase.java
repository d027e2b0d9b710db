package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.EglBase} (stubs/webrtc): the native WebRTC library
 * cannot load here. It holds no GL state; its context only ties renderers and codec factories to
 * one shared root, as the app expects.
 */
public class EglBase {

    /** The shared rendering context handed to renderers and codec factories. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        // Sets up no EGL context, unlike WebRTC's create.
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
