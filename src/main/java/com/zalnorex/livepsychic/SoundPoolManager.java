/*
 * Keeps one SoundPool holding a single looping ringing sample, shared through getInstance.
 * playRinging and stopRinging flip the ringing flag. The stream starts at once, or from the load
 * listener if the sample is still loading, and ringingStreamId records it so stopRinging can stop
 * it. release ends any ring, frees the pool and clears the shared instance so the next getInstance
 * builds a new one.
 */
package com.zalnorex.livepsychic;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Rings for an incoming call: plays the ringing sound in a loop at the ringer's volume until
 * stopped. One instance at a time; after {@link #release()} the next {@link #getInstance} makes a
 * new one.
 */
public class SoundPoolManager {

    /**
     * Guarded by the class lock, which both the static synchronized getInstance and the block in
     * release take.
     */
    private static SoundPoolManager instance;

    private final AudioManager audioManager;
    private final SoundPool soundPool;
    private final int ringingSoundId;
    private boolean ringing = false;
    /**
     * 0 means no stream is playing, because SoundPool.play returns 0 when it could not start one.
     */
    private int ringingStreamId = 0;

    private SoundPoolManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // A ring asked for while the sound still loads starts once it has loaded.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            // Status 0 is a successful load. Ringing with no stream means playRinging ran before
            // the sample was ready. If stopRinging came in between, ringing is false and nothing
            // starts.
            if (status == 0 && ringing && ringingStreamId == 0) {
                startRinging();
            }
        });
        ringingSoundId = soundPool.load(context, R.raw.ringing, 1);
    }

    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the long-lived instance keeps no activity alive.
            instance = new SoundPoolManager(context.getApplicationContext());
        }
        return instance;
    }

    public void playRinging() {
        if (!ringing) {
            ringing = true;
            startRinging();
        }
    }

    public void stopRinging() {
        if (ringing) {
            ringing = false;
            if (ringingStreamId != 0) {
                soundPool.stop(ringingStreamId);
                ringingStreamId = 0;
            }
        }
    }

    public void release() {
        stopRinging();
        soundPool.release();
        synchronized (SoundPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Plays in a loop; before the sound has loaded play gives 0 and the load listener starts it. */
    private void startRinging() {
        // The ring volume scaled to 0..1: at ring volume 5 of a maximum of 7 it plays at about
        // 0.71. Math.max(1, …) keeps a reported maximum of 0 from dividing by zero.
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
                / (float) Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        // Loop -1 repeats until stop; priority 1 and rate 1f give normal playback.
        ringingStreamId = soundPool.play(ringingSoundId, volume, volume, 1, -1, 1f);
    }
}
