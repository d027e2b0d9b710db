/*
 * Places a Twilio Voice call from the user to one psychic and shows its progress, cost and result.
 * Once the microphone permission is granted, a chain of requests runs: Twilio access token, then
 * psychic profile, then user balance. Only then can the call button dial. A tap on the button
 * checks the balance, fetches the profile again and dials with twiMLParams. Call.Listener
 * callbacks then switch audio mode, timer, notification and buttons, and a server dial-status
 * query picks the final screen. The isCalling flag, set when dialing and cleared on reset, gates
 * back navigation and every call control.
 */
package com.zalnorex.livepsychic.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fivehundredpx.android.blur.BlurringView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.Balance;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.api.response.PsychicResponse;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.util.CallNotificationHelper;
import com.zalnorex.livepsychic.util.Utils;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OutgoingCallActivity extends BaseActivity {

    /**
     * Intent extra key written by getInstance and read by getPsychicId.
     */
    private static final String PSYCHIC_ID = "PSYCHIC_ID";
    private static final String TAG = "OutgoingCallActivity";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the RECORD_AUDIO request.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;
    /**
     * Sent as the first argument of every apiClient request made here.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    private TextView titleTextView;

    /**
     * Builds the launch intent; a missing extra later reads back as psychic id 0.
     */
    public static Intent getInstance(Context context, int psychicId) {
        Intent intent = new Intent(context, OutgoingCallActivity.class);
        intent.putExtra(PSYCHIC_ID, psychicId);
        return intent;
    }

    @BindView(R.id.backgroundImageView)
    protected ImageView backgroundImageView;
    @BindView(R.id.userPhotoImageView)
    protected CircleImageView userPhotoImageView;
    @BindView(R.id.call_action_fab)
    protected FloatingActionButton callActionFab;
    @BindView(R.id.mic_action_fab)
    protected FloatingActionButton micActionFab;
    @BindView(R.id.speakerphone_action_fab)
    protected FloatingActionButton speakerActionFab;
    @BindView(R.id.blurring_view)
    protected BlurringView blurringView;
    @BindView(R.id.callRelativeLayout)
    protected ViewGroup callRelativeLayout;
    @BindView(R.id.callCostTextView)
    protected TextView callCostTextView;
    @BindView(R.id.buyCreditButton)
    protected Button buyCreditButton;
    @BindView(R.id.callStatusTextView)
    protected TextView callStatusTextView;
    @BindView(R.id.chronometer)
    protected Chronometer chronometer;
    @BindView(R.id.balanceTextView)
    protected TextView balanceTextView;
    @BindView(R.id.callStatCardView)
    protected CardView callStatCardView;
    @BindView(R.id.maxTalkTimeTextView)
    protected TextView maxTalkTimeTextView;
    @BindView(R.id.callActionTextView)
    protected TextView callActionTextView;
    @BindView(R.id.callDurationCardView)
    protected CardView callDurationCardView;
    @BindView(R.id.userCallDurationTextView)
    protected TextView userCallDurationTextView;
    @BindView(R.id.userCallCostTextView)
    protected TextView userCallCostTextView;

    /**
     * Parameters sent with Voice.call: onCreate sets "To", and isVideoCall reads "type".
     */
    HashMap<String, String> twiMLParams = new HashMap<>();
    /**
     * Built at construction, so register can hand Twilio the same listener instance; it only logs
     * the outcome.
     */
    RegistrationListener registrationListener = registrationListener();
    /**
     * Holds the audio mode in effect before the call; MODE_INVALID until setAudioFocus(true)
     * records it.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private AudioManager audioManager;
    private Balance userBalance;
    private PsychicProfile psychicProfile;
    /**
     * Set only by a successful token response; register and Voice.call both need it.
     */
    private String twilioAccessToken;
    /**
     * Read from preferences after the token arrives; when null, Twilio registration is skipped.
     */
    private String gcmToken;
    private Call activeCall;
    /**
     * Call SID from onConnected; both status queries pass it so the server can find the call.
     */
    private String callId;
    /**
     * True from dialing until resetCallUI or a call end; blocks back and home, and switches the
     * call button between hang up and dial.
     */
    private boolean isCalling = false;
    /**
     * Set just before finishing for a credit purchase; onDestroy turns it into a broadcast.
     */
    private boolean buyCredit = false;
    /**
     * Marks that the user hung up; resetUI uses it to show a "no-answer" result as an ended call,
     * and onResume clears it.
     */
    private boolean isCancelled = false;
    /**
     * Created once per activity and passed to every Voice.call, so each callback acts on this
     * activity's views and fields.
     */
    Call.Listener callListener = callListener();

    /**
     * Without a super call, back is swallowed during a call instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (!isCalling)
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // While calling, returning false leaves the up button unhandled, so the screen stays
            // open.
            if (!isCalling)
                finish();
            else
                return false;

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate and setContentView, or the overlay feature cannot be
        // requested.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);
        // Views are bound here; every later reference to an @BindView field depends on this call
        // having run.
        ButterKnife.bind(this);
        transparentActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(R.layout.toolbar_custom);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
            actionBar.getCustomView().setLayoutParams(layoutParams);
            View customToolbarView = actionBar.getCustomView();
            if (customToolbarView != null) {
                titleTextView = customToolbarView.findViewById(R.id.titleTextView);
            }

        }

        // Clears the default title; the psychic's name goes into the custom toolbar's
        // titleTextView once the profile loads.
        setTitle("");

        callActionFab.setOnClickListener(callActionFabClickListener());
        speakerActionFab.setOnClickListener(speakerphoneActionFabClickListener());

        /*
         * Get audio manager
         */
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys then adjust the call stream instead of media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


        // Starts in a known audio state (speaker off, mic unmuted) by toggling, which also updates
        // the fab icons to match.
        if (audioManager.isSpeakerphoneOn()) {
            toggleSpeakerPhone();
        }

        if(audioManager.isMicrophoneMute()){
            toggleMicroPhone();
        }

        // Without RECORD_AUDIO the token fetch is deferred to onRequestPermissionsResult; with it,
        // the fetch is posted so it runs after onCreate returns.
        if (!checkPermissionForMicrophone()) {
            requestPermissionForMicrophone();
        } else {
            /*
             * Fetch the Twilio access token
             */
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startGCMRegistration();
                }
            });
        }


        // Addresses the psychic as a Twilio client; id 42 gives "client:client42", and a missing
        // extra gives "client:client0".
        twiMLParams.put("To", "client:client" + String.valueOf(getPsychicId()));


        blurringView.setBlurredView(backgroundImageView);


        // Hidden until handlePsychicProfileResponse has a profile to show.
        callRelativeLayout.setVisibility(View.GONE);


        resetCallUI();


    }

    /**
     * Returns 0 when the activity was started without the extra.
     */
    public int getPsychicId() {
        return getIntent().getIntExtra(PSYCHIC_ID, 0);
    }

    /**
     * Fetches the Twilio access token, then the psychic profile (startCall false), which in turn
     * fetches the balance. doOnCompleted runs even when the response reports failure, but not on
     * error, so an error stops the chain and is shown. The call button appears only after a
     * successful token response.
     */
    private void startGCMRegistration() {
        apiClient.getTwilioAccessToken(API_KEY, apiClient.version, userPreferences.restoreAccessToken(), "FCM")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> getPsychicProfile(false)).subscribe(response -> {
            if (response.isSuccess()) {
                callActionFab.show();
                twilioAccessToken = response.getData();
                gcmToken = userPreferences.restoreGCMToken();
                if (gcmToken != null) {
                    register();
                }
            }

        }, e -> handleErrorResponse(callRelativeLayout, e));
    }

    /**
     * Logs the registration outcome only; no state or UI changes on success or error.
     */
    private RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.d(TAG, "Successfully registered");
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                String message = String.format("Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e(TAG, message);

            }
        };
    }

    /**
     * Drives both audio focus and UI from Twilio's call events.
     */
    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onConnected(Call call) {
                // Records the current audio mode before switching to communication mode, so
                // onDisconnected can restore it.
                setAudioFocus(true);
                Log.d(TAG, "Connected");
                activeCall = call;
                callId = activeCall.getSid();
                Log.d(TAG, callId);
                isCalling = true;
                // Only a server status of "in-progress" starts the timer; before that the screen
                // still reads "Connecting...".
                getCallStatus();
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                setAudioFocus(false);
                // An error skips the dial-status query, leaving the idle screen; an error-free end
                // asks the server how the call finished.
                resetUI((error != null));
                isCalling = false;
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                setAudioFocus(false);
                resetUI((error != null));
                isCalling = false;
            }


        };

    }



    /**
     * Relies on psychicProfile being loaded for the notification title; the only caller dials
     * after the profile response succeeded.
     */
    private void setCallUI() {

        callStatusTextView.setText("Connecting...");
        callStatusTextView.setVisibility(View.VISIBLE);

        speakerActionFab.show();
        micActionFab.show();
        findViewById(R.id.micLabelTextView).setVisibility(View.VISIBLE);
        findViewById(R.id.speakerLabelTextView).setVisibility(View.VISIBLE);
        callStatCardView.setVisibility(View.VISIBLE);
        callDurationCardView.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
        // The chronometer is reset but not started here; setCallConnected restarts it from zero,
        // so the timer counts only connected time.
        chronometer.setBase(SystemClock.elapsedRealtime());

        callActionTextView.setText("End Call");
        callActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRed)));
        callActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_phone_hangup_white_48dp));
        buyCreditButton.setVisibility(View.GONE);
        callStatCardView.setVisibility(View.GONE);


        // Create notification
        CallNotificationHelper.createNotification(OutgoingCallActivity.this,R.drawable.ic_phone_white_24dp, psychicProfile.getName(),"Tap to return to call - Calling...",false,OutgoingCallActivity.class);
    }

    /**
     * Runs after the server reports "in-progress"; the base is reset again so dialing time is not
     * counted.
     */
    private void setCallConnected() {

        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();

        callStatCardView.setVisibility(View.GONE);
        callStatusTextView.setText("Connected");
        // Replaces the "Calling..." notification with a connected one, passing true where
        // setCallUI passes false.
        CallNotificationHelper.createNotification(OutgoingCallActivity.this, R.drawable.ic_phone_white_24dp, psychicProfile.getName(), "Tap to return to call", true, OutgoingCallActivity.class);
    }

    /**
     * Always returns the controls to idle first; unless isError, it then asks the server for the
     * dial status to choose the result screen.
     */
    private void resetUI(boolean isError) {

        resetCallUI();

        if (!isError) {
            try {
                // Showing a dialog on a finishing activity would fail, so the spinner is skipped
                // then.
                if (!OutgoingCallActivity.this.isFinishing())
                    progressDialog.show();
                // The subscription is kept in mSubscriptionList alongside the others;
                // doOnCompleted hides the spinner only on completion, so the error branch hides it
                // itself.
                mSubscriptionList.add(apiClient.callStatus(API_KEY, apiClient.version, userPreferences.restoreAccessToken(), callId, "dial_call_status")
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
                    hideProgressDialog();
                }).subscribe(response -> {
                    if (response.isSuccess()) {
                        callStatusTextView.setVisibility(View.VISIBLE);
                        String status = response.getData().getDialCallStatus();
                        // Any status not listed gets the failed UI.
                        switch (status) {
                            // When the user ended the call (isCancelled), "no-answer" still shows
                            // the duration and cost; otherwise it reads "No answer".
                            case "no-answer":
                                if (isCancelled) {
                                    setCallEndedUI(response.getData().getCallDuration(), response.getData().getDialCallCost());
                                } else {
                                    callStatCardView.setVisibility(View.VISIBLE);
                                    callStatusTextView.setText("No answer");
                                }
                                break;
                            case "busy":
                                setNotAvailableUI("busy");
                                break;
                            case "completed":
                                setCallEndedUI(response.getData().getCallDuration(), response.getData().getDialCallCost());
                                // A completed call charged the user, so the balance and max talk
                                // time are fetched again.
                                getUserProfile();
                                break;
                            case "cancelled":
                                callStatCardView.setVisibility(View.VISIBLE);
                                callStatusTextView.setText("Disconnected");
                                break;
                            default:
                                setCallFailedUI();
                                break;

                        }

                    } else {
                        setCallFailedUI();
                    }
                }, e -> {
                    hideProgressDialog();
                    setCallFailedUI();
                }));
            } catch (Exception ex) {
                ex.printStackTrace();
                hideProgressDialog();
            }
        }
    }

    /**
     * Asked once per connection; any status other than "in-progress" leaves the UI unchanged.
     */
    private void getCallStatus() {
        mSubscriptionList.add(apiClient.callStatus(API_KEY, apiClient.version, userPreferences.restoreAccessToken(), callId, "call_status")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                    if (response.isSuccess()) {
                        String status = response.getData().getCallStatus();
                        if (status.equals("in-progress")) {
                            setCallConnected();
                        }
                    }
                }, e -> handleErrorResponse(callRelativeLayout, e)));
    }

    /**
     * Shared idle state for startup, call end and the not-available screens; it also clears
     * isCalling.
     */
    private void resetCallUI() {
        isCalling = false;


        // Toggling rather than setting directly keeps the speaker and mic fab icons in step with
        // the audio state.
        if (audioManager.isSpeakerphoneOn()) {
            toggleSpeakerPhone();
        }

        if(audioManager.isMicrophoneMute()){
            toggleMicroPhone();
        }

        // Unmutes unconditionally, even though the toggle above already unmuted a muted mic.
        audioManager.setMicrophoneMute(false);

        chronometer.setVisibility(View.GONE);
        chronometer.stop();

        buyCreditButton.setVisibility(View.VISIBLE);
        callActionTextView.setText("Call");
        callStatusTextView.setText("Call");
        callActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorTeal)));
        callActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_phone_white_48dp));
        callStatCardView.setVisibility(View.VISIBLE);
        callDurationCardView.setVisibility(View.GONE);

        // Removes the ongoing-call notification so it cannot lead back to a call that has ended.
        CallNotificationHelper.cancelNotification(OutgoingCallActivity.this);
    }

    /**
     * Shows the duration and cost strings exactly as the server returned them, without formatting.
     */
    private void setCallEndedUI(String callDuration, String dialCallCost) {
        callStatusTextView.setText("Call ended");
        callActionTextView.setText("Call");

        callDurationCardView.setVisibility(View.VISIBLE);
        userCallDurationTextView.setText(callDuration);
        userCallCostTextView.setText(dialCallCost);
        callStatCardView.setVisibility(View.GONE);


        CallNotificationHelper.cancelNotification(OutgoingCallActivity.this);
    }

    private void setCallFailedUI() {
        callStatusTextView.setText("Call failed");
        callActionTextView.setText("Call");

        callStatCardView.setVisibility(View.GONE);
        callDurationCardView.setVisibility(View.VISIBLE);
    }

    /**
     * "busy" reads "In Call" and "away" reads "Away"; any other value, such as "offline", falls to
     * "Offline". The red tint overrides the teal set by resetCallUI.
     */
    private void setNotAvailableUI(String phoneStatus) {
        resetCallUI();


        if (phoneStatus.equals("busy")) {
            callStatusTextView.setText("In Call");
            callActionTextView.setText("In Call");
        } else if (phoneStatus.equals("away")) {
            callStatusTextView.setText("Away");
            callActionTextView.setText("Away");
        } else {
            callStatusTextView.setText("Offline");
            callActionTextView.setText("Offline");
        }

        callStatCardView.setVisibility(View.VISIBLE);
        callActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRed)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen clears a previous hang-up mark, so a later "no-answer" reads as
        // unanswered.
        isCancelled = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Hangs up any live call so it does not outlive the screen, then clears its notification.
        disconnect();
        CallNotificationHelper.cancelNotification(OutgoingCallActivity.this);
        if (buyCredit) {
            Intent buyCreditIntent = new Intent(BROADCAST_BUY_CREDIT_ACTION);
            // setPackage limits delivery of the buy-credit broadcast to receivers in that package.
            buyCreditIntent.setPackage("com.zalnorex.livepsychic");
            App.getContext().sendBroadcast(buyCreditIntent);
        }
        super.onDestroy();
    }

    private void register() {
        // Registers the stored FCM token with Twilio Voice using the fetched access token; the
        // listener only logs the result.
        Voice.register(this, twilioAccessToken, Voice.RegistrationChannel.FCM, gcmToken, registrationListener);
    }

    private View.OnClickListener callActionFabClickListener() {
        // While calling, the user's hang-up is recorded, the UI is reset and the result queried,
        // and only then is the call dropped; callId survives disconnect for that query.
        return v -> {
            if (isCalling) {
                isCancelled = true;
                resetUI(false);
                disconnect();
            } else {
                startOutgoingCall();
            }

        };
    }





    /**
     * Nothing happens until both the profile and the balance have loaded, for user accounts only,
     * and with a phone status of exactly "Online", case-sensitive.
     */
    private void startOutgoingCall() {
        if (psychicProfile != null && userBalance != null) {
            if (userPreferences.isUser()) {
                if (psychicProfile.getPhoneStatus().equals("Online")) {
                    if (!psychicProfile.getPhoneStatus().equals("Online")) {
                        return;
                    }

                    if (!checkPermissionForMicrophone()) {
                        requestPermissionForMicrophone();
                    } else {
                        // Gives seconds of talk time. With a balance of 10.0 at 2.0 per minute: 10
                        // / (2.0/60) = 300. A balance of 1.5 gives 45 > 0, but 1.5 < 2.0, so the
                        // credit alert shows. A zero balance gives 0 and shows it too.
                        int minutes = (int) (userBalance.getBalance() / (callCost() / 60.0));
                        if (minutes > 0) {
                            if (userBalance.getBalance() >= callCost())
                                getPsychicProfile(true);
                            else
                                showBuyCreditAlert(getString(R.string.do_not_allow_call_message));
                        } else {
                            showBuyCreditAlert(getString(R.string.do_not_allow_call_message));
                        }
                    }
                }
            }
        }

    }

    private void performOutgoingCall() {
        // Set before Twilio answers, so back and home are blocked during dialing too.
        isCalling = true;
        activeCall = Voice.call(getApplicationContext(), twilioAccessToken, twiMLParams, callListener);
        setCallUI();
    }

    /**
     * The positive button finishes the screen with buyCredit set, so onDestroy sends the
     * buy-credit broadcast; the negative button only closes the dialog.
     */
    private void showBuyCreditAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.low_balance));
        builder.setMessage(message)
                .setPositiveButton(R.string.buy_credit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buyCredit = true;
                        dialog.dismiss();
                        OutgoingCallActivity.this.finish();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .create();

        AlertDialog alert = builder.show();
        // After this, back and outside taps no longer dismiss the alert; only its buttons do.
        alert.setCancelable(false);
    }


    /**
     * Ignored outside a call, so the idle screen cannot switch the speaker.
     */
    private View.OnClickListener speakerphoneActionFabClickListener() {
        return v -> {
            if (isCalling) {
                toggleSpeakerPhone();
            }
        };
    }

    @OnClick(R.id.mic_action_fab)
    protected void micActionFabClick(View view) {
        if (isCalling) {
            toggleMicroPhone();
        }
    }

    @OnClick(R.id.buyCreditButton)
    protected void buyCreditButtonClick(View view) {
        // During a call the button does nothing; outside one it leaves for the purchase flow via
        // onDestroy's broadcast.
        if (!isCalling) {
            buyCredit = true;
            finish();
        }
    }

    /**
     * Gray with a mic icon means unmuted; the primary color with a mic-off icon means muted.
     */
    private void toggleMicroPhone() {
        if(audioManager.isMicrophoneMute()){
            audioManager.setMicrophoneMute(false);
            micActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGray)));
            micActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_microphone_white_48dp));

        }else{
            audioManager.setMicrophoneMute(true);
            micActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            micActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_microphone_off_white_48dp));

        }
    }

    /*
     * Disconnect from Call
     */
    private void disconnect() {
        // Nulling the reference makes a repeat call, such as from onDestroy after a hang-up, do
        // nothing.
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }
    }

    /*
     * Change the state of speaker phone
     */
    private void toggleSpeakerPhone() {
        // Gray means earpiece; the primary color with a volume-high icon means speaker on.
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGray)));
            speakerActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off_48dp));
        } else {
            audioManager.setSpeakerphoneOn(true);
            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
            speakerActionFab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_high_white_48dp));

        }
    }



    /**
     * Gaining focus saves the current mode and switches to communication mode; releasing restores
     * the saved mode and gives up focus. With a null listener, focus changes by other apps are not
     * observed.
     */
    private void setAudioFocus(boolean setFocus) {
        if(audioManager!= null) {
            if (setFocus) {
                // Must be read before setMode changes it, or the restore would put back
                // communication mode.
                savedAudioMode = audioManager.getMode();
                // Request audio focus for the call.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                /*
                 * Switch to MODE_IN_COMMUNICATION while the call is active.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }


    /**
     * With startCall false, the balance is fetched afterwards, once a profile is loaded, and its
     * completion dismisses the dialog. With startCall true, handlePsychicProfileResponse dismisses
     * it and decides whether to dial. A response that reports failure dismisses it in either case.
     */
    private void getPsychicProfile(boolean startCall) {
        // The same dialog instance is dismissed by handlePsychicProfileResponse or by
        // getUserProfile, depending on startCall.
        progressDialog.show();
        mSubscriptionList.add(apiClient.getPsychicProfile(API_KEY, apiClient.version,
                getPsychicId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
                    // When the first load failed, psychicProfile stays null and no balance is
                    // fetched, so startOutgoingCall returns without doing anything.
                    if (!startCall && psychicProfile != null)
                        getUserProfile();
                }).subscribe(response ->
                        handlePsychicProfileResponse(response, startCall), e -> {
                    // Errors only close the spinner; no message is shown here.
                    progressDialog.dismiss();
                }));
    }

    private void handlePsychicProfileResponse(PsychicResponse response, boolean startCall) {
        if (response.isSuccess()) {
            psychicProfile = response.getData();
            if (titleTextView != null)
                titleTextView.setText(psychicProfile.getName());
            // Passes the current rate and the last recorded rate to the formatter, using video
            // rates when isVideoCall holds.
            callCostTextView.setText(Utils.formatCallCost(this, callCost(), isVideoCall() ? psychicProfile.getLastVideoCallCost() : psychicProfile.getLastCallCost()));

            Glide.with(this).
                    load(psychicProfile.getAvatarImage()).
                    into(userPhotoImageView);

            // Loads the avatar a second time as the blurred backdrop; the listener redraws
            // blurringView once the image arrives, and returning false lets Glide still set the
            // image on the view.
            Glide.with(this)
                    .load(psychicProfile.getAvatarImage()).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            blurringView.invalidate();
                            return false;
                        }
                    })
                    .into(backgroundImageView);

            // Only "Offline" and "InCall" change the screen here; other statuses keep the idle UI.
            if (psychicProfile.getPhoneStatus().equals("Offline"))
                setNotAvailableUI("offline");
            else if (psychicProfile.getPhoneStatus().equals("InCall"))
                setNotAvailableUI("busy");


            callRelativeLayout.setVisibility(View.VISIBLE);


            if (startCall) {
                progressDialog.dismiss();

                // Unlike startOutgoingCall, this check ignores case. A status of "Away" produces
                // "Advisor is away. Please try later or try other advisor."
                if (psychicProfile.getPhoneStatus().equalsIgnoreCase("Online"))
                    performOutgoingCall();
                else
                    showMessageOK("Advisor " + psychicProfile.getPhoneStatus(), "Advisor is " + psychicProfile.getPhoneStatus().toLowerCase() + ". Please try later or try other advisor.");

            }
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the balance; doOnCompleted closes the spinner on success, and the error branch shows
     * the error and closes it.
     */
    private void getUserProfile() {
        String accessToken = userPreferences.restoreAccessToken();
        apiClient.getBalance(API_KEY, apiClient.version, accessToken)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
            progressDialog.dismiss();
        }).subscribe(response ->
                        handleUserProfileResponse(response.getData()), e -> {
                    handleErrorResponse(callRelativeLayout, e);
                    progressDialog.dismiss();
                });
    }


    private void handleUserProfileResponse(Balance balance) {
        userBalance = balance;

        // Shows the balance with three decimals; the value also feeds the talk-time estimate below
        // and the check in startOutgoingCall.
        balanceTextView.setText(Utils.formatCurrencyThreeDecimals(this, balance.getBalance()));

        // Converts the per-minute cost to per-second: a balance of 10.0 at 2.0 per minute gives
        // 300 seconds, passed on as an int.
        double seconds = balance.getBalance() / (callCost() / 60.0);
        maxTalkTimeTextView.setText(Utils.secondsToTime((int) seconds));
    }


    /** CallActivity passes the call type; a video call costs the video rate. */
    private boolean isVideoCall() {
        return "video".equals(twiMLParams.get("type"));
    }

    private double callCost() {
        // Needs psychicProfile loaded; every caller runs after a successful profile response.
        return isVideoCall() ? psychicProfile.getVideoCallCost() : psychicProfile.getCallCost();
    }

    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        // When Android advises a rationale, an alert is shown instead of asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showCloseAlert("Request Permission", getString(R.string.microphone_alert));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MIC_PERMISSION_REQUEST_CODE: {
                // An empty result is ignored.
                if (permissions.length > 0) {
                    // Only the first result is read, since the request asks for RECORD_AUDIO
                    // alone.
                    boolean micPermissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Granting starts the same token, profile and balance chain that onCreate runs
                    // when permission is already held.
                    if (micPermissionGranted)
                        startGCMRegistration();
                    else
                        showCloseAlert("Request Permission", getString(R.string.microphone_alert));
                }
            }
        }
    }

}
