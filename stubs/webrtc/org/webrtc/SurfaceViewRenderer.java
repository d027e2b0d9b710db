package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for WebRTC's {@code org.webrtc.SurfaceViewRenderer} (stubs/webrtc): a SurfaceView that
 * takes video frames once {@link #init} has tied it to a shared context (a second init throws
 * IllegalStateException, as the original does). There is no GL here: the first frame paints the
 * view in the video colour, so a received picture shows as a filled area.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    /** What a received picture looks like here. */
    public static final int VIDEO_COLOR = Color.rgb(0x37, 0x47, 0x4F);

    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // With no release method here, a view can be initialized only once; in WebRTC, release
        // allows init again.
        if (this.sharedContext != null) {
            throw new IllegalStateException("Already initialized");
        }
        this.sharedContext = sharedContext == null ? EglBase.create().getEglBaseContext() : sharedContext;
        this.rendererEvents = rendererEvents;
    }

    /** Frames that arrive before init are dropped. */
    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (this) {
            if (sharedContext == null || firstFrameRendered) {
                return;
            }
            // Only the first frame after init does anything; WebRTC draws every frame it receives.
            firstFrameRendered = true;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            setBackgroundColor(VIDEO_COLOR);
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        });
    }
}
