/*
 * Shows one advisor's live video stream together with their profile, contact buttons, a running
 * cost counter and a public chat. onCreate resolves the advisor id from the arguments, and
 * onResume loads app settings and either fetches the profile or shows the one passed in.
 * showPsychicProfile fills the views, starts the connection through
 * LiveStreamViewer.performConnect and registers this fragment with the shared
 * LiveStreamConnectionManager singleton. The manager's stream, chat and view-count callbacks are
 * filtered by advisor id and applied on the UI thread. Whether the chat box accepts input depends
 * on login state, user role and the server's blocked check.
 */
package com.zalnorex.livepsychic.livestream;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.api.model.AppSettings;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.api.model.livechat.ValidateBalanceResult;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.fragments.ChatFragment;
import com.zalnorex.livepsychic.fragments.LiveChatFragment;
import com.zalnorex.livepsychic.livestream.adapters.LiveStreamingChatAdapter;
import com.zalnorex.livepsychic.livestream.webrtc.LiveStreamConnectionManager;
import com.zalnorex.livepsychic.util.Utils;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.webrtc.VideoTrack;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Receives remote stream events from LiveStreamConnectionManager. Every callback below ignores
 * events for a different advisor id, events that arrive before the profile is loaded, and events
 * that arrive while the fragment is detached from an activity.
 */
public class LiveStreamViewerFragment extends BaseFragment implements LiveStreamConnectionManager.RemoteStreamListener {
    public static String TAG = "LiveStreamViewerFragment";

    @BindView(R.id.liveStreamFragmentContainer)
    protected LiveStreamViewer liveStreamFragmentContainer;

    @BindView(R.id.rootView)
    protected FrameLayout rootView;

    @BindView(R.id.messageCostTextView)
    protected TextView messageCostTextView;

    @BindView(R.id.callCostTextView)
    protected TextView callCostTextView;

    @BindView(R.id.videoCallCostTextView)
    protected TextView videoCallCostTextView;

    @BindView(R.id.photoCircleImageView)
    protected ImageView photoCircleImageView;

    @BindView(R.id.nameTextView)
    protected TextView nameTextView;

    @BindView(R.id.operatorRatingBar)
    protected RatingBar operatorRatingBar;

    @BindView(R.id.ratingCountTextView)
    protected TextView ratingCountTextView;

    @BindView(R.id.favouriteCountTextView)
    protected TextView favouriteCountTextView;

    @BindView(R.id.chatNowLinearLayout)
    protected LinearLayout chatNowLinearLayout;

    @BindView(R.id.callNowLinearLayout)
    protected LinearLayout callNowLinearLayout;

    @BindView(R.id.videoCallNowLinearLayout)
    protected LinearLayout videoCallNowLinearLayout;

    @BindView(R.id.earningRealtimeTextView)
    protected TextView earningRealtimeTextView;

    @BindView(R.id.liveStreamingDurationChronometer)
    protected Chronometer liveStreamingDurationChronometer;

    @BindView(R.id.earningRealtimeLayout)
    protected LinearLayout earningRealtimeLayout;

    @BindView(R.id.chatButtonLayout)
    protected LinearLayout chatButtonLayout;

    @BindView(R.id.phoneButtonLayout)
    protected LinearLayout phoneButtonLayout;

    @BindView(R.id.videoButtonLayout)
    protected LinearLayout videoButtonLayout;

    @BindView(R.id.liveChatLinearLayout)
    protected LinearLayout liveChatLinearLayout;

    @BindView(R.id.liveChatTextView)
    protected TextView liveChatTextView;

    @BindView(R.id.chatTextView)
    protected TextView chatTextView;

    @BindView(R.id.callTextView)
    protected TextView callTextView;

    @BindView(R.id.videoCallTextView)
    protected TextView videoCallTextView;

    @BindView(R.id.actionButtons)
    protected LinearLayout actionButtons;

    @BindView(R.id.viewCountDetailTextView)
    protected TextView viewCountDetailTextView;

    @BindView(R.id.rootLayout)
    protected FrameLayout rootLayout;

