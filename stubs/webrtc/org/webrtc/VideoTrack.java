package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's {@code org.webrtc.VideoTrack} (stubs/webrtc): the remote picture of a
 * stream. While enabled it hands its current frame to each sink as the sink is added.
 */
public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new ArrayList<>();
    private final VideoFrame frame;

    VideoTrack(VideoFrame frame) {
        this.frame = frame;
    }

    public void addSink(VideoSink sink) {
        synchronized (this) {
            if (sinks.contains(sink)) {
                return;
            }
            sinks.add(sink);
        }
        if (enabled()) {
            // One fixed frame, sent only when the sink is added; WebRTC sends each decoded frame.
            sink.onFrame(frame);
        }
    }
}
