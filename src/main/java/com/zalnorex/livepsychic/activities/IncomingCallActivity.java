/*
 * Shows an incoming voice call over the lock screen, lets the user answer or reject the pending
 * call invite, and then controls the live call's speaker, mute and duration display. An invite can
 * arrive in the launching intent, through onNewIntent, or as a local broadcast with
 * ACTION_INCOMING_CALL, and each of these routes goes through handleIncomingCallIntent, which
 * either rings or tears down. Answering hands the invite and the shared Call.Listener to the voice
 * SDK. That listener's onConnected stores activeCall, takes audio focus and starts the
 * chronometer, while its failure and disconnect callbacks restore audio and finish the activity.
 * The click handlers, the listener and the lifecycle methods all share isConnected, activeCall and
 * savedAudioMode.
 */
package com.zalnorex.livepsychic.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.SoundPoolManager;
import com.zalnorex.livepsychic.livestream.broadcaster.BroadcasterConnectionManager;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.util.CallNotificationHelper;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;

public class IncomingCallActivity extends BaseActivity {
    /**
     * A sender must use ACTION_INCOMING_CALL as the intent action. It must put the parcelable
     * invite under INCOMING_CALL_INVITE, the display name under CALLER_NAME and an image location
     * under CALLER_IMAGE, because those are the extras handleIncomingCallIntent reads.
     */
    public static final String INCOMING_CALL_INVITE = "INCOMING_CALL_INVITE";
    public static final String INCOMING_CALL_NOTIFICATION_ID = "INCOMING_CALL_NOTIFICATION_ID";
    public static final String ACTION_INCOMING_CALL = "INCOMING_CALL";
    public static final String CALLER_NAME = "CALLER_NAME";
    public static final String CALLER_IMAGE = "CALLER_IMAGE";
    public static final String CALLER_ID = "CALLER_ID";
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    /**
     * onRequestPermissionsResult matches this code to recognise the microphone request made by
     * requestPermissionForMicrophone.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    @BindView(R.id.callRelativeLayout)
    protected RelativeLayout callRelativeLayout;
    @BindView(R.id.callerNameTextView)
    protected TextView callerNameTextView;
    @BindView(R.id.userPhotoImageView)
    protected ImageView userPhotoImageView;
    @BindView(R.id.callDurationChronometer)
    protected Chronometer callDurationChronometer;
    @BindView(R.id.speakerphone_action_fab)
    protected FloatingActionButton speakerActionFab;
    @BindView(R.id.call_action_fab)
    protected FloatingActionButton callActionFab;
    @BindView(R.id.hangup_action_fab)
    protected FloatingActionButton hangupActionFab;
    @BindView(R.id.mic_action_fab)
    protected FloatingActionButton micActionFab;
    @BindView(R.id.reject_action_fab)
    protected FloatingActionButton rejectActionFab;
    @BindView(R.id.callStatusTextView)
    protected TextView callStatusTextView;

    private AudioManager audioManager;
    /**
     * setAudioFocus(true) captures the audio mode in use before the call, and setAudioFocus(false)
     * writes it back. It holds MODE_INVALID until the first capture.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Set when the user answers and again in onConnected, and cleared on connect failure or
     * disconnect. While it is true, a non-pending invite arriving through an intent does not
     * disconnect or close the screen.
     */
    private boolean isConnected = false;
    /**
     * Built once during field initialisation, so the same listener instance receives every
     * callback of the answered call.
     */
    Call.Listener callListener = callListener();

    /**
     * Replaced by every ACTION_INCOMING_CALL intent, even one without the extra, in which case it
     * becomes null.
     */
    private CallInvite activeCallInvite;
    /**
     * Set only in onConnected and cleared by disconnect(), so it stays null while the call is
     * still connecting.
     */
    private Call activeCall;

    private VoiceBroadcastReceiver voiceBroadcastReceiver;

    /**
     * Returns a bare intent with no action or extras. handleIncomingCallIntent ignores intents
     * without an action, so a ringing screen also needs ACTION_INCOMING_CALL and the invite
     * extras.
     */
    public static Intent getInstance(Context context) {
        return new Intent(context, IncomingCallActivity.class);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The window feature has to be requested before super.onCreate and setContentView, because
        // Android rejects feature requests once content has been added.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        ButterKnife.bind(this);
        transparentActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        setTitle("");

        Window window = getWindow();
        // These flags wake the screen and show the activity over the keyguard when a call arrives
        // on a locked device, then keep the screen on for the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        voiceBroadcastReceiver = new VoiceBroadcastReceiver();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Routes the hardware volume keys to the voice call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Flips any leftover speaker or mute state through the toggles, so each screen starts with
        // the speaker off and the mic live, and the button tints match that state.
        if (audioManager.isSpeakerphoneOn()) {
            toggleSpeakerPhone();
        }

        if (audioManager.isMicrophoneMute()) {
            toggleMicroPhone();
        }

        // Runs after ButterKnife.bind because it writes the caller name and photo into bound
        // views.
        handleIncomingCallIntent(getIntent());

        // The permission is checked here and again when the user answers, since answering cannot
        // proceed without it.
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_INCOMING_CALL);
        // onResume runs this on every resume, so an earlier registration is dropped first and each
        // broadcast is handled once.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(voiceBroadcastReceiver);
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(
                voiceBroadcastReceiver, intentFilter);

