/*
 * A LinearLayout that shows one psychic's remote WebRTC video, using the
 * LiveStreamConnectionManager singleton. performConnect stores the psychic id and prepares the
 * renderer. It starts a connection only if none is in progress and registers a listener that
 * reacts only to events for that id. It then shows any existing track, or else a loading spinner.
 * Every change to the bound child views goes through RxScheduler.runOnUi. onDetachedFromWindow
 * unregisters the listener so the singleton stops calling this view.
 */
package com.zalnorex.livepsychic.livestream;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.livestream.webrtc.LiveStreamConnectionManager;
import com.zalnorex.livepsychic.shared.UserPreferences;
import com.zalnorex.livepsychic.util.Utils;

import java.util.List;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class LiveStreamViewer extends LinearLayout {
    private final static String TAG = "LiveStreamViewer";

    @BindView(R.id.loadingProgressBar)
    protected ProgressBar loadingProgressBar;
    @BindView(R.id.liveNowMask)
    protected LinearLayout liveNowMask;
    @BindView(R.id.liveEndedMask)
    protected LinearLayout liveEndedMask;
    @BindView(R.id.remoteSurfaceView)
    protected SurfaceViewRenderer remoteVideoView;
    @BindView(R.id.viewCountTextView)
    protected TextView viewCountTextView;
    @BindView(R.id.viewStreamLinearLayout)
    protected LinearLayout viewStreamLinearLayout;

    /**
     * Stays 0 until performConnect sets it. Incoming listener events are compared against this
     * value.
     */
    private int psychicId = 0;
    private boolean isAttached = false;
    /**
     * Only a call to setShowCaption(false) changes the UI. The default true leaves liveNowMask as
     * the layout defines it.
     */
    private boolean showCaption = true;
    private LiveStreamConnectionManager.RemoteStreamListener remoteStreamListener;

    public LiveStreamViewer(Context context) {
        super(context);
        init();
    }

    public LiveStreamViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStreamViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout must be inflated before ButterKnife.bind, or the @BindView fields would have
        // no views to bind to.
        inflate(getContext(), R.layout.livestream_viewer, this);
        ButterKnife.bind(this,  this);
    }

    public void performConnect(int psychicId, @NonNull String servers, @NonNull String localClientId, UserPreferences userPreferences) {
        this.psychicId = psychicId;

        // The renderer is prepared before any track can be attached through showVideoTrack.
        initRemoteVideoView();

        // Skipping preConnect while a connection for this id is already in progress avoids
        // starting a second attempt.
        if (!LiveStreamConnectionManager.getInstance().isConnecting(this.psychicId)) {
            LiveStreamConnectionManager.getInstance().preConnect(this.psychicId, localClientId, userPreferences);
        }

        // One listener per view: a repeat call replaces the earlier one, and onDetachedFromWindow
        // removes it.
        LiveStreamConnectionManager.getInstance().removeRemoteStreamListener(remoteStreamListener);
        remoteStreamListener = new LiveStreamConnectionManager.RemoteStreamListener() {
            @Override
            public void onGotRemoteStream(@NonNull VideoTrack videoTrack, int psychicId) {
                // The field is read when the event arrives, so events for other psychics are
                // ignored.
                if (psychicId == LiveStreamViewer.this.psychicId) {
                    showVideoTrack(videoTrack);
                }
            }

            @Override
            public void onDisconnected(int psychicId) {
                if (psychicId == LiveStreamViewer.this.psychicId) {
                    Log.d(TAG, "onDisconnected");
                    disconnectedUI();
                }
            }

            @Override
            public void onViewCountChanged(int count, int psychicId) {
                if (psychicId == LiveStreamViewer.this.psychicId) {
                    updateViewCount(count);
                }
            }

            @Override
            public void onNewPublicMessage(LiveStreamingChatMessage message, int psychicId) {
            }

            @Override
            public void onReceivedPublicMessageList(List<LiveStreamingChatMessage> messageList, int psychicId) {
            }
        };
        LiveStreamConnectionManager.getInstance().addRemoteStreamListener(remoteStreamListener);

        // A track the manager already holds is shown at once. Without this, the view would wait
        // for an onGotRemoteStream event that may already have fired.
        VideoTrack localVideoTrack = LiveStreamConnectionManager.getInstance().getVideoTrack(this.psychicId);

        if (localVideoTrack != null) {
            showVideoTrack(localVideoTrack);
        } else {
            // With no track yet, the ended mask is hidden and the spinner shown. showVideoTrack or
            // disconnectedUI later replaces this state.
            RxScheduler.runOnUi(o -> {
                liveEndedMask.setVisibility(GONE);
                loadingProgressBar.setVisibility(VISIBLE);
            });
        }

        // This only logs. The disconnected UI comes from the listener's onDisconnected.
        if (LiveStreamConnectionManager.getInstance().isDisconnected(this.psychicId)) {
            Log.d(TAG, "isDisconnected");
        }

        isAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops the singleton from calling back into a view that has left the
        // window.
        LiveStreamConnectionManager.getInstance().removeRemoteStreamListener(remoteStreamListener);
        super.onDetachedFromWindow();
    }

    private void updateViewCount(int count) {
        // The count is passed through Utils.numberFormat before display.
        RxScheduler.runOnUi(o -> viewCountTextView.setText(Utils.numberFormat(count)));
    }

    private void disconnectedUI() {
        RxScheduler.runOnUi(o -> {
            // The caption, spinner and view button are hidden and the ended mask shown.
            // showVideoTrack hides the ended mask again if a track arrives later.
            liveNowMask.setVisibility(GONE);
            liveEndedMask.setVisibility(VISIBLE);
            loadingProgressBar.setVisibility(GONE);
            viewStreamLinearLayout.setVisibility(GONE);
        });
    }

    private void initRemoteVideoView() {
        try {
            // SurfaceViewRenderer.init throws IllegalStateException if the renderer is already
            // initialised, as on a repeat performConnect. Catching it keeps the earlier
            // initialisation.
            remoteVideoView.init(LiveStreamConnectionManager.getInstance().getEglBaseContext(), null);
        } catch (IllegalStateException e) {
            // do nothing
        }

        // The video surface is placed above other SurfaceViews in the window.
        remoteVideoView.setZOrderMediaOverlay(true);
    }

    private void showVideoTrack(@NonNull VideoTrack videoTrack) {
        RxScheduler.runOnUi(o -> {
            try {
                // The track is enabled and the renderer added as its sink. If either step throws,
                // the exception is printed and the spinner stays visible.
                videoTrack.setEnabled(true);
                videoTrack.addSink(remoteVideoView);
                loadingProgressBar.setVisibility(GONE);
                liveEndedMask.setVisibility(GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void showViewButton() {
        // disconnectedUI hides this layout again.
        RxScheduler.runOnUi(o -> viewStreamLinearLayout.setVisibility(VISIBLE));
    }

    public boolean isShowCaption() {
        return showCaption;
    }

    public void setShowCaption(boolean showCaption) {
        this.showCaption = showCaption;
        // Setting true does not show liveNowMask again. It only updates the flag that
        // isShowCaption reports.
        if (!showCaption) {
            RxScheduler.runOnUi(o -> liveNowMask.setVisibility(GONE));
        }
    }
}