    @BindView(R.id.chatContainerLayout)
    protected RelativeLayout chatContainerLayout;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @BindView(R.id.speakerActionFab)
    protected FloatingActionButton speakerActionFab;

    @BindView(R.id.messageEditText)
    protected EmojiEditText messageEditText;

    @BindView(R.id.sendButton)
    protected ImageView sendButton;

    @BindView(R.id.emojiButton)
    protected ImageView emojiButton;

    /**
     * Built once per view in setUpEmojiPopup; emojiButtonClick toggles it.
     */
    EmojiPopup emojiPopup;

    /**
     * Created in onViewCreated and handed the shared dataSource list again on every chat update.
     */
    protected LiveStreamingChatAdapter adapter = null;

    /**
     * The fragment owns the chat message list. onReceivedPublicMessageList replaces its whole
     * contents, and onNewPublicMessage appends one message to it.
     */
    private final List<LiveStreamingChatMessage> dataSource = new ArrayList<>();
    /**
     * Stays null until loadRemoteAppSettings succeeds; startEarningCalculate treats null as "no
     * pay-per-minute" and hides the earnings row.
     */
    private AppSettings appSettings;
    private AudioManager audioManager;

    /**
     * Stays 0 when the fragment was created without arguments. It is used to filter manager
     * callbacks and as the key for connect, disconnect and signaling calls.
     */
    private int mPsychicId = 0;
    private PsychicProfile psychicProfile;
    /**
     * Stays null until checkIsBlocked succeeds; messageEditTextClick uses null to decide whether
     * to ask the server before showing the blocked dialog.
     */
    private ValidateBalanceResult validateResponse;
    private Unregistrar keyboardUnregistrar;

    /**
     * Ensures this instance registers with the singleton manager only once, even though
     * showPsychicProfile runs on every resume.
     */
    boolean addedListener = false;

