package org.webrtc;

/**
 * Stand-in for WebRTC's {@code org.webrtc.VideoFrame} (stubs/webrtc): one decoded picture, here
 * only its size.
 */
public class VideoFrame {

    private final int width;
    private final int height;

    VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getRotatedWidth() {
        // Never swapped with the height; WebRTC swaps them for 90 or 270 degree rotation.
        return width;
    }

    public int getRotatedHeight() {
        return height;
    }
}
