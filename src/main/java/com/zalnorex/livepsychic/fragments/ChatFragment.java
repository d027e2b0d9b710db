/*
 * Runs one chat conversation between the signed-in account and another user, in one of two roles
 * chosen by userPreferences.isUser(): a user writing to a psychic profile, or the other side
 * replying to a client profile. On resume it loads the other party's profile, the balance or
 * messages left, and a window of recent messages, then restores any unsent draft. Sends go through
 * attemptSend and end by reloading the window. Before input, checkConditions reads state cached by
 * those loads (psychicProfile, myStatus, userBalance, messageLeft, validateResponse), so its
 * verdict depends on which requests have already answered. A local broadcast naming this
 * conversation's sender also reloads the window, and the draft is written to a local table when
 * the view is torn down.
 */
package com.zalnorex.livepsychic.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.AudioRecorderActivity;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.activities.ClientPhotoGalleryActivity;
import com.zalnorex.livepsychic.adapters.ChatMessageAdapter;
import com.zalnorex.livepsychic.animatedemoji.AnimatedEmojiPopup;
import com.zalnorex.livepsychic.animatedemoji.EmojiChecker;
import com.zalnorex.livepsychic.api.model.AppSettings;
import com.zalnorex.livepsychic.api.model.ChatMessage;
import com.zalnorex.livepsychic.api.model.ClientProfile;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.api.model.PsychicStatus;
import com.zalnorex.livepsychic.api.model.livechat.ValidateBalanceResult;
import com.zalnorex.livepsychic.api.response.SendMessageResponse;
import com.zalnorex.livepsychic.imagepicker.ImagePickerPopup;
import com.zalnorex.livepsychic.model.ChatMessageDataTable;
import com.zalnorex.livepsychic.model.UserDataTable;
import com.zalnorex.livepsychic.util.Utils;
import com.zalnorex.livepsychic.view.MyEmojiEditText;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatFragment extends BaseFragment {
    public static final String TAG = "ChatFragment";
    /**
     * Argument key under which newInstance stores the other party's id; onCreate reads it back
     * into mUserId.
     */
    private static final String USER_ID = "USER_ID";
    /**
     * Action the local receiver listens for; a sender must put the other party's numeric id as a
     * string extra named "sender_id" for the reload to happen.
     */
    public static final String REFRESH_MESSAGE_ACTION = "REFRESH_MESSAGE_ACTION";
    /**
     * Request codes for startActivityForResult; each is distinct so onActivityResult can tell
     * which flow returned.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1888;
    public static final int TAKE_IMAGE_FROM_GALLERY = 1;
    protected static final int REQUEST_AUDIO_RECORD = 1920;
    public static final int REQUEST_CLIENT_PHOTO_GALLERY = 1921;
    protected static final int REQUEST_PERMISSION = 101;
    private static final int MIC_PERMISSION_REQUEST_CODE = 23;
    /**
     * Media type used for every plain form field of the multipart send in attemptSend.
     */
    protected final static MediaType TEXT_MIME = MediaType.parse("text/plain");
    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.clientBalanceLayout)
    protected LinearLayout clientBalanceLayout;
    @BindView(R.id.clientBalanceTextView)
    protected TextView clientBalanceTextView;
    @BindView(R.id.buyCreditButton)
    protected Button buyCreditButton;
    @BindView(R.id.counterTextView)
    protected TextView counterTextView;
    @BindView(R.id.messageCostTextView)
    protected TextView messageCostTextView;
    @BindView(R.id.messageEditText)
    protected MyEmojiEditText messageEditText;
    @BindView(R.id.sendButton)
    protected ImageView sendButton;
    @BindView(R.id.operatorBalanceLayout)
    protected LinearLayout operatorBalanceLayout;
    @BindView(R.id.operatorOptionLayout)
    protected LinearLayout operatorOptionLayout;
    @BindView(R.id.tab1Layout)
    protected LinearLayout tab1Layout;
    @BindView(R.id.tab1TextView)
    protected TextView tab1TextView;
    @BindView(R.id.tab2Layout)
    protected LinearLayout tab2Layout;
    @BindView(R.id.tab2TextView)
    protected TextView tab2TextView;
    @BindView(R.id.operatorBalanceTextView)
    protected TextView operatorBalanceTextView;
    @BindView(R.id.supportTipsLayout)
    protected LinearLayout supportTipsLayout;
    @BindView(R.id.rootLayout)
    protected RelativeLayout rootLayout;
    @BindView(R.id.inputLayout)
    protected LinearLayout inputLayout;
    @BindView(R.id.attachmentButton)
    protected ImageView attachmentButton;
    @BindView(R.id.recordImageView)
    protected ImageView recordImageView;
    @BindView(R.id.emojiButton)
    protected ImageView emojiButton;
    @BindView(R.id.overlayInputView)
    protected LinearLayout overlayInputView;
    @BindView(R.id.messagesLayout)
    protected RelativeLayout messagesLayout;
    @BindView(R.id.sendLinearLayout)
    protected LinearLayout sendLinearLayout;
    /**
     * Messages in display order. getExchangeMessage replaces this list object on each successful
     * load rather than mutating it, so the adapter only sees the new list in the branches that
     * call setDataSource.
     */
    public List<ChatMessage> dataSource = new ArrayList<>();
    protected ChatMessageAdapter adapter = null;
    /**
     * Kept as a field because the scroll listener and the load-more branch read its first visible
     * position.
     */
    protected WrapContentLinearLayoutManager mLinearLayoutManager;
    AnimatedEmojiPopup animatedEmojiPopup;
    ImagePickerPopup imagePickerPopup;
    /**
     * Handle returned by the keyboard visibility registration; onDestroy releases it.
     */
    Unregistrar mUnregistrar;
    /**
     * Defaults to true and is overwritten in onCreate from preferences; it picks which views, API
     * calls and checks apply.
     */
    private boolean mIsUser = true;
    /**
     * The other party's id from the arguments. It is also the receiver id for sends, the filter
     * for incoming broadcasts and the receiver key of the saved draft.
     */
    public int mUserId;
    /**
     * Default limit until handleUserProfile replaces it with the profile's maximum in the user
     * role, or 10 * 1000 = 10000 in the other role.
     */
    private int maxCharacters = 300;
    /**
     * Starts equal to messageToShow, so refreshItems pages nothing until the first load reports
     * the server's real count.
     */
    private int totalMessages = 25;
    /**
     * Count from the previous load; getExchangeMessage compares it with the new count to tell a
     * new message from a load-more.
     */
    private int oldTotalMessages = 0;
    /**
     * Size of the window requested from the server. Example: with 60 messages on the server,
     * scrolling to the top asks for 50, then 75; after that 75 is not below 60, so paging stops.
     */
    private int messageToShow = 25;
    /**
     * Stays 0 until getBalance succeeds, so before then any positive message cost makes
     * checkConditions show the buy-credit alert.
     */
    private double userBalance = 0;
    /**
     * Minimum trimmed length of a paid reply in the non-user role; replaced by each messages-left
     * response.
     */
    private int minCharactersInReply = 100;
    /**
     * Passed to the audio recorder. Both the profile load and each message load set it, and
     * whichever answers last wins; it is 0 until either answers.
     */
    int maxRecordingDuration = 0;
    /**
     * Replies left in the non-user role. It is 0 until fetched, so a paid reply is refused by
     * checkConditions until the fetch succeeds.
     */
    private int messageLeft = 0;
    /**
     * Chosen by the Paid and Free tabs and sent as "paid" or "free". When false, the messages-left
     * check and the minimum reply length are skipped.
     */
    private boolean isPaid = true;
    private Timer mUpdateMessageTimer;
    private File photoFile = null;
    /**
     * Last server verdict on whether sending is allowed. While it is null, checkConditions lets
     * input through and starts a fetch, so the first tap is allowed before any verdict exists.
     */
    private ValidateBalanceResult validateResponse;
    private PsychicProfile psychicProfile;
    private PsychicStatus myStatus;
    private ClientProfile mClientProfile;
    /**
     * Created once and shown again on later calls if it has been dismissed, so the prompt can
     * reappear on later message loads.
     */
    private AlertDialog newCustomerAlert;
    /**
     * Menu kept from onPrepareOptionsMenu so the profile callback can reveal the call items. Each
     * prepare hides both items again, and only a successful profile load shows them.
     */
    private Menu callMenu = null;
    /**
     * Set in onCreate when the other party's id is 2832; it hides cost and balance views, skips
     * send checks and disables message deletion.
     */
    private boolean isSupportChat = false;
    private String mStatus;
    private String mUserName;
    private String mGender;
    /**
     * True while a message-list request is running; refreshItems reads it to avoid starting
     * overlapping page loads. The success and error handlers both clear it.
     */
    private boolean mIsUpdatingMessage;

    public ChatFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the id in the argument bundle, which the framework keeps when it re-creates the
     * fragment, instead of passing it to a constructor.
     */
    public static ChatFragment newInstance(int userId) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide VM policy with one built without any detections or penalties
        // enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Without arguments mUserId stays 0 and isSupportChat stays false.
        if (getArguments() != null) {
            mUserId = getArguments().getInt(USER_ID);

            if (mUserId == 2832) {
                isSupportChat = true;
            }
        }

        // The role is cached here; a few methods read userPreferences.isUser() again at call time
        // instead.
        mIsUser = userPreferences.isUser();

        // The call and video call menu exists only for the user role outside the support chat.
        setHasOptionsMenu(mIsUser && !isSupportChat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // All @BindView fields are valid only after this bind; every method touching views depends
        // on it having run.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets role-based visibility before the list and listeners are configured.
        initialView();

        mLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        // Paging is driven by scrolling: any scroll that leaves item 0 visible calls refreshItems,
        // which guards against repeated and overlapping loads itself.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (mLinearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    refreshItems();
                }
            }
        });

        // Pull-to-refresh reloads the current window without enlarging it, unlike refreshItems.
        swipeRefreshLayout.setOnRefreshListener(() ->
                getExchangeMessage(messageToShow)
        );

        // The field starts unfocusable, so a tap cannot open the keyboard until
        // validateBeforeInput approves; on refusal it is made unfocusable again and the keyboard
        // is closed.
        messageEditText.setFocusable(false);
        messageEditText.setFocusableInTouchMode(false);
        messageEditText.setOnClickListener(v -> {
            if (validateBeforeInput()) {
                messageEditText.setFocusable(true);
                messageEditText.setFocusableInTouchMode(true);
                messageEditText.requestFocus();
                getPsychicActivity().showKeyBoard();
            } else {
                messageEditText.setFocusable(false);
                messageEditText.setFocusableInTouchMode(false);
                getPsychicActivity().hideKeyBoard();
            }
        });

        messageEditText.setOnPasteListener(() -> {
            // Only the user role is warned. The test is true when the text already fills the
            // limit, in which case the length filter from handleUserProfile has cut the pasted
            // text to maxCharacters.
            if (mIsUser && maxCharacters - messageEditText.getText().length() <= 0) {
                showMessageOK(String.format(Locale.getDefault(), "Message too long. You can paste only %d characters.", maxCharacters),
                        null);
            }
        });

        //Hide UI until the first messages are loaded.
        rootLayout.setVisibility(View.INVISIBLE);
        // On each keyboard show or hide the list scrolls to the newest message, and the record
        // button is hidden while the keyboard is up.
        mUnregistrar = KeyboardVisibilityEvent.registerEventListener(
                getActivity(),
                isKeyboardShown -> {
                    scrollToLastMessage();
                    if (isKeyboardShown) {
                        recordImageView.setVisibility(View.GONE);
                    } else {
                        recordImageView.setVisibility(View.VISIBLE);
                    }
                });

        // Needs rootLayout and messageEditText bound, so it runs after the bind and the view
        // setup.
        setUpEmojiPopup();

        // initialView already hides this view for the support chat; this repeats it after the rest
        // of the setup.
        if(isSupportChat) {
            messageCostTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the server's important-message text in a dialog. When the "don't show" box is checked
     * and any button closes the dialog, the preference is saved, and onResume stops loading
     * settings for it. A failed settings load shows nothing.
     */
    private void loadAppSettings() {
        loadRemoteAppSettings(new LoadSettingSuccess() {
            @Override
            public void OnSuccess(AppSettings appSettings) {
                new MaterialDialog.Builder(getActivity())
                        .title("Important")
                        .content(appSettings.getClientImportantMessagePrompt())
                        .positiveText(R.string.ok)
                        .onAny((dialog, which) -> {
                            if (dialog.isPromptCheckBoxChecked()) {
                                userPreferences.saveBoolean("hideImportantMessagePrompt", true);
                            }
                        })
                        .checkBoxPromptRes(R.string.dont_show_me, false, null)
                        .show();
            }

            @Override
            public void OnError(String message) {
            }
        });
    }

    /**
     * Decides whether input may start, and on refusal shows the matching dialog, clears focus and
     * hides the keyboard. User role, in order: support chat passes; an inactive, away or too
     * costly profile refuses (each skipped while psychicProfile is null); then the cached verdict
     * decides. Example: balance 0.50 and message cost 1.99 refuses with the buy-credit alert.
     * Other role: own id 2832 passes; no paid replies left refuses; a chat status other than
     * online refuses; then the cached verdict decides.
     */
    private boolean checkConditions() {
        if (mIsUser) {
            if (isSupportChat) {
                return true;
            }

            if (psychicProfile != null && psychicProfile.getStatus().equals("Inactive")) {
                showMessageOK(getString(R.string.inactive_title),
                        getString(R.string.no_more_active_pls), null);
                messageEditText.clearFocus();
                ((BaseActivity) getActivity()).hideKeyBoard();
                return false;
            }

            if (psychicProfile != null && psychicProfile.getStatus().equals("Away")) {
                showCloseAlert("", getString(R.string.away_message, psychicProfile.getName()));
                messageEditText.clearFocus();
                ((BaseActivity) getActivity()).hideKeyBoard();
                return false;
            }

            if (psychicProfile != null && userBalance < psychicProfile.getMessageCost()) {
                showBuyCreditAlert(true);
                messageEditText.clearFocus();
                ((BaseActivity) getActivity()).hideKeyBoard();
                return false;
            }

            // With no verdict yet, input is allowed now and a fetch starts whose callback may
            // still show a blocked or not-valid alert a moment later.
            if (validateResponse == null) {
                validateToAllowSend(true);
                return true;
            } else {
                // Blocked is checked before validity, so a blocked verdict always shows the
                // blocked dialog even when it is also not valid.
                if (validateResponse.isBlocked()) {
                    showBlockedAdvisorsDialog(validateResponse.getBlockedErrorMessage());
                    messageEditText.clearFocus();
                    ((BaseActivity) getActivity()).hideKeyBoard();
                    return false;
                }

                if (!validateResponse.isValidate()) {
                    showMessageOK(validateResponse.getMessage(), null);
                    messageEditText.clearFocus();
                    ((BaseActivity) getActivity()).hideKeyBoard();
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            // The id 2832 on the own status skips every check below, including the balance and
            // online checks.
            if (myStatus != null && myStatus.getId() == 2832) {
                return true;
            }

            // Switching to the Free tab sets isPaid false, which lets a reply through with no
            // messages left.
            if (messageLeft <= 0 && isPaid) {
                showMessageOK(getString(R.string.op_no_balance),
                        getString(R.string.op_no_balance_desc), null);
                messageEditText.clearFocus();
                ((BaseActivity) getActivity()).hideKeyBoard();
                return false;
            }

            // A null myStatus skips the online check and falls through to the verdict.
            if (myStatus != null && !myStatus.getChatStatus().equalsIgnoreCase("online")) {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.status_alert_title)
                        .content(R.string.status_alert_content)
                        .positiveText(R.string.turn_online)
                        .negativeText(R.string.cancel)
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .onPositive((dialog, which) -> {
                            // Sends "online" for chat and copies the phone, video, live chat and
                            // away values from the cached status, so only the chat status changes.
                            // The method still returns false, so the user has to tap again once
                            // the status is online.
                            mSubscriptionList.add(apiClient.changeStatus("YOUR_APP_ID",
                                    10,
                                    userPreferences.restoreAccessToken(),
                                    "online",
                                    myStatus.getPhoneStatus(),
                                    myStatus.getVideoStatus(),
                                    myStatus.getLiveChatStatus(),
                                    myStatus.isAwayStatus() ? "true"
                                            : "false")
                                    .compose(bindToLifecycle())
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(response -> {
                                        if (response.isSuccess()) {
                                            myStatus = response.getData();
                                        }
                                    }, throwable -> {
                                    }));
                        })
                        .show();
                messageEditText.clearFocus();
                ((BaseActivity) getActivity()).hideKeyBoard();
                return false;
            } else {
                if (validateResponse == null) {
                    validateToAllowSend(true);
                    return true;
                } else {
                    if (validateResponse.isValidate()) {
                        return true;
                    } else {
                        showCloseAlert(null, validateResponse.getMessage());
                        messageEditText.clearFocus();
                        ((BaseActivity) getActivity()).hideKeyBoard();
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Reads the role from preferences at call time. In the user role the support chat returns true
     * directly; checkConditions would also return true there, so both branches end with the same
     * verdict.
     */
    private boolean validateBeforeInput() {
        if (userPreferences.isUser()) {
            if (isSupportChat) {
                return true;
            }

            return checkConditions();
        } else {
            return checkConditions();
        }
    }

    /**
     * Fetches and caches the send verdict for this conversation. With showAlert true it shows the
     * blocked dialog or the not-valid message, the blocked case first. The progress dialog is
     * dismissed on completion whether or not this call showed it. A failed request leaves the
     * previous verdict in place.
     */
    private void validateToAllowSend(boolean showAlert) {
        mSubscriptionList.add(apiClient.checkConditionsForSendMessage("YOUR_APP_ID",
                10,
                userPreferences.restoreAccessToken(),
                mUserId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        validateResponse = response.getData();
                        if (showAlert) {
                            if (validateResponse.isBlocked()) {
                                messageEditText.clearFocus();
                                ((BaseActivity) getActivity()).hideKeyBoard();
                                showBlockedAdvisorsDialog(validateResponse.getBlockedErrorMessage());
                            } else {
                                if (!validateResponse.isValidate()) {
                                    messageEditText.clearFocus();
                                    ((BaseActivity) getActivity()).hideKeyBoard();
                                    showMessageOK(validateResponse.getMessage(), null);
                                }
                            }
                        }
                    }
                }, throwable -> {
                }));
    }

    /**
     * Sets the first visibility by role: the user role shows the counter, cost and either support
     * tips or the balance; the other role shows the Paid and Free tabs and the messages-left
     * panel. getPsychicStatus can later hide more of these in the other role.
     */
    private void initialView() {
        if (mIsUser) {
            counterTextView.setVisibility(View.VISIBLE);
            messageCostTextView.setVisibility(View.VISIBLE);
            operatorOptionLayout.setVisibility(View.GONE);
            operatorBalanceLayout.setVisibility(View.GONE);
            if (isSupportChat) {
                supportTipsLayout.setVisibility(View.VISIBLE);
                clientBalanceLayout.setVisibility(View.GONE);
                messageCostTextView.setVisibility(View.GONE);
            } else {
                supportTipsLayout.setVisibility(View.GONE);
                clientBalanceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            counterTextView.setVisibility(View.GONE);
            messageCostTextView.setVisibility(View.GONE);
            tab1TextView.setText("Paid");
            tab2TextView.setText("Free");
            operatorOptionLayout.setVisibility(View.VISIBLE);
            operatorBalanceLayout.setVisibility(View.VISIBLE);
            clientBalanceLayout.setVisibility(View.GONE);
            supportTipsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the other party's profile and fills the toolbar through handleUserProfile. In both
     * roles doOnCompleted then refreshes the send verdict silently, so a later tap is judged
     * against fresh data.
     */
    private void getUserProfile() {
        if (mIsUser) {
            mSubscriptionList.add(apiClient.getPsychicProfile("YOUR_APP_ID", apiClient.version, mUserId)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> validateToAllowSend(false))
                    .subscribe(response -> {
                        if (response.isSuccess()) {
                            psychicProfile = response.getData();

                            // Formats the current and last message cost with a factor of 1.0 and
                            // the "mesg. " suffix; the same text is used for the toolbar and the
                            // cost line.
                            Spannable messageCost = Utils.formatCost(getActivity(),
                                    psychicProfile.getMessageCost(), psychicProfile.getLastMessageCost(), 1.0f, "mesg. ");

                            handleUserProfile(response.getData().getId(),
                                    response.getData().getName(),
                                    response.getData().getAvatarImage(),
                                    response.getData().getStatus(),
                                    psychicProfile.getMaxCharacters(),
                                    messageCost,
                                    response.getData().getGender(),
                                    response.getData().getPhoneStatus());

                            maxRecordingDuration = psychicProfile.getMaximumRecordingDuration();

                            // The menu may not be prepared yet; in that case the call items stay
                            // hidden until a later profile load finds the menu.
                            if (callMenu != null) {
                                MenuItem call = callMenu.findItem(R.id.menuCall);
                                if (call != null) {
                                    call.setVisible(!psychicProfile.isPhoneDisabled());
                                }

                                MenuItem videoCall = callMenu.findItem(R.id.menuVideoCall);
                                if (videoCall != null) {
                                    videoCall.setVisible(!psychicProfile.isVideoDisabled());
                                }
                            }

                            // The overlay blocks the input row only for an inactive profile
                            // outside the support chat; tapping it shows the inactive message.
                            if (isSupportChat || !psychicProfile.getStatus().equals("Inactive")) {
                                overlayInputView.setVisibility(View.GONE);
                            } else {
                                overlayInputView.setVisibility(View.VISIBLE);
                            }
                        }
                    }, throwable -> {
                    }));
        } else {
            // Started first so myStatus is likely set when the client profile arrives; the
            // new-customer prompt needs both and is retried from each callback.
            getPsychicStatus();

            mSubscriptionList.add(apiClient.getClientProfile("YOUR_APP_ID", apiClient.version,
                            userPreferences.restoreAccessToken(),
                            mUserId)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> validateToAllowSend(false))
                    .subscribe(response -> {
                        if (response.isSuccess()) {
                            ClientProfile data = response.getData();
                            List<String> info = new ArrayList<>();
                            info.add(data.getDateOfBirth());

                            if (!Strings.isNullOrEmpty(data.getGender())) {
                                // A gender of "1" shows as Male and any other non-empty value as
                                // Female. Example: a gender of "1" and a country give "DOB: "
                                // followed by the birth date, Male and the country, joined with
                                // commas.
                                info.add(data.getGender().equals("1") ? "Male" : "Female");
                            }

                            if (!Strings.isNullOrEmpty(data.getCountry())) {
                                info.add(data.getCountry());
                            }

                            SpannableString infoText = new SpannableString("DOB: " + TextUtils.join(", ", info));

                            // The other role gets a fixed limit of 10 * 1000 = 10000 characters,
                            // and a null status, so handleUserProfile sets no avatar border.
                            handleUserProfile(response.getData().getId(),
                                    response.getData().getName(),
                                    response.getData().getAvatarImage(),
                                    null,
                                    10 * 1000,
                                    infoText,
                                    response.getData().getGender(), null);

                            mClientProfile = data;
                            handleNewCustomerPrompt();
                            // Runs after handleUserProfile, which sets the custom toolbar layout
                            // this method searches.
                            toggleVerifiedImageView(mClientProfile.isVerified());
                        }
                    }, throwable -> {
                    }));
        }
    }

    /**
     * Shows or hides the verified badge in the current custom toolbar view; it does nothing when
     * there is no action bar, no custom view, or the layout has no view with that id.
     */
    private void toggleVerifiedImageView(boolean isVerified) {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            View customView = actionBar.getCustomView();

            if(customView != null) {
                ImageView verifiedImageView = customView.findViewById(R.id.verifiedImageView);

                if(verifiedImageView != null) {
                    verifiedImageView.setVisibility(isVerified ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Prompts the other role about a new customer. It needs the client profile, own status with an
     * id other than 2832, and at least one loaded message, so it is called from each callback that
     * supplies one of these, and whichever arrives last shows it.
     */
    private void handleNewCustomerPrompt() {
        if (!mIsUser && mClientProfile != null && mClientProfile.isNewCustomer() &&
                !Strings.isNullOrEmpty(mClientProfile.getNewCustomerPromptMessage())
        ) {
            if (myStatus != null && myStatus.getId() != 2832 &&
                    dataSource.size() > 0) {
                int index = 0;

                // Returns as soon as an answer is found at index 1 or later. Example: [question,
                // answer] returns with no prompt, while [answer, question] shows it, because an
                // answer at index 0 does not stop the loop.
                for (ChatMessage message : dataSource) {
                    if (message.getType().equals(ChatMessage.TYPE_ANSWER)) {
                        if (index > 0) {
                            return;
                        }
                    }

                    index++;
                }

                if (newCustomerAlert == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                            .setMessage(mClientProfile.getNewCustomerPromptMessage())
                            .setTitle("New Customer")
                            .setPositiveButton(android.R.string.ok, null);
                    builder.setCancelable(false);
                    newCustomerAlert = builder.create();

                    newCustomerAlert.show();
                } else if (!newCustomerAlert.isShowing()) {
                    newCustomerAlert.show();
                }
            }
        }
    }

    /**
     * Caches the own status used by checkConditions, sendButtonClick and isAllowDeleteMessage. The
     * id 2832 hides every info panel and sets isPaid false, which turns off the messages-left and
     * minimum-length checks.
     */
    private void getPsychicStatus() {
        mSubscriptionList.add(apiClient.getPsychicStatus("YOUR_APP_ID", apiClient.version,
                userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    myStatus = response.getData();
                    if (myStatus.getId() == 2832) {
                        clientBalanceLayout.setVisibility(View.GONE);
                        operatorOptionLayout.setVisibility(View.GONE);
                        supportTipsLayout.setVisibility(View.GONE);
                        operatorBalanceLayout.setVisibility(View.GONE);
                        isPaid = false;
                    } else {
                        handleNewCustomerPrompt();
                    }
                }, throwable -> {
                }));
    }

    /**
     * Fills the custom toolbar and the input limit from a loaded profile. setCustomActionBar runs
     * first so the lookups below find views in the newly set layout. The new length filter cuts
     * any longer text already typed, and the counter is refreshed for the new limit.
     */
    private void handleUserProfile(int userId, String name, String avatar,
                                   String status, final int maxCharacters,
                                   Spannable messageCost, String gender,
                                   String phoneStatus) {
        setCustomActionBar();

        this.maxCharacters = maxCharacters;
        messageEditText.setFilters(new InputFilter[]
                {new InputFilter.LengthFilter(this.maxCharacters)});
        messageEditTextChanged();

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        mStatus = status;
        mUserName = name;
        mGender = gender;

        if (actionBar != null) {
            View customView = actionBar.getCustomView();

            if (customView != null) {
                CircleImageView photoImageView = customView.findViewById(R.id.userPhotoImageView);

                if (photoImageView != null) {
                    Glide.with(getActivity()).load(avatar).into(photoImageView);
                    // The avatar opens the psychic profile in the user role, unless the chat is
                    // the support chat (ignored) or the profile is inactive (message shown); in
                    // the other role it opens the client profile.
                    photoImageView.setOnClickListener(v -> {
                        if (userPreferences.isUser()) {
                            if(isSupportChat) {
                                return;
                            }

                            if (!psychicProfile.getStatus().equals("Inactive")) {
                                PsychicProfileFragment fragment = PsychicProfileFragment.newInstance(mUserId, 0);
                                navigateToFragment(fragment, true, PsychicProfileFragment.TAG);
                            } else {
                                showMessageOK(getString(R.string.inactive_title),
                                        getString(R.string.no_more_active_pls), null);
                            }
                        } else {
                            ClientProfileFragment fragment = ClientProfileFragment.newInstance(mUserId);
                            navigateToFragment(fragment, true, ClientProfileFragment.TAG);
                        }
                    });

                    if (status != null) {
                        // Teal when either the chat or the phone status is "Online"; every other
                        // value gets gray, since both remaining branches set the same color.
                        if (status.equals("Online") || phoneStatus.equals("Online")) {
                            photoImageView.setBorderColor(getResources().getColor(R.color.colorTeal));
                        } else if (status.equals("Away") ||
                                status.equals("Inactive")) {
                            photoImageView.setBorderColor(getResources().getColor(R.color.colorGray));
                        } else {
                            photoImageView.setBorderColor(getResources()
                                    .getColor(R.color.colorGray));
                        }
                    }
                }

                TextView userNameTextView = customView.findViewById(R.id.userNameTextView);

                if (userNameTextView != null) {
                    // The id 2832 replaces the name with the live support string.
                    if (mUserId == 2832) {
                        userNameTextView.setText(getString(R.string.live_support));
                    } else {
                        userNameTextView.setText(name);
                    }
                }

                TextView infoTextView = customView.findViewById(R.id.infoTextView);
                if (infoTextView != null) {
                    // The info line is hidden in the support chat and set only in the other role,
                    // where it carries the client's details; in the user role it is left as the
                    // layout provides it.
                    if (isSupportChat) {
                        infoTextView.setVisibility(View.GONE);
                    } else if (!mIsUser) {
                        infoTextView.setText(messageCost);
                    }
                }

                messageCostTextView.setText(messageCost);
                // The other party's id is stored as the toolbar view's tag.
                customView.setTag(userId);
            }
        }
    }

    /**
     * Loads the next page by adding 25 to the window, only when online, when more messages exist
     * than are shown, and when no load is running. Offline it only stops the spinner.
     */
    public void refreshItems() {
        if (Utils.isNetworkAvailable(getActivity())) {
            if (messageToShow < totalMessages) {
                //Skip while a fetch is already running
                if (!mIsUpdatingMessage) {
                    swipeRefreshLayout.setRefreshing(true);
                    getExchangeMessage(messageToShow += 25);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Deletion is off in the support chat and when the own status id is 2832. In the user role
     * myStatus is never loaded, so deletion is on for every chat except support.
     */
    private boolean isAllowDeleteMessage() {
        if(isSupportChat) {
            return false;
        }

        return myStatus == null || myStatus.getId() != 2832;
    }

    /**
     * Loads the newest limit messages and decides what changed. The loaded items are reversed, so
     * the server's first item sits at the end, where scrollToPosition(size - 1) lands. With no
     * adapter yet, this is the first load; a changed total count means a new message; an equal
     * count is a load-more if the list grew, or else a possible read-state change.
     */
    private void getExchangeMessage(int limit) {
        mIsUpdatingMessage = true;

        //Show progress only on the first load while the UI is hidden
        if (rootLayout.getVisibility() == View.INVISIBLE) {
            progressDialog.show();
        }

        mSubscriptionList.add(apiClient.getChatMessageList("YOUR_APP_ID",
                        10,
                        userPreferences.restoreAccessToken(),
                        mUserId,
                        1,
                        limit,
                        1)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    swipeRefreshLayout.setRefreshing(false);
                })
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        int oldSize = dataSource.size();
                        ChatMessage lastMessage = null;
                        // The old total is saved before the new count is read so the two can be
                        // compared below.
                        oldTotalMessages = totalMessages;

                        if (!dataSource.isEmpty()) {
                            lastMessage = dataSource.get(dataSource.size() - 1);
                        }

                        totalMessages = response.getData().getTotalCount();
                        List<ChatMessage> rawDataSource = new ArrayList<>();

                        List<ChatMessage> items = response.getData().getItems();
                        for (int i = items.size() - 1; i >= 0; i--) {
                            rawDataSource.add(items.get(i));
                        }

                        boolean needNotifyItem = false;

                        // Only in the user role: when the newest shown message is a question with
                        // the same id in the new list but a different read flag, the list must be
                        // rebound even though nothing was added.
                        if (!rawDataSource.isEmpty() && mIsUser && lastMessage != null) {
                            if (lastMessage.getType().equals(ChatMessage.TYPE_QUESTION)) {
                                ChatMessage rawLastMessage = rawDataSource.get(rawDataSource.size() - 1);

                                if (rawLastMessage.getId().equals(lastMessage.getId())) {
                                    if (rawLastMessage.isRead() != lastMessage.isRead()) {
                                        needNotifyItem = true;
                                    }
                                }
                            }
                        }

                        dataSource = rawDataSource;

                        if (adapter == null) {
                            adapter = new ChatMessageAdapter();
                            recyclerView.setAdapter(adapter);
                            adapter.setDataSource(dataSource, this, isAllowDeleteMessage());
                            // Opens at the newest message and marks the conversation read.
                            mLinearLayoutManager.scrollToPosition(dataSource.size() - 1);
                            markAsRead();
                        } else {
                            if (totalMessages != oldTotalMessages) { //Have new message
                                adapter.setDataSource(rawDataSource, this, isAllowDeleteMessage());

                                // While the refresh spinner is running, the user is paging or
                                // pulling, so the position is kept instead of jumping to the
                                // newest message.
                                if (!swipeRefreshLayout.isRefreshing()) {
                                    mLinearLayoutManager.scrollToPosition(dataSource.size() - 1);
                                }
                                playSound();
                                fetchBalanceOrMessageLeft();
                                markAsRead();
                            } else { //Load more
                                // A fresh adapter is set and the old top item is kept in view.
                                // Example: oldSize 25, new size 50, first visible 0 gives position
                                // 25, the message that was at the top before the load.
                                if (rawDataSource.size() > oldSize) {
                                    int firstVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition();
                                    adapter = new ChatMessageAdapter();
                                    recyclerView.setAdapter(adapter);
                                    adapter.setDataSource(dataSource, this, isAllowDeleteMessage());

                                    int shiftedPosition = dataSource.size() - oldSize + firstVisiblePosition;
                                    if (shiftedPosition < dataSource.size() && shiftedPosition >= 0)
                                        mLinearLayoutManager.scrollToPosition(shiftedPosition);

                                    // Confirms the window size that produced this list;
                                    // refreshItems already raised messageToShow before the
                                    // request.
                                    messageToShow = limit;
                                    fetchBalanceOrMessageLeft();
                                    markAsRead();
                                } else {
                                    if (needNotifyItem) {
                                        adapter.setDataSource(dataSource, this, isAllowDeleteMessage());
                                    }

                                    // Re-attaches the existing adapter if the list has none.
                                    if (recyclerView.getAdapter() == null) {
                                        recyclerView.setAdapter(adapter);
                                    }
                                }
                            }
                        }

                        // The first successful load reveals the hidden UI. When loads fail, the UI
                        // stays hidden until a later load succeeds.
                        if (rootLayout.getVisibility() == View.INVISIBLE) {
                            rootLayout.setVisibility(View.VISIBLE);
                        }
                        if (progressDialog.isShowing()) progressDialog.dismiss();

                        // The duration from each message load replaces the one from the profile.
                        maxRecordingDuration = response.getData().getMaximumRecordingDuration();

                        if (!mIsUser) {
                            handleNewCustomerPrompt();
                        }
                    }

                    mIsUpdatingMessage = false;
                    swipeRefreshLayout.setRefreshing(false);
                }, throwable -> {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    mIsUpdatingMessage = false;
                    swipeRefreshLayout.setRefreshing(false);
                }));
    }

    /**
     * The user role refreshes the balance used by checkConditions' cost check and shows it with
     * three decimals. The other role refreshes the replies left and the minimum reply length.
     * Example: 2 gives "2 Messages" and 1 gives "1 Message". Failures leave the cached values
     * unchanged.
     */
    private void fetchBalanceOrMessageLeft() {
        if (mIsUser) {
            mSubscriptionList.add(apiClient.getBalance("YOUR_APP_ID",
                            10,
                            userPreferences.restoreAccessToken())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            userBalance = response.getData().getBalance();
                            clientBalanceTextView.setText(getString(R.string.chat_balance,
                                    Utils.formatCurrencyThreeDecimals(getActivity(), userBalance)));
                        }
                    }, throwable -> {
                    }));
        } else {
            mSubscriptionList.add(apiClient.getMessagesLeft("YOUR_APP_ID",
                            10,
                            userPreferences.restoreAccessToken(),
                            mUserId)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            messageLeft = response.getData().getMessageLeft();
                            String text = String.valueOf(messageLeft) +
                                    (messageLeft > 1 ? " Messages" : " Message");
                            operatorBalanceTextView.setText(text);
                            minCharactersInReply = response.getData().getMinCharactersInReply();
                        }
                    }, throwable -> {
                    }));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflated only when onCreate enabled the options menu, which is the user role outside the
        // support chat.
        inflater.inflate(R.menu.live_chat, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Both call items start hidden on each prepare; the profile callback decides whether to
        // show them.
        menu.findItem(R.id.menuCall).setVisible(false);
        menu.findItem(R.id.menuVideoCall).setVisible(false);

        callMenu = menu;
    }

    /**
     * A call or video call goes through validatePhoneCall with true for phone and false for video,
     * and only in the user role with an active loaded profile; otherwise the inactive message is
     * shown. The method returns false, so the selection is not reported as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        switch (id) {
            case R.id.menuCall:
                if (mIsUser) {
                    if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                        validatePhoneCall(psychicProfile.getId(), true);
                    } else {
                        showMessageOK(getString(R.string.inactive_title),
                                getString(R.string.no_more_active_pls), null);
                    }
                }
                break;
            case R.id.menuVideoCall:
                if (mIsUser) {
                    if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                        validatePhoneCall(psychicProfile.getId(), false);
                    } else {
                        showMessageOK(getString(R.string.inactive_title),
                                getString(R.string.no_more_active_pls), null);
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * The overlay is visible only over an inactive profile's input row, so tapping it explains why
     * input is blocked.
     */
    @OnClick(R.id.overlayInputView)
    protected void overlayInputViewClick(View view) {
        showMessageOK(getString(R.string.inactive_title),
                getString(R.string.no_more_active_pls), null);
    }

    @Override
    public void onPause() {
        // Stops the timer before the fragment pauses.
        cancelTimer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Restores the action bar and saves the draft while the bound views still exist.
        resetUI();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // resetUI runs here as well as in onDestroyView, so the action bar reset and the draft
        // save can happen twice.
        cancelTimer();
        resetUI();

        //Dispose keyboard listener
        if (mUnregistrar != null) {
            mUnregistrar.unregister();
        }

        // Undoes the registration made in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The loads are posted to the main looper, so they run after onResume and the toolbar
        // shadow call have returned.
        new Handler().post(() -> {
            // The important-message prompt is for the user role only, outside the chat with id
            // 2832, and until the user has ticked "don't show".
            if (mIsUser && mUserId != 2832) {
                if (!userPreferences.getBoolean("hideImportantMessagePrompt")) {
                    loadAppSettings();
                }
            }

            getUserProfile();
            fetchBalanceOrMessageLeft();
            getExchangeMessage(messageToShow);

            // Runs in the same posted block as the loads; restoreMessage only fills an empty
            // field, so text still in the field is kept.
            restoreMessage();
        });
        super.onResume();

        if (mIsUser) showToolbarShadow();
    }

    /**
     * Undoes setCustomActionBar: the custom view is turned off and the title shown, with the up
     * arrow only while the back stack has entries. The draft is saved at the end.
     */
    private void resetUI() {
        //Cancel
        cancelTimer();

        //Hide view
        ActionBar actionBar = getPsychicActivity().getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            if (getPsychicActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            }
        }

        //Save message
        saveMessage();
    }

    /**
     * The null check lets onPause, resetUI and onDestroy all call this in any order.
     */
    private void cancelTimer() {
        if (mUpdateMessageTimer != null) {
            mUpdateMessageTimer.cancel();
            mUpdateMessageTimer.purge();
            mUpdateMessageTimer = null;
        }
    }

    /**
     * Picks the avatar toolbar for the user role outside the support chat and the client toolbar
     * otherwise, then stretches the custom view to the toolbar's full width and height.
     */
    private void setCustomActionBar() {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (mIsUser && !isSupportChat) {
                actionBar.setCustomView(R.layout.avatar_toolbar);
            } else {
                actionBar.setCustomView(R.layout.client_avatar_toolbar);
            }

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.MATCH_PARENT,
                    Toolbar.LayoutParams.MATCH_PARENT);

            actionBar.getCustomView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Stores the field's current text under the own user id as sender and mUserId as receiver,
     * overwriting the text of the first matching row or creating a new one. An empty field is
     * stored too, so a sent message leaves an empty draft. Failures are printed and ignored.
     */
    private void saveMessage() {
        try {
            UserDataTable userDataTable = userPreferences.getUserData();
            List<ChatMessageDataTable> dataTableList = ChatMessageDataTable.find(ChatMessageDataTable.class,
                    "sender_id = ? and receiver_id = ?", String.valueOf(userDataTable.getUserId()), String.valueOf(mUserId));
            ChatMessageDataTable chatMessageDataTable;
            if (dataTableList.size() > 0) {
                chatMessageDataTable = dataTableList.get(0);
                chatMessageDataTable.setMessage(String.valueOf(messageEditText.getText()));
            } else {
                chatMessageDataTable = new ChatMessageDataTable(String.valueOf(messageEditText.getText()),
                        userDataTable.getUserId(), mUserId);
            }
            chatMessageDataTable.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the field from the first saved row for this pair only when the field is empty.
     * Failures are printed and ignored.
     */
    private void restoreMessage() {
        try {
            List<ChatMessageDataTable> dataTableList = ChatMessageDataTable.find(ChatMessageDataTable.class,
                    "sender_id = ? and receiver_id = ?", String.valueOf(userPreferences.getUserData().getUserId()), String.valueOf(mUserId));
            if (dataTableList.size() > 0 && Strings.isNullOrEmpty(String.valueOf(messageEditText.getText()))) {
                messageEditText.setText(dataTableList.get(0).getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UI
     */

    @OnClick(R.id.tab1TextView)
    public void tab1TextViewClick() {
        // Paid tab: in the other role it shows the replies-left panel and sets isPaid. It warns
        // only when no replies are left and the field already has focus; otherwise the next tap is
        // checked by checkConditions. The tab styling runs in both roles.
        if (!mIsUser) {
            operatorBalanceLayout.setVisibility(View.VISIBLE);
            isPaid = true;

            if (messageLeft == 0 && messageEditText.isFocused()) {
                showMessageOK(getString(R.string.op_no_balance),
                        getString(R.string.op_no_balance_desc), null);
                messageEditText.clearFocus();
                getPsychicActivity().hideKeyBoard();
            }
        }

        tab1TextView.setAlpha(1.0f);
        tab1Layout.setBackground(getResources().getDrawable(R.drawable.tab_bg_selected));

        tab2TextView.setAlpha(0.7f);
        tab2Layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Free tab: in the other role it hides the replies-left panel, clears isPaid so replies skip
     * the balance and length checks, and shows the free-message notice.
     */
    @OnClick(R.id.tab2TextView)
    public void tab2TextViewClick() {
        if (!mIsUser) {
            operatorBalanceLayout.setVisibility(View.GONE);
            isPaid = false;

            showMessageOK(getString(R.string.free_msg), null);
        }

        tab1TextView.setAlpha(0.7f);
        tab1Layout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        tab2TextView.setAlpha(1.0f);
        tab2Layout.setBackground(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    @OnClick(R.id.buyCreditButton)
    public void buyCreditButtonClick() {
        if (mIsUser) {
            getPsychicActivity().hideKeyBoard();
            BalanceFragment fragment = BalanceFragment.newInstance(0);
            navigateToFragment(fragment, true, BalanceFragment.TAG);
        }
    }

    /**
     * Updates the counter and the send button color on each edit and after the limit changes.
     * Example: a limit of 300 with 120 characters typed shows 180 followed by the characters-left
     * text; an empty field shows the maximum-allowed text and a gray button.
     */
    @OnTextChanged(R.id.messageEditText)
    public void messageEditTextChanged() {
        counterTextView.setText(String.format(Locale.getDefault(), "%d %s",
                maxCharacters - messageEditText.getText().length(), getString(R.string.characters_left)));

        if (!messageEditText.getText().toString().equals("")) {
            sendButton.setColorFilter(getResources().getColor(R.color.colorPrimary));
        } else {
            sendButton.setColorFilter(getResources().getColor(R.color.grayButton));
            counterTextView.setText(getString(R.string.max_characters_allowed, String.valueOf(maxCharacters)));
        }
    }

    @OnClick(R.id.messageEditText)
    protected void messageEditTextClick() {
        checkConditions();
    }

    /**
     * Posted so the scroll runs after the current callback returns; it does nothing when no
     * messages are loaded or the list has no layout manager yet.
     */
    public void scrollToLastMessage() {
        if (!dataSource.isEmpty() && mLinearLayoutManager != null) {
            new Handler().post(() -> recyclerView.scrollToPosition(dataSource.size() - 1));
        }
    }

    /**
     * Sends the trimmed field text. In the other role, outside own id 2832, a paid reply below the
     * minimum is refused; example: a minimum of 100 and 80 trimmed characters shows the error and
     * sends nothing. A text made of one animated emoji is sent as its code point with type
     * "emoji"; empty text is dropped by attemptSend.
     */
    @OnClick(R.id.sendButton)
    public void sendButtonClick() {
        String text = messageEditText.getText().toString().trim();

        if (!mIsUser && myStatus != null && myStatus.getId() != 2832) {
            if (text.length() < minCharactersInReply && isPaid) {
                showMessageOK("Reply can not be less than " + minCharactersInReply + " characters.", null);
                return;
            }
        }

        if (EmojiChecker.isSingleAnimatedEmoji(text)) {
            String unicodePoint = EmojiChecker.getUnicodePoint(text);
            if(!Strings.isNullOrEmpty(unicodePoint)) {
                attemptSend(unicodePoint, "emoji", null, null, null);
                return;
            }
        }

        attemptSend(text, "text", null, null, null);
    }

    /**
     * Common function
     */

    private void markAsRead() {
        // Marks the conversation read. Any response makes the user role refresh its badges; the
        // activity check covers a response that arrives after the fragment has left its activity.
        mSubscriptionList.add(apiClient.markAsRead("YOUR_APP_ID",
                        10,
                        userPreferences.restoreAccessToken(),
                        mUserId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (getPsychicActivity() != null) {
                        if (userPreferences.isUser()) {
                            getPsychicActivity().updateBadges();
                        }
                    }
                }, throwable -> {
                }));

    }

    /**
     * Shows photoFile in a crop dialog with a caption field. autoDismiss is off, so each button
     * closes the dialog itself. On send, the cropped bitmap is written as JPEG at quality 90 to a
     * new file and uploaded as the "attachment" part with the caption as text. A null crop sends
     * nothing, and an IOException is shown to the user.
     */
    private void attemptSendImage() {
        if (photoFile != null) {
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.upload_attachment)
                    .positiveText(R.string.send)
                    .negativeText(R.string.cancel)
                    .customView(R.layout.view_upload_photo, true)
                    .autoDismiss(false)
                    .onPositive((d, which) -> {
                        TextInputEditText descriptionEditText = d.getCustomView()
                                .findViewById(R.id.captainTextView);
                        d.dismiss();

                        try {
                            // photoFile is pointed at the new output file here; the crop view
                            // already loaded the earlier photoFile when the dialog opened.
                            photoFile = createImageFile();
                            Bitmap cropBitmap = ((CropImageView) d.getCustomView()
                                    .findViewById(R.id.cropImageView)).getCroppedImage();
                            if (cropBitmap != null) {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                byte[] byteArray = bytes.toByteArray();
                                try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                                    fos.write(byteArray);
                                    fos.flush();
                                }

                                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.
                                        fromFile(photoFile).toString());

                                // The MIME type comes from the new file's extension, so it matches
                                // the JPEG written above only when createImageFile gives the file
                                // a matching extension.
                                MediaType mediaType = MediaType.parse(MimeTypeMap.getSingleton().
                                        getMimeTypeFromExtension(extension));
                                RequestBody fileBody = RequestBody.create(mediaType, photoFile);

                                MultipartBody.Part fileToUpload = MultipartBody.Part
                                        .createFormData("attachment",
                                                photoFile.getName(),
                                                fileBody);

                                attemptSend(descriptionEditText.getText().toString(), "image",
                                        fileToUpload, null, null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessageOK(e.getMessage(), null);
                        }
                    })
                    .onNegative((d, which) -> d.dismiss())
                    .show();

            CropImageView cropImageView = dialog.getCustomView().findViewById(R.id.cropImageView);
            cropImageView.setImageUriAsync(Uri.fromFile(photoFile));
        }
    }

    /**
     * Previews a gallery image with a caption field. On send it posts type "image" with no file
     * part, passing the gallery's style key and image id instead.
     */
    private void attemptSendPhotoGallery(String imageUrl, String imageStyleKey, String imageId) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.send_photo)
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .customView(R.layout.view_send_photo_gallery, true)
                .autoDismiss(false)
                .onPositive((d, which) -> {
                    TextInputEditText descriptionEditText = d.getCustomView()
                            .findViewById(R.id.captainTextView);
                    d.dismiss();
                    attemptSend(descriptionEditText.getText().toString(), "image", null, imageStyleKey, imageId);
                }).onNegative((d, which) -> d.dismiss())
                .show();

        ImageView imageView = dialog.getCustomView().findViewById(R.id.imageView);
        Glide.with(getActivity()).load(imageUrl).into(imageView);
    }

    /**
     * Sends one message and refreshes on success. Text needs a non-empty body; audio, image and
     * emoji are sent whatever the text; any other type is ignored without feedback. The send
     * button is disabled until the request completes or fails, so a double tap cannot send twice.
     */
    private void attemptSend(String text, String type, MultipartBody.Part fileToUpload,
                             String imageStyleKey, String imageId) {
        if ((!text.equals("") && type.equalsIgnoreCase("text")) || type.equalsIgnoreCase("audio") ||
                type.equalsIgnoreCase("image") || type.equalsIgnoreCase("emoji")) {
            sendButton.setEnabled(false);
            progressDialog.show();

            Observable<SendMessageResponse> observable;

            // The user role sends a question that can carry the gallery style key and image id;
            // the other role sends an answer marked "paid" or "free" and has no gallery fields.
            if (mIsUser) {
                observable = apiClient.sendQuestion(RequestBody.create(TEXT_MIME, "YOUR_APP_ID"),
                        RequestBody.create(TEXT_MIME, String.valueOf(10)),
                        RequestBody.create(TEXT_MIME, userPreferences.restoreAccessToken()),
                        RequestBody.create(TEXT_MIME, String.valueOf(mUserId)),
                        RequestBody.create(TEXT_MIME, text),
                        RequestBody.create(TEXT_MIME, type),
                        fileToUpload,
                        imageStyleKey != null ? RequestBody.create(TEXT_MIME, imageStyleKey) : null,
                        imageId != null ? RequestBody.create(TEXT_MIME, imageId) : null
                );
            } else {
                observable = apiClient.sendAnswer(RequestBody.create(TEXT_MIME, "YOUR_APP_ID"),
                        RequestBody.create(TEXT_MIME, String.valueOf(10)),
                        RequestBody.create(TEXT_MIME, userPreferences.restoreAccessToken()),
                        RequestBody.create(TEXT_MIME, String.valueOf(mUserId)),
                        RequestBody.create(TEXT_MIME, text),
                        RequestBody.create(TEXT_MIME, isPaid ? "paid" : "free"),
                        RequestBody.create(TEXT_MIME, type),
                        fileToUpload);
            }

            mSubscriptionList.add(observable.compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                        progressDialog.dismiss();
                        sendButton.setEnabled(true);
                    })
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            messageEditText.setText("");
                            // The window grows by one so the reload still holds the same older
                            // messages plus the new one. Example: 25 becomes 26.
                            messageToShow++;
                            fetchBalanceOrMessageLeft();
                            getExchangeMessage(messageToShow);
                            // The field is made unfocusable again, so the next tap goes through
                            // validateBeforeInput before the keyboard opens.
                            messageEditText.clearFocus();
                            messageEditText.setFocusable(false);
                            messageEditText.setFocusableInTouchMode(false);
                            getPsychicActivity().hideKeyBoard();

                            if (!userPreferences.isUser()) {
                                getPsychicActivity().updateBadges();
                            }
                        } else {
                            // A failed response keeps the typed text and shows the server's error
                            // message.
                            showCloseAlert(null, response.getErrorMessage());
                        }
                    }, throwable -> {
                        sendButton.setEnabled(true);
                        progressDialog.dismiss();
                    }));
        }
    }

    public void playSound() {
        //TODO: play sound
    }

    /**
     * Layout manager used by the chat list; if a layout pass throws IndexOutOfBoundsException, the
     * error is logged and that pass is abandoned instead of crashing.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            //Swallow index errors raised by RecyclerView during layout
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds the emoji popup over rootLayout, attached to the input field, and switches the emoji
     * button icon while it is shown. Only the other role also gets the image picker popup; picked
     * images are either sent at once or opened in the crop dialog.
     */
    private void setUpEmojiPopup() {
        animatedEmojiPopup = AnimatedEmojiPopup.Builder.fromRootView(getChildFragmentManager(), rootLayout).setOnEmojiPopupShownListener(() -> {
            emojiButton.setImageResource(R.drawable.ic_keyboard);
        }).setOnEmojiPopupDismissListener(() -> {
            emojiButton.setImageResource(R.drawable.emoji_compat_category_people);
        }).build(messageEditText);

        if(!mIsUser) {
            imagePickerPopup = ImagePickerPopup.Builder.fromRootView(getChildFragmentManager(), rootLayout)
                    .build(messageEditText);

            imagePickerPopup.setOnActionClickListener(new ImagePickerPopup.OnActionClickListener() {
                @Override
                public void onSend(Uri uri) {
                    // A picked image is sent at once with empty text as the "attachment" part;
                    // when no MIME type is known for its extension, nothing is sent.
                    if (uri != null && getActivity() != null) {
                        getPsychicActivity().hideKeyBoard();
                        photoFile = new File(getRealPathFromURI(getActivity(), uri ));
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.
                                fromFile(photoFile).toString());
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if(mimeType != null) {
                            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), photoFile);
                            MultipartBody.Part fileToUpload = MultipartBody.Part
                                    .createFormData("attachment",
                                            photoFile.getName(),
                                            fileBody);

                            attemptSend("", "image",
                                    fileToUpload, null, null);
                        }
                    }
                }

                @Override
                public void onEdit(Uri uri) {
                    // Editing routes the picked image through the crop dialog instead of sending
                    // it directly.
                    if (uri != null) {
                        getPsychicActivity().hideKeyBoard();
                        photoFile = new File(getRealPathFromURI(getActivity(), uri ));
                        attemptSendImage();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @OnClick(R.id.emojiButton)
    protected void emojiButtonClick(View view) {
        // The image picker is closed first so only one popup is open, and nothing opens when input
        // is refused.
        if (validateBeforeInput()) {
            if(imagePickerPopup != null) {
                imagePickerPopup.dismiss();
            }

            animatedEmojiPopup.toggle();
        }
    }

    @OnClick(R.id.attachmentButton)
    protected void attachmentButtonClick(View view) {
        showOptionDialog();
    }

    @OnClick(R.id.recordImageView)
    protected void recordImageViewClick(View view) {
        if (validateBeforeInput()) {

            // The recorder gets the current maximum duration, which is 0 until the profile or a
            // message load has supplied one.
            startActivityForResult(AudioRecorderActivity.getInstance(getActivity(), maxRecordingDuration),
                    REQUEST_AUDIO_RECORD);
        }
    }

    /**
     * After the input checks, the user role opens the photo gallery activity, while the other role
     * closes the emoji popup and toggles the image picker.
     */
    private void showOptionDialog() {
        if(validateBeforeInput()) {
            if(mIsUser) {
                getPsychicActivity().hideKeyBoard();
                startActivityForResult(ClientPhotoGalleryActivity.getInstance(getContext()),
                        REQUEST_CLIENT_PHOTO_GALLERY);
            } else {
                animatedEmojiPopup.dismiss();

                if(imagePickerPopup != null) {
                    imagePickerPopup.toggle();
                }
            }
        }
    }

    /**
     * Each request code has its own branch; the photo results both end in the crop dialog through
     * attemptSendImage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            try {
                // The capture branch relies on photoFile having been set before the camera
                // started; attemptSendImage does nothing when it is null.
                attemptSendImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Null result data makes the gallery test throw, which the catch prints and ignores.
        try {
            if ((requestCode == TAKE_IMAGE_FROM_GALLERY && resultCode == Activity.RESULT_OK) && (data.getData() != null)) {
                Uri pictureUri = data.getData();
                photoFile = new File(getRealPathFromURI(getActivity(), pictureUri));
                attemptSendImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (requestCode == REQUEST_AUDIO_RECORD && resultCode == Activity.RESULT_OK) {
            String recordUri = data.getStringExtra("recordUri");
            if (recordUri != null) {
                File record = new File(recordUri);
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.
                        fromFile(record).toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // A recording whose extension has no known MIME type is uploaded with no media
                // type; the fixed text "audio" goes with it.
                RequestBody fileBody = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), record);
                MultipartBody.Part fileToUpload = MultipartBody.Part
                        .createFormData("attachment", record.getName(), fileBody);

                attemptSend("audio", "audio", fileToUpload, null, null);
            }
        }

        if (requestCode == REQUEST_CLIENT_PHOTO_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery returns the thumbnail to preview, the image name used as the style key,
            // and the image id.
            attemptSendPhotoGallery(data.getStringExtra("thumbnailUrl"),
                    data.getStringExtra("imageName"),
                    data.getStringExtra("imageId"));
        }
    }

    /**
     * Broadcast receiver for real time chat messages
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the current window only when the broadcast's sender id parses as this
            // conversation's id; a missing or non-numeric id throws NumberFormatException, which
            // is caught.
            if (Objects.equals(intent.getAction(), REFRESH_MESSAGE_ACTION)) {
                String senderId = intent.getStringExtra("sender_id");

                try {
                    int senderUserId = Integer.parseInt(senderId);

                    if (senderUserId == mUserId) {
                        getExchangeMessage(messageToShow);
                    }
                } catch (NumberFormatException e) {
                    //Silent
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // This is paired with the unregister in onDestroy; the registration of an earlier start is
        // dropped first, so each broadcast reloads once. Refreshes pushed by the broadcast reload
        // the current window through getExchangeMessage.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mMessageReceiver, new IntentFilter(REFRESH_MESSAGE_ACTION));
    }
}