    /**
     * Only the id is known, so onResume fetches the profile from the API before anything is shown.
     */
    public static LiveStreamViewerFragment newInstance(int psychicId) {
        LiveStreamViewerFragment fragment = new LiveStreamViewerFragment();
        Bundle args = new Bundle();
        args.putInt("psychicId", psychicId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The profile is stored as a Serializable, and onResume shows it right away without a network
     * fetch.
     */
    public static LiveStreamViewerFragment newInstance(PsychicProfile model) {
        LiveStreamViewerFragment fragment = new LiveStreamViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("psychicProfile", model);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onViewCreated; true for guests and operators.
     */
    private boolean disableChat = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored profile takes precedence and supplies the id; the int argument is read only
        // when no profile was passed.
        Bundle arguments = getArguments();
        if (arguments != null) {
            psychicProfile = (PsychicProfile) arguments.getSerializable("psychicProfile");
            if (psychicProfile != null) {
                mPsychicId = psychicProfile.getId();
            } else {
                mPsychicId = arguments.getInt("psychicId");
            }
        }

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livestream_viewer, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        // Hidden until showPsychicProfile finishes filling the views, so a half-populated screen
        // is never shown.
        rootView.setVisibility(View.INVISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // Stacking from the end keeps a short chat list pinned to the bottom, next to the input
        // box.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new LiveStreamingChatAdapter();
        recyclerView.setAdapter(adapter);

        // Only a logged-in non-operator may type. A later successful checkIsBlocked call sets
        // focusability again from the blocked flag.
        disableChat = !userPreferences.isLoggedIn() || userPreferences.isOperator();
        toggleChatInput(disableChat);

        setUpEmojiPopup();

        // When the keyboard opens, the chat container shrinks to its content and the action
        // buttons are hidden to make room. When it closes, the container goes back to a fixed
        // 230dp height. New LayoutParams replace the old ones, so the ABOVE rule must be added
        // again each time or the chat would overlap the input row.
        keyboardUnregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                isOpen -> {
                    RelativeLayout.LayoutParams params;
                    if (isOpen) {
                        params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    } else {
                        params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(230));
                    }
                    params.addRule(RelativeLayout.ABOVE, R.id.inputChatLayout);
                    chatContainerLayout.setLayoutParams(params);
                    actionButtons.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                });

    }

    /**
     * Swaps the emoji button icon to a keyboard while the popup is open and back to the emoji icon
     * when it closes.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout)
                .setOnEmojiPopupShownListener(() -> emojiButton.setImageResource(R.drawable.ic_keyboard))
                .setOnEmojiPopupDismissListener(() -> emojiButton.setImageResource(R.drawable.emoji_compat_category_people))
                .build(messageEditText);
    }

    /**
     * Changes only focusability and the send button; setEnabled on the text box is left alone. The
     * box keeps its click listener, so a tap can still reach messageEditTextClick, which prompts
     * for login or shows the blocked dialog.
     */
    private void toggleChatInput(boolean disable) {
        messageEditText.setFocusable(!disable);
        messageEditText.setFocusableInTouchMode(!disable);
        sendButton.setEnabled(!disable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the false calls in onDestroyView and onDestroy, so the activity's layout
        // changes last only while this screen is alive.
        toggleLiveStreamingView(true);
        toggleBottomBar(true);

        // enable speaker
        audioManager.setSpeakerphoneOn(true);
        // The Handler is bound to the main looper because onResume runs there. Posting defers the
        // loading work until after the lifecycle callback returns.
        Handler handler = new Handler();
        handler.post(() -> {
            getAppSettings();
            toggleSpeakerView();
            // Both branches end in showPsychicProfile followed by checkIsBlocked(false). The fetch
            // path reaches them from its success callback.
            if (psychicProfile == null) {
                getPsychicProfile(mPsychicId);
            } else {
                showPsychicProfile();
                checkIsBlocked(false);
            }
        });
    }

    @Override
    public void onDestroyView() {
        toggleLiveStreamingView(false);
        toggleBottomBar(false);
        audioManager.setSpeakerphoneOn(false);
        // Drops this advisor's stream when the view goes away; a new view connects again through
        // showPsychicProfile on the next resume.
        LiveStreamConnectionManager.getInstance().disconnect(mPsychicId);
        // The keyboard listener holds this view's layouts; onViewCreated registers a new one.
        keyboardUnregistrar.unregister();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Repeats the view teardown, since onDestroy can run without a preceding onDestroyView
        // reaching this point with the same state.
        toggleLiveStreamingView(false);
        toggleBottomBar(false);
        audioManager.setSpeakerphoneOn(false);
        // The shared manager would otherwise keep this fragment as a listener.
        LiveStreamConnectionManager.getInstance().removeRemoteStreamListener(this);
        super.onDestroy();
    }

    @OnClick(R.id.closeButton)
    protected void closeButtonClick() {
        // Clears the activity's forced tab-bar hiding before leaving, so the previous screen shows
        // its tab bar.
        getPsychicActivity().forceToHideTabBar = false;
        getPsychicActivity().onBackPressed();
    }

    @OnClick(R.id.messageEditText)
    protected void messageEditTextClick(View view) {
        // A guest gets a login prompt. After logging in as a user, the new access token is pushed
        // to this advisor's signaling connection so chat works without reconnecting. The
        // activity's pending navigation is then cleared so the login flow does not navigate away
        // from the stream.
        if (!userPreferences.isLoggedIn()) {
            showLoginAlert(getString(R.string.login_required), () -> {
                if (userPreferences.isUser()) {
                    LiveStreamConnectionManager.getInstance().updateSignalingAccessToken(mPsychicId, userPreferences.restoreAccessToken());
                }
                getPsychicActivity().navigationRunnable = null;
            });
        } else if (userPreferences.isUser()) {
            // With no cached result, ask the server and let the callback show the dialog if
            // blocked. Otherwise, use the cached answer. Logged-in operators fall through and
            // nothing happens.
            if (validateResponse == null) {
                checkIsBlocked(true);
            } else {
                if (validateResponse.isBlocked()) {
                    showBlockedAdvisorsDialog(validateResponse.getBlockedErrorMessage());
                }
            }
        }
    }

    @OnClick(R.id.emojiButton)
    protected void emojiButtonClick(View view) {
        // The popup opens only while the input can accept text, so blocked, guest, operator or
        // disconnected viewers cannot type emoji.
        if (messageEditText.isEnabled() && messageEditText.isFocusable()) {
            emojiPopup.toggle();
        }
    }

    private void getPsychicProfile(int psychicId) {
        // The dialog is dismissed in doOnCompleted. The subscription is bound to the fragment
        // lifecycle and kept in mSubscriptionList.
        progressDialog.show();
        mSubscriptionList.add(apiClient.getPsychicProfile("YOUR_API_KEY", apiClient.version, psychicId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    // An unsuccessful response leaves psychicProfile null, so showPsychicProfile
                    // and the stream callbacks stay inactive.
                    if (response.isSuccess()) {
                        psychicProfile = response.getData();
                        showPsychicProfile();
                        checkIsBlocked(false);
                    }
                }, e -> handleErrorResponse(e)));
    }

    /**
     * Runs only for logged-in users. A successful response caches the result and sets the chat
     * box's focusability from the blocked flag. When called from a tap on the box (clickMessageBox
     * true) and the user is blocked, it drops focus, hides the keyboard and shows the server's
     * message. A failed request leaves validateResponse unchanged.
     */
    private void checkIsBlocked(boolean clickMessageBox) {
        if (!userPreferences.isLoggedIn() || !userPreferences.isUser()) {
            return;
        }

        mSubscriptionList.add(apiClient.checkConditionsForSendMessage(
                "YOUR_API_KEY",
                10,
                userPreferences.restoreAccessToken(), mPsychicId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        validateResponse = response.getData();
                        toggleChatInput(validateResponse.isBlocked());
                        if (clickMessageBox && validateResponse.isBlocked()) {
                            messageEditText.clearFocus();
                            ((BaseActivity) getActivity()).hideKeyBoard();
                            showBlockedAdvisorsDialog(validateResponse.getBlockedErrorMessage());
                        }
                    }
                }, (e) -> {

                }));
    }

    /**
     * Stores the settings on success. An error keeps whatever value was held before, possibly
     * null.
     */
    private void getAppSettings() {
        loadRemoteAppSettings(new LoadSettingSuccess() {
            @Override
            public void OnSuccess(AppSettings appSettings) {
                LiveStreamViewerFragment.this.appSettings = appSettings;
            }

            @Override
            public void OnError(String error) {
            }
        });
    }

    private void showPsychicProfile() {
        // The profile can still be null while the fetch is pending, and getActivity is null after
        // detach, so both cases return.
        if (psychicProfile == null || getActivity() == null) {
            return;
        }

        liveStreamFragmentContainer.setShowCaption(false);
        // Starts the video connection inside the custom viewer. Captions are turned off first so
        // the viewer shows only the stream.
        liveStreamFragmentContainer.performConnect(mPsychicId, psychicProfile.getAvatarImage(), androidId, userPreferences);

        if (!addedListener) {
            LiveStreamConnectionManager.getInstance().addRemoteStreamListener(this);
            addedListener = true;
        }

        // Asks the manager to refresh this advisor's data. Its results come back through the
        // listener callbacks registered just above.
        LiveStreamConnectionManager.getInstance().reloadData(mPsychicId);

        nameTextView.setText(psychicProfile.getName());
        Glide.with(getActivity()).load(psychicProfile.getAvatarImage()).into(photoCircleImageView);

        ratingCountTextView.setText(Utils.numberFormat(psychicProfile.getRatingCount()));
        operatorRatingBar.setRating(psychicProfile.getAverageRating());
        favouriteCountTextView.setText(Utils.numberFormat(psychicProfile.getFavouriteCount()));

        messageCostTextView.setText(Utils.formatMessageCost(getActivity(), psychicProfile.getMessageCost(), psychicProfile.getLastMessageCost()));
        callCostTextView.setText(Utils.formatCallCost(getActivity(), psychicProfile.getCallCost(), psychicProfile.getLastCallCost()));
        videoCallCostTextView.setText(Utils.formatCallCost(getActivity(), psychicProfile.getVideoCallCost(), psychicProfile.getLastVideoCallCost()));

        // show chat status button
        if (psychicProfile.getStatus().equals("Online")) {
            // Chat status: "Online" gets the teal background and "chat now". "Away" gets the away
            // background, and any other value gets gray. Both non-online cases show "send
            // message".
            chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_teal_button));
            chatTextView.setText(R.string.chat_now);
        } else if (psychicProfile.getStatus().equals("Away")) {
            chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_away_button));
            chatTextView.setText(R.string.send_message);
        } else {
            chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_gray_button));
            chatTextView.setText(R.string.send_message);
        }

        // show call status button
        if (psychicProfile.getPhoneStatus().equals("Online")) {
            callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_teal_button));
            callTextView.setText(R.string.call_now);
        } else if (psychicProfile.getPhoneStatus().equals("InCall")) {
            callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_away_button));
            callTextView.setText(R.string.busy);
        } else {
            callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_gray_button));
            callTextView.setText(R.string.offline);
        }

        // show video call status button
        if (psychicProfile.getVideoStatus().equals("Online")) {
            videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_teal_button));
            videoCallTextView.setText(getResources().getString(R.string.video));
        } else if (psychicProfile.getVideoStatus().equals("InCall")
                || psychicProfile.getVideoStatus().equals("Away")
                || psychicProfile.getVideoStatus().equals("Inactive")) {
            // "InCall", "Away" and "Inactive" share the away background but differ in text.
            // "InCall" shows busy, "Inactive" shows R.string.in, and "Away" keeps the video label.
            // Any unlisted status falls to gray "off" below.
            videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_away_button));
            if (psychicProfile.getVideoStatus().equals("InCall")) {
                videoCallTextView.setText(getResources().getString(R.string.busy));
            } else if (psychicProfile.getVideoStatus().equals("Inactive")) {
                videoCallTextView.setText(getResources().getString(R.string.in));
            } else {
                videoCallTextView.setText(getResources().getString(R.string.video));
            }
        } else {
            videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_gray_button));
            videoCallTextView.setText(getResources().getString(R.string.off));
        }

        // Each disabled flag on the profile removes its button from the layout entirely rather
        // than greying it out.
        if (psychicProfile.isChatDisabled()) {
            chatButtonLayout.setVisibility(View.GONE);
        } else {
            chatButtonLayout.setVisibility(View.VISIBLE);
        }

        if (psychicProfile.isPhoneDisabled()) {
            phoneButtonLayout.setVisibility(View.GONE);
        } else {
            phoneButtonLayout.setVisibility(View.VISIBLE);
        }

        if (psychicProfile.isVideoDisabled()) {
            videoButtonLayout.setVisibility(View.GONE);
        } else {
            videoButtonLayout.setVisibility(View.VISIBLE);
        }

        // Live chat is shown only when enabled. Its background follows "Online" or "Busy", with
        // gray for anything else, and its label embeds the formatted live chat cost.
        if (psychicProfile.isLiveChatDisabled()) {
            liveChatLinearLayout.setVisibility(View.GONE);
        } else {
            liveChatLinearLayout.setVisibility(View.VISIBLE);
            if (psychicProfile.getLiveChatStatus().equals("Online")) {
                liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_teal_button));
            } else if (psychicProfile.getLiveChatStatus().equals("Busy")) {
                liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_away_button));
            } else {
                liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.background_gray_button));
            }
            liveChatTextView.setText(getResources().getString(R.string.live_chat_f, Utils.formatCallCost(getActivity(), psychicProfile.getLiveChatCost(), psychicProfile.getLastLiveChatCost())));
            // The id is stored on the view as a tag and read back in the click handler, so the
            // handler uses the id of the profile shown when it was bound.
            liveChatLinearLayout.setTag(psychicProfile.getId());
            liveChatLinearLayout.setOnClickListener(v -> {
                int psychicId = (int) v.getTag();
                // Only logged-in users navigate. Operators do nothing, and guests navigate only if
                // the login that follows makes them a user.
                if (userPreferences.isLoggedIn()) {
                    if (userPreferences.isUser()) {
                        navigateToFragment(LiveChatFragment.newInstance(psychicId, false), true, LiveChatFragment.TAG);
                    }
                } else {
                    showLoginAlert(getString(R.string.login_required), () -> {
                        if (userPreferences.isUser()) {
                            navigateToFragment(LiveChatFragment.newInstance(psychicId, false), true, LiveChatFragment.TAG);
                        }
                    });
                }
            });
        }

        // Reached only after every view above is filled, ending the hidden state set in
        // onViewCreated.
        rootView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.speakerActionFab)
    public void speakerClickListener() {
        // Flips the real system speakerphone state rather than a stored flag, then redraws the
        // button to match.
        boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(!isSpeakerOn);
        toggleSpeakerView();
    }

    /**
     * Reads the state back from AudioManager, so the button reflects the actual routing, including
     * the speaker forced on in onResume. The getActivity check guards the colour and drawable
     * lookups when the fragment is detached.
     */
    void toggleSpeakerView() {
        if (getActivity() == null) {
            return;
        }

        boolean isSpeakerOn = audioManager.isSpeakerphoneOn();
        if (isSpeakerOn) {
            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.micBackgroundActive)));
            speakerActionFab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_high_white_48dp));
            speakerActionFab.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.micIconActive)));
        } else {
            speakerActionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.micBackgroundDefault)));
            speakerActionFab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_low_white_48dp));
            speakerActionFab.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.micIconDefault)));
        }
    }

    @OnClick(R.id.chatButtonLayout)
    protected void chatButtonClick(View view) {
        // Logged-in operators fall through with no action. Guests reach the chat only if their
        // login makes them a user.
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                navigateToFragment(ChatFragment.newInstance(mPsychicId), true, ChatFragment.TAG);
            }
        } else {
            showLoginAlert(getString(R.string.login_required), () -> {
                if (userPreferences.isUser()) {
                    navigateToFragment(ChatFragment.newInstance(mPsychicId), true, ChatFragment.TAG);
                }
            });
        }
    }

    @OnClick(R.id.callNowLinearLayout)
    protected void callNowClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                // Requires a loaded profile whose chat status is not "Inactive". The phone button
                // passes true to validatePhoneCall, and the video button below passes false.
                if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                    validatePhoneCall(psychicProfile.getId(), true);
                }
            }
        } else {
            showLoginAlert(getString(R.string.login_required), () -> {
                if (userPreferences.isUser()) {
                    if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                        validatePhoneCall(psychicProfile.getId(), true);
                    }
                }
            });
        }
    }

    @OnClick(R.id.videoCallNowLinearLayout)
    protected void videoCallNowClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                // Same gating as callNowClick, but passes false to validatePhoneCall.
                if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                    validatePhoneCall(psychicProfile.getId(), false);
                }
            }
        } else {
            showLoginAlert(getString(R.string.login_required), () -> {
                if (userPreferences.isUser()) {
                    if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                        validatePhoneCall(psychicProfile.getId(), false);
                    }
                }
            });
        }
    }

    /**
     * Runs when the remote stream arrives. For users, when settings enable paid live streaming, it
     * shows a running coin total driven by the chronometer, starting from now. If the fragment is
     * not visible it returns without touching the views. In every other case it hides the row and
     * stops the chronometer.
     */
    private void startEarningCalculate() {
        if (userPreferences.isUser() && appSettings != null && appSettings.isLiveStreamingPayClientEnabled()) {
            if (!isVisible()) {
                return;
            }

            earningRealtimeLayout.setVisibility(View.VISIBLE);
            // The row starts at the minimum of 1 coin before the first tick fires.
            earningRealtimeTextView.setText(getString(R.string.go_live_earning_realtime, "1 coin"));

            liveStreamingDurationChronometer.setBase(SystemClock.elapsedRealtime());
            liveStreamingDurationChronometer.start();

            final int perMinuteEarning = appSettings.getLiveStreamingClientCoinsRate();
            liveStreamingDurationChronometer.setOnChronometerTickListener(chronometer -> {
                if (getActivity() != null) {
                    // The elapsed milliseconds are stored as a double, so the division by 60000
                    // keeps fractional minutes and only the final product is truncated. For
                    // example, 150000 ms at 3 coins per minute gives 2.5 × 3 = 7.5, shown as 7
                    // coins.
                    double timeMilis = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
                    int totalCoins = (int) (timeMilis / (1000 * 60) * perMinuteEarning);

                    // The total never shows below 1, so the first minute reads "1 coin" rather
                    // than 0.
                    if (totalCoins < 1) {
                        totalCoins = 1;
                    }

                    String label = " coin";
                    // Plural "coins" only for totals above 1.
                    if (totalCoins > 1) {
                        label = label + "s";
                    }
                    earningRealtimeTextView.setText(getString(R.string.go_live_earning_realtime, Utils.numberFormat(totalCoins) + label));
                }
            });
        } else {
            earningRealtimeLayout.setVisibility(View.GONE);
            liveStreamingDurationChronometer.stop();
        }
    }

    @OnClick(R.id.sendButton)
    public void sendButtonClick() {
        // Empty text sends nothing. Otherwise the message goes out through the shared manager and
        // the box is cleared; it is not added to dataSource here.
        if (!Strings.isNullOrEmpty(messageEditText.getText().toString())) {
            LiveStreamConnectionManager.getInstance().sendNewPublicMessage(messageEditText.getText().toString(), mPsychicId);
            messageEditText.setText("");
        }
    }

    @Override
    public void onGotRemoteStream(VideoTrack remoteStream, int psychicId) {
        if (getActivity() == null || psychicProfile == null || psychicId != mPsychicId) {
            return;
        }

        // Callbacks can arrive off the main thread, so the view work is routed through
        // runOnUiThread.
        getActivity().runOnUiThread(this::startEarningCalculate);
    }

    @Override
    public void onDisconnected(int psychicId) {
        if (getActivity() == null || psychicProfile == null || psychicId != mPsychicId) {
            return;
        }

        // The activity is checked again inside the posted block because it may have detached
        // between posting and running.
        getActivity().runOnUiThread(() -> {
            if (getPsychicActivity() == null) {
                return;
            }
            getPsychicActivity().hideKeyBoard();
            // Unlike toggleChatInput, this also disables the text box. Later blocked checks only
            // change focusability, so the box stays disabled for this view and emojiButtonClick's
            // isEnabled check also fails.
            messageEditText.setEnabled(false);
            messageEditText.setFocusable(false);
            messageEditText.setFocusableInTouchMode(false);
            sendButton.setEnabled(false);

            earningRealtimeLayout.setVisibility(View.GONE);
            liveStreamingDurationChronometer.stop();
        });
    }

    @Override
    public void onNewPublicMessage(LiveStreamingChatMessage message, int psychicId) {
        if (getActivity() == null || psychicProfile == null || psychicId != mPsychicId) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // The new message is appended to the shared list and the full list is handed to the
            // adapter again. Scrolling to the last index keeps the newest message visible; after
            // the add the list holds at least one item.
            dataSource.add(message);
            adapter.setDataSource(dataSource, LiveStreamViewerFragment.this);
            adapter.notifyDataSetChanged();

            // scroll to bottom
            recyclerView.scrollToPosition(dataSource.size() - 1);
        });
    }

    @Override
    public void onReceivedPublicMessageList(List<LiveStreamingChatMessage> messages, int psychicId) {
        if (getActivity() == null || psychicProfile == null || psychicId != mPsychicId) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Replaces the whole history in place so the adapter keeps pointing at the same list
            // object.
            dataSource.clear();
            dataSource.addAll(messages);

            adapter.setDataSource(dataSource, LiveStreamViewerFragment.this);
            adapter.notifyDataSetChanged();

            // scroll to bottom
            recyclerView.scrollToPosition(dataSource.size() - 1);
        });
    }

    @Override
    public void onViewCountChanged(int viewCount, int psychicId) {
        if (getActivity() == null || psychicProfile == null || psychicId != mPsychicId) {
            return;
        }

        // Only the count text is updated; the value is formatted by Utils.numberFormat.
        getActivity().runOnUiThread(() -> viewCountDetailTextView.setText(Utils.numberFormat(viewCount)));
    }
}
