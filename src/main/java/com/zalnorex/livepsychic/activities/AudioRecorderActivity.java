/*
 * Records one voice clip at a time and returns its file to the caller. Recording starts once the
 * microphone permission is granted. It stops on a second tap, when the tick reaches maxDuration,
 * on the recorder's own max-duration event, or in onPause. Every path goes through stopRecording,
 * which ignores calls made while nothing is recording. A finished clip is loaded into the player
 * and enables send, and recording again deletes the previous file.
 */
package com.zalnorex.livepsychic.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.view.SimpleAudioPlayerView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Records a voice message from the microphone, at most the given number of seconds, lets the user
 * listen to it, and returns it: extra "recordUri" is the recording's file path.
 */
public class AudioRecorderActivity extends AppCompatActivity {

    public static final String EXTRA_MAX_DURATION = "maxDuration";
    public static final String EXTRA_RECORD_URI = "recordUri";
    /** The limit when the advisor has none. */
    public static final int DEFAULT_MAX_DURATION = 60;
    /**
     * The request code that onRequestPermissionsResult matches to know the answer is for the
     * microphone.
     */
    private static final int REQUEST_RECORD_AUDIO = 23;

    @BindView(R.id.timerTextView)
    protected TextView timerTextView;
    @BindView(R.id.recordButton)
    protected Button recordButton;
    @BindView(R.id.sendButton)
    protected Button sendButton;
    @BindView(R.id.audioPlayerView)
    protected SimpleAudioPlayerView audioPlayerView;

    /**
     * The limit in seconds; it is always positive after onCreate.
     */
    private int maxDuration;
    /**
     * Non-null exactly while recording. The tick, the record button, send and stopRecording all
     * use it as the "recording now" flag.
     */
    private MediaRecorder recorder;
    /**
     * The latest clip's file; null when there is none or the last attempt failed or captured
     * nothing.
     */
    private File recording;
    private long startedAt;
    private int recordedSeconds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 250 ms while recording and redraws the timer. With a 60-second
     * limit it stops the recording once 60 000 ms have passed. It stops rescheduling itself once
     * recorder is null.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                int elapsed = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
                showTime(elapsed);
                if (elapsed >= maxDuration) {
                    stopRecording();
                } else {
                    handler.postDelayed(this, 250);
                }
            }
        }
    };

    public static Intent getInstance(Context context, int maxRecordingDuration) {
        Intent intent = new Intent(context, AudioRecorderActivity.class);
        intent.putExtra(EXTRA_MAX_DURATION, maxRecordingDuration);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);
        ButterKnife.bind(this);
        setTitle(R.string.voice_message);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing, zero or negative extra falls back to DEFAULT_MAX_DURATION.
        int requested = getIntent().getIntExtra(EXTRA_MAX_DURATION, 0);
        maxDuration = requested > 0 ? requested : DEFAULT_MAX_DURATION;
        // Send and the player stay off until a clip has been recorded.
        sendButton.setEnabled(false);
        audioPlayerView.setVisibility(View.GONE);
        showTime(0);
    }

    @OnClick(R.id.recordButton)
    protected void recordButtonClick() {
        if (recorder != null) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // On a denial nothing starts; the result callback starts recording only on a grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            startRecording();
        }
    }

    @OnClick(R.id.sendButton)
    protected void sendButtonClick() {
        // Does nothing while recording or before any clip exists.
        if (recording != null && recorder == null) {
            releasePlayer();
            Intent result = new Intent();
            result.putExtra(EXTRA_RECORD_URI, recording.getAbsolutePath());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @OnClick(R.id.cancelButton)
    protected void cancelButtonClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        // The player may still hold the previous file, which is deleted just below.
        releasePlayer();
        audioPlayerView.setVisibility(View.GONE);
        sendButton.setEnabled(false);
        if (recording != null) {
            recording.delete();
        }
        try {
            // The app's external music folder can be null when that storage isn't available; the
            // cache folder is used instead.
            File directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            recording = File.createTempFile("AUDIO_", ".m4a", directory != null ? directory : getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The limit in milliseconds (60 becomes 60000). The recorder then raises the
            // max-duration event, which the listener turns into stopRecording as a second stop
            // besides the tick.
            recorder.setMaxDuration(maxDuration * 1000);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            });
            // prepare must follow every setter and precede start. Any IOException or
            // RuntimeException from this block lands in the catch below.
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // A failure leaves the screen idle, with no recorder and no clip, and shows a message
            // where the timer was.
            releaseRecorder();
            recording = null;
            timerTextView.setText(R.string.recording_failed);
            return;
        }
        // The clock starts only after start returned, so the timer counts real recording time.
        startedAt = SystemClock.elapsedRealtime();
        recordButton.setText(R.string.stop);
        showTime(0);
        handler.post(tick);
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        // Whole seconds, capped at the limit: stopping at 61.4 s with a 60-second limit records
        // 60.
        recordedSeconds = Math.min(maxDuration, (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000));
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped right after starting: nothing was recorded.
            recorded = false;
        }
        // The recorder is released whether or not stop succeeded, and the tick is cancelled.
        releaseRecorder();
        handler.removeCallbacks(tick);
        recordButton.setText(R.string.record_again);
        showTime(recordedSeconds);
        if (recorded) {
            sendButton.setEnabled(true);
            audioPlayerView.setVisibility(View.VISIBLE);
            audioPlayerView.setUri(Uri.fromFile(recording));
        } else {
            // With nothing captured the empty file is removed, and send stays disabled.
            recording.delete();
            recording = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /** Frees the listening player; one still preparing can't be stopped cleanly, which is harmless. */
    private void releasePlayer() {
        try {
            audioPlayerView.release();
        } catch (RuntimeException e) {
            // Nothing to free.
        }
    }

    private void showTime(int seconds) {
        // Minutes and seconds of both values: 75 seconds with a 120-second limit reads "01:15 /
        // 02:00". Locale.US keeps the digits ASCII.
        timerTextView.setText(String.format(Locale.US, "%02d:%02d / %02d:%02d",
                seconds / 60, seconds % 60, maxDuration / 60, maxDuration % 60));
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the recording; what was recorded can still be sent.
        stopRecording();
        try {
            audioPlayerView.pause();
        } catch (RuntimeException e) {
            // A player that failed to load is not playing.
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending tick and frees recorder and player even if onPause didn't get to them.
        handler.removeCallbacks(tick);
        releaseRecorder();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as Cancel and returns RESULT_CANCELED.
            cancelButtonClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