        Log.d(TAG, "voiceBroadcastReceiver");
    }

    @OnClick(R.id.call_action_fab)
    protected void callActionFabClick(View view) {
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
        } else {

            // Shuts down any broadcaster connection, including a forced disconnect using the
            // stored user id and access token, before the invite is accepted.
            BroadcasterConnectionManager.getInstance().disconnect();
            BroadcasterConnectionManager.getInstance().forceDisconnect(userPreferences.getInteger("userId"), userPreferences.restoreAccessToken());
            SoundPoolManager.getInstance(this).stopRinging();
            // Set before accept, so that an intent carrying the now non-pending invite does not
            // finish the activity while it is connecting.
            isConnected = true;
            // The outcome arrives later through callListener, as onConnected or onConnectFailure.
            activeCallInvite.accept(this, callListener);
            setCallUI();
            // Replaces the ringing notification with a connecting one; onConnected posts the
            // notification again with different text.
            CallNotificationHelper.createNotification(this,
                    R.drawable.ic_phone_white_24dp,
                    callerNameTextView.getText().toString(),
                    "Tap to return to call - Connecting...",
                    false,
                    IncomingCallActivity.class
            );
        }
    }

    @OnClick(R.id.reject_action_fab)
    protected void rejectActionFabClick(View view) {
        SoundPoolManager.getInstance(this).stopRinging();
        // Declines the pending invite; finishCall then closes the screen after the click handler
        // returns.
        activeCallInvite.reject(this);
        finishCall();
    }

    @OnClick(R.id.hangup_action_fab)
    protected void hangupActionFabClick(View view) {
        // Cancels the notification and disconnects only if onConnected has already stored
        // activeCall.
        disconnect();
        finishCall();
    }


    @OnClick(R.id.speakerphone_action_fab)
    protected void speakerActionFabClick(View view) {
        toggleSpeakerPhone();
    }

    @OnClick(R.id.mic_action_fab)
    protected void micActionFabClick(View view) {
        toggleMicroPhone();
    }

    /**
     * Swaps the answer and reject buttons for the hang-up, mute and speaker controls and their
     * labels.
     */
    private void setCallUI() {
        callActionFab.hide();

        hangupActionFab.show();

        rejectActionFab.hide();
        micActionFab.show();
        speakerActionFab.show();
        findViewById(R.id.micLabelTextView).setVisibility(View.VISIBLE);
        findViewById(R.id.speakerLabelTextView).setVisibility(View.VISIBLE);
    }

    /**
     * Turns the speaker off through the toggle, then sets both buttons' icons back to their
     * defaults and stops the duration timer.
     */
    private void resetUI() {
        if (audioManager.isSpeakerphoneOn()) {
            toggleSpeakerPhone();
        }
        speakerActionFab.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_volume_off_48dp));
        micActionFab.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_microphone_white_48dp));
        callDurationChronometer.stop();
    }

    /**
     * Repeated calls, such as after hang-up and again in onDestroy, disconnect the call only once
     * and simply cancel the notification again.
     */
    private void disconnect() {
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }
        CallNotificationHelper.cancelNotification(this);
    }

    /**
     * new Handler() uses the calling thread's looper, so the notification is cancelled and the
     * activity finished only after the current click handler or callback has returned.
     */
    private void finishCall() {
        new Handler().post(()->{
            CallNotificationHelper.cancelNotification(IncomingCallActivity.this);
            this.finish();
        });
    }

    /**
     * Reads the real speaker state and inverts it. Speaker on shows the primary tint with the
     * volume-high icon; speaker off shows gray with the volume-off icon.
     */
    private void toggleSpeakerPhone() {
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);

            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.colorGray)));
            speakerActionFab.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_volume_off_48dp));

        } else {
            audioManager.setSpeakerphoneOn(true);

            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.colorPrimary)));
            speakerActionFab.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_volume_high_white_48dp));
        }
    }

    /**
     * Reads the real mute state and inverts it. Muted shows the primary tint with the mic-off
     * icon; unmuted shows gray with the mic icon.
     */
    private void toggleMicroPhone() {
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);

            micActionFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.colorGray)));
            micActionFab.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_microphone_white_48dp));

        } else {
            audioManager.setMicrophoneMute(true);

            micActionFab.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, R.color.colorPrimary)));
            micActionFab.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_microphone_off_white_48dp));
        }
    }

    /**
     * Passing true saves the current mode before switching to communication mode, so that passing
     * false can restore it and release focus.
     */
    private void setAudioFocus(boolean setFocus) {
        if (audioManager != null) {
            if (setFocus) {
                savedAudioMode = audioManager.getMode();
                // Request transient audio focus for the voice call stream.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Switch to communication mode for the duration of the call.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Both end callbacks share the same teardown: release audio, reset controls, post the finish,
     * then clear isConnected.
     */
    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onConnectFailure( Call call, CallException error) {
                setAudioFocus(false);
                resetUI();
                finishCall();
                isConnected = false;
                Log.d(TAG, "Connect failure");
                String message = String.format(
                        "Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e(TAG, message);
            }

            @Override
            public void onConnected(Call call) {
                setAudioFocus(true);
                // The only place activeCall is assigned, so hanging up before this point leaves
                // nothing to disconnect.
                activeCall = call;
                isConnected = true;
                callStatusTextView.setVisibility(View.GONE);
                callDurationChronometer.setVisibility(View.VISIBLE);
                // Setting the base to the current elapsed time makes the timer count from zero at
                // connection rather than at the answer tap.
                callDurationChronometer.setBase(SystemClock.elapsedRealtime());
                callDurationChronometer.start();
                Log.d(TAG, "Connected");
                CallNotificationHelper.createNotification(IncomingCallActivity.this,
                        R.drawable.ic_phone_white_24dp,
                        callerNameTextView.getText().toString(),
                        "Tap to return to call",
                        true,
                        IncomingCallActivity.class
                );

            }

            /*
             * This callback is emitted when the call ends.
             */
            @Override
            public void onDisconnected(Call call,  CallException error) {
                setAudioFocus(false);
                resetUI();
                finishCall();
                isConnected = false;
                Log.d(TAG, "Disconnected");
                if (error != null) {
                    String message = String.format(
                            "Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                    Log.e(TAG, message);
                }

            }
        };
    }

    private void handleIncomingCallIntent(Intent intent) {

        // Intents with no action are ignored and leave the current screen unchanged.
        if (intent != null && intent.getAction() != null) {
            if (ACTION_INCOMING_CALL.equals(intent.getAction())) {
                activeCallInvite = intent.getParcelableExtra(INCOMING_CALL_INVITE);
                // A pending invite shows the caller, starts ringing and posts a notification. A
                // missing invite, or one in any other state, stops the ringing and, unless the
                // user has answered, disconnects, restores audio and closes the screen.
                if (activeCallInvite != null && (activeCallInvite.getState() == CallInvite.State.PENDING)) {
                    callerNameTextView.setText(intent.getStringExtra(CALLER_NAME));
                    Glide.with(this).load(intent.getStringExtra(CALLER_IMAGE)).into(userPhotoImageView);
                    SoundPoolManager.getInstance(this).playRinging();
                    CallNotificationHelper.createNotification(this,
                            R.drawable.ic_phone_white_24dp,
                            callerNameTextView.getText().toString(),
                            "Tap to return to call - Ringing...",
                            false,
                            IncomingCallActivity.class
                    );
                } else {
                    SoundPoolManager.getInstance(this).stopRinging();
                    if (!isConnected) {
                        disconnect();
                        setAudioFocus(false);
                        finishCall();
                    }
                }

            }
        }
    }

    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        // Once the user has declined before, only a snackbar is shown and no system dialog is
        // opened. Otherwise the system permission dialog is requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            Snackbar.make(callRelativeLayout,
                    "Microphone permissions needed. Please allow in your application updateSettings.",
                    Snackbar.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            // The result is not acted upon.
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing to avoid going back from here
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to an already running instance takes the same path as the launching
        // intent. getIntent() still returns the original intent.
        handleIncomingCallIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume but removal only in onDestroy, so broadcasts also
        // reach a paused or stopped instance.
        registerReceiver();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        // Releases the ringing sounds and ends any active call before the receiver is dropped and
        // the activity is destroyed.
        SoundPoolManager.getInstance(this).release();
        disconnect();
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(voiceBroadcastReceiver);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * An inner, non-static class, so it can call the activity's handleIncomingCallIntent directly.
     */
    private class VoiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only ACTION_INCOMING_CALL, so a delivered intent always carries
            // an action for this comparison.
            if (intent.getAction().equals(ACTION_INCOMING_CALL)) {
                handleIncomingCallIntent(intent);
            }
        }
    }
}
