/*
 * Plays one audio source with play and pause buttons, a seek bar and a countdown of remaining
 * time. setUri or setUrl builds a fresh MediaPlayer and prepares it asynchronously. The prepared
 * callback sets the seek bar range and total time, and only after that does play() do anything.
 * Play saves the music stream volume and raises it to maximum, then starts a once-a-second loop
 * that moves the seek bar. Pause, completion and stop hand the saved volume back. Click and
 * completion listener lists let callers add behaviour next to the built-in handlers.
 */
package com.zalnorex.livepsychic.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnorex.livepsychic.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Provides a plain audio player view that plays a Uri or URL and does not prompt the user for anything.
 */
public class SimpleAudioPlayerView extends LinearLayout {

    private static final String TAG = SimpleAudioPlayerView.class.getSimpleName();
    /**
     * Milliseconds between progress updates.
     */
    private static final int AUDIO_PROGRESS_UPDATE_TIME = 1000;

    private View mPlayButton;
    private View mPauseButton;
    private TextView mRunTime;
    private TextView mTotalTime;
    private SeekBar mSeekBar;

    private MediaPlayer mMediaPlayer;
    private Handler mProgressUpdateHandler;
    /**
     * Set true only by the prepared callback and cleared by initPlayer and stop; play() is a no-op
     * while it is false.
     */
    private boolean mediaIsPrepared = false;
    /**
     * Milliseconds, never negative after setTotalTime; updateRuntime subtracts elapsed time from
     * it.
     */
    private long totalDuration = 0;
    /**
     * -1 means no volume has been saved, so resetVolume skips. It is not cleared after restoring,
     * so each later pause or completion sets the stream back to this same level.
     */
    private int currentVolume = -1;

    /**
     * addOnCompletionListener inserts at the front, so the most recently added listener runs
     * first.
     */
    private final ArrayList<MediaPlayer.OnCompletionListener> mCompletionListeners =
            new ArrayList<>();
    /**
     * Index 0 holds the built-in handler that calls play(); listeners added later are appended and
     * run after it.
     */
    private final ArrayList<OnClickListener> mPlayListeners =
            new ArrayList<>();
    private final ArrayList<OnClickListener> mPauseListeners =
            new ArrayList<>();

    /**
     * Reposts itself only while the player is playing, so the loop ends by itself after pause,
     * completion or stop. At 65000 ms of 200000 the bar moves to 65000 and the text shows 135000
     * ms left, that is "02:15".
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (null != mSeekBar &&
                    null != mProgressUpdateHandler &&
                    null != mMediaPlayer &&
                    mMediaPlayer.isPlaying()) {
                int elapsed = mMediaPlayer.getCurrentPosition();
                mSeekBar.setProgress(elapsed);
                updateRuntime(elapsed);
                mProgressUpdateHandler.postDelayed(this, AUDIO_PROGRESS_UPDATE_TIME);
            }
        }
    };

    private static final String ERROR_PLAYVIEW_NULL =
            "Play view cannot be null";

    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE =
            "Current playback time cannot be negative";

    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE =
            "Total playback time cannot be negative";


    private final MediaPlayer.OnCompletionListener mOnCompletion =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Briefly shows the bar at the end, then resets it to 0. setTotalTime then
                    // leaves the text at the full length, ready for replay. Custom listeners run
                    // after the volume is restored and the play button is shown.
                    int end = mSeekBar.getMax();
                    mSeekBar.setProgress(end);
                    updateRuntime(end);
                    mSeekBar.setProgress(0);
                    updateRuntime(0);
                    resetVolume();
                    setPlayable();
                    fireCustomCompletionListeners(mp);
                    setTotalTime();
                }
            };

    public SimpleAudioPlayerView(final Context context) {
        super(context);
        init();
    }

    public SimpleAudioPlayerView(final Context context,
                                 final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleAudioPlayerView(final Context context,
                                 final AttributeSet attrs,
                                 final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout must supply all the looked-up ids. The button init methods throw when a
        // button is missing, and updateRuntime and setTotalTime write to total_time without a null
        // check.
        inflate(getContext(), R.layout.view_simple_audio_player_view, this);
        mPlayButton = findViewById(R.id.play);
        mPauseButton = findViewById(R.id.pause);
        mRunTime = findViewById(R.id.run_time);
        mTotalTime = findViewById(R.id.total_time);
        mSeekBar = findViewById(R.id.media_seekbar);
        // The Handler uses the looper of the thread that builds the view, so progress updates run
        // there.
        mProgressUpdateHandler = new Handler();

        initOnPlayClick();
        initOnPauseClick();
        // With no player yet, totalDuration is 0 and the text starts at "00:00".
        updateRuntime(0);
        setTotalTime();
    }

    public void play(){
        if (mediaIsPrepared) {
            if (null != mMediaPlayer &&
                    !mMediaPlayer.isPlaying()) {
                AudioManager playerVolumeManager = (AudioManager)
                        getContext().getSystemService(Context.AUDIO_SERVICE);

                // Save current volume
                currentVolume = playerVolumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Set volume to maximum
                playerVolumeManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        playerVolumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);

                // setPausable right after hides the play button again, leaving pause visible.
                setViewsVisibility();
                mMediaPlayer.start();
                setPausable();
                // Posting without delay runs the first update at once; the runnable then repeats
                // every second.
                mProgressUpdateHandler.post(mUpdateProgress);
            }
        }
    }

    /**
     * Show all views
     */
    private void setViewsVisibility() {
        if (null != mSeekBar) {
            mSeekBar.setVisibility(VISIBLE);
        }
        if (null != mTotalTime) {
            mTotalTime.setVisibility(VISIBLE);
        }
        if (null != mPlayButton) {
            mPlayButton.setVisibility(VISIBLE);
        }
        if (null != mPauseButton) {
            mPauseButton.setVisibility(VISIBLE);
        }
    }

    public void pause(){
        // Only acts while playing, so a second pause leaves the volume and buttons untouched.
        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            resetVolume();
            setPlayable();
        }
    }

    /**
     * Shows the remaining playback time in the total time view.
     */
    private void updateRuntime(int elapsed) {

        if (elapsed < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
        }

        String result = "";

        // The text shows time left, not time played.
        long elapsedRemainder = totalDuration - elapsed;
        // Minutes come first, then seconds minus whole minutes. For example, 185000 ms gives 3 and
        // 185 - 180 = 5, shown as "03:05". Minutes are not capped at 59, so 3725000 ms shows
        // "62:05".
        result = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(elapsedRemainder),
                TimeUnit.MILLISECONDS.toSeconds(elapsedRemainder) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedRemainder))
        );
        mTotalTime.setText(result);
    }

    private void resetVolume() {
        // Only restores after play() has saved a level.
        if (currentVolume >= 0) {
            // Set volume back
            AudioManager playerVolumeManager = (AudioManager)
                    getContext().getSystemService(Context.AUDIO_SERVICE);
            playerVolumeManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    currentVolume,
                    0);
        }
    }

    private void setTotalTime() {
        String result = "";

        if (null != mMediaPlayer) {
            try {
                // If getDuration throws, the exception is printed and the previous totalDuration
                // is kept.
                totalDuration = mMediaPlayer.getDuration();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // getDuration returns -1 when no duration is available; that case is shown as "00:00".
        if (totalDuration < 0) {
            totalDuration = 0;
        }

        if (totalDuration != 0) {
            result = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(totalDuration),
                    TimeUnit.MILLISECONDS.toSeconds(totalDuration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration))
            );

        } else {
            result = "00:00";
        }

        mTotalTime.setText(result);
    }

    private void setPlayable() {
        if (null != mPlayButton) {
            mPlayButton.setVisibility(VISIBLE);
        }
        if (null != mPauseButton) {
            mPauseButton.setVisibility(GONE);
        }
    }

    private void setPausable() {
        if (null != mPlayButton) {
            mPlayButton.setVisibility(GONE);
        }
        if (null != mPauseButton) {
            mPauseButton.setVisibility(VISIBLE);
        }
    }

    /**
     * The built-in handler sits at index 0, so play() runs before any added play listener. The
     * button's own listener is what walks the list.
     */
    private void initOnPlayClick() {
        if (null == mPlayButton) {
            throw new NullPointerException(ERROR_PLAYVIEW_NULL);
        } else {
            mPlayListeners.add(0,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            play();
                        }
                    }
            );
            mPlayButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (OnClickListener l : mPlayListeners) {
                                l.onClick(v);
                            }
                        }
                    }
            );
        }
    }

    private void initOnPauseClick() {
        if (null == mPauseButton) {
            throw new NullPointerException("Pause view cannot be null");
        } else {
            mPauseListeners.add(0,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pause();
                        }
                    }
            );
            mPauseButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (OnClickListener l : mPauseListeners) {
                                l.onClick(v);
                            }
                        }
                    }
            );
        }
    }

    public SimpleAudioPlayerView addOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mCompletionListeners.add(0, l);
        return this;
    }

    /**
     * Runs on every click, even when play() did nothing because the media was not yet prepared.
     */
    public SimpleAudioPlayerView addOnPlayClickListener(OnClickListener l) {
        mPlayListeners.add(l);
        return this;
    }

    public SimpleAudioPlayerView addOnPauseClickListener(OnClickListener l) {
        mPauseListeners.add(l);
        return this;
    }

    private void initPlayer() {
        // Each call replaces mMediaPlayer and frees the previous player, paused first so the saved
        // volume is given back.
        if (null != mMediaPlayer) {
            pause();
            mMediaPlayer.release();
        }
        // The new player is not usable until its own prepared callback fires.
        mediaIsPrepared = false;
        mMediaPlayer = new MediaPlayer();
        // Uses the same music stream whose volume play() and resetVolume adjust.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(mOnCompletion);
        mMediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mMediaPlayer = mp;
                        mediaIsPrepared = true;

                        // initMediaSeekBar reads mMediaPlayer, so it must run after the assignment
                        // above.
                        initMediaSeekBar();
                        setTotalTime();

                    }
                }
        );
    }

    private void initMediaSeekBar() {
        long duration = mMediaPlayer.getDuration();
        // The bar counts milliseconds, the same unit as getCurrentPosition, so positions map
        // straight onto progress.
        mSeekBar.setMax((int) duration);
        mSeekBar.setProgress(0);

        mSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Seeking happens only when the drag ends; onProgressChanged is empty, so
                        // the text does not follow the thumb while dragging.
                        if (null != mMediaPlayer) {
                            mMediaPlayer.seekTo(seekBar.getProgress());
                            updateRuntime(seekBar.getProgress());
                        }
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                    }

                }
        );
    }

    private void fireCustomCompletionListeners(MediaPlayer mp) {
        for (MediaPlayer.OnCompletionListener onCompletionListener : mCompletionListeners) {
            onCompletionListener.onCompletion(mp);
        }
    }

    public void release() {
        // stop() already releases the player and clears the field, so later calls never reach the
        // released instance.
        stop();
        mMediaPlayer = null;
    }

    /**
     * Pause restores the volume only if audio was playing. Afterwards mediaIsPrepared is false, so
     * play() waits for a new setUri or setUrl.
     */
    public void stop(){
        if (mMediaPlayer != null) {
            // Playing audio is paused first, so the saved volume is given back.
            pause();
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            // After release, the null field also stops the progress runnable at its next run.
            mMediaPlayer.release();
            mMediaPlayer = null;
            mediaIsPrepared = false;
        }
    }

    /**
     * Exceptions from setDataSource are printed and swallowed. prepareAsync is still attempted in
     * its own block, where a failure is likewise printed. Playback never starts by itself; it
     * waits for play() after preparation.
     */
    public void setUri(Uri uri) {
        try {
            initPlayer();
            mMediaPlayer.setDataSource(this.getContext(), uri);

        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Prepare asynchronously so the UI thread is not blocked.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setUri, with a URL string as the source and every exception printed and
     * swallowed.
     */
    public void setUrl(String dataSourceUrl) {
        try {
            initPlayer();
            mMediaPlayer.setDataSource(dataSourceUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Prepare asynchronously so the UI thread is not blocked.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
