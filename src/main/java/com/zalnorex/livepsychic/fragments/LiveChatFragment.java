/*
 * The screen keeps one LiveChatSession and redraws it from every server reply, whether that reply
 * comes from starting, polling, sending or ending. showSession is the single place where replies
 * land: it stores the session, draws it, appends new messages and queues the next poll while the
 * chat is still running. A poll is one Runnable on a main-thread Handler, so it runs loadMessages,
 * whose reply goes back through showSession. Polling stops in onPause and restarts in onResume.
 * lastMessageId ties all of this together: each request sends it, and each reply carries only
 * messages newer than it.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.adapters.LiveChatMessageAdapter;
import com.zalnorex.livepsychic.api.model.livechat.LiveChatMessage;
import com.zalnorex.livepsychic.api.model.livechat.LiveChatSession;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A client's live chat with an advisor, billed per begun minute at the advisor's live chat cost.
 * Opening the screen starts the session (or, with rejoin, returns to the one already open); while
 * it runs the messages and the cost so far are fetched every few seconds. Ending it, or leaving the
 * screen, ends the session; the screen then shows the minutes, the cost and the balance left.
 */
public class LiveChatFragment extends BaseFragment {

    public static final String TAG = "LiveChatFragment";

    /**
     * Delay in milliseconds given to postDelayed, so the next poll runs three seconds after each
     * reply is shown or after a failed poll.
     */
    private static final int POLL_INTERVAL = 3000;

    @BindView(R.id.nameTextView)
    protected TextView nameTextView;

    @BindView(R.id.costTextView)
    protected TextView costTextView;

    @BindView(R.id.durationChronometer)
    protected Chronometer durationChronometer;

    @BindView(R.id.statusTextView)
    protected TextView statusTextView;

    @BindView(R.id.messagesRecyclerView)
    protected RecyclerView messagesRecyclerView;

    @BindView(R.id.messageEditText)
    protected EditText messageEditText;

    @BindView(R.id.sendButton)
    protected Button sendButton;

    @BindView(R.id.endButton)
    protected Button endButton;

    private int psychicId;
    private boolean rejoin;
    /**
     * The last state the server returned. It stays null until the start reply arrives. It is a
     * fragment field, so it outlives the view, and onViewCreated redraws it when the view comes
     * back.
     */
    private LiveChatSession session;
    /**
     * Highest message id shown so far. It goes with every poll and every send so the server
     * returns only newer messages. addMessages only ever raises it.
     */
    private int lastMessageId = 0;
    /**
     * The adapter gets this same list, so messages are only ever appended to it and the list is
     * never replaced.
     */
    private final List<LiveChatMessage> messages = new ArrayList<>();
    private LiveChatMessageAdapter adapter;
    /**
     * Runs the poll on the UI thread, the same thread that handles replies through
     * AndroidSchedulers.mainThread().
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once so every removeCallbacks(poll) cancels the one that was posted. A new method
     * reference each time would not match it.
     */
    private final Runnable poll = this::loadMessages;

    /**
     * @param rejoin false starts a live chat with the advisor; true only returns to the one the
     *               client already has open with them
     */
    public static LiveChatFragment newInstance(int psychicId, boolean rejoin) {
        // The arguments go into a Bundle so they survive the fragment being recreated. onCreate
        // reads them back under the same keys.
        LiveChatFragment fragment = new LiveChatFragment();
        Bundle args = new Bundle();
        args.putInt("psychicId", psychicId);
        args.putBoolean("rejoin", rejoin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, psychicId stays 0 and rejoin stays false.
        if (getArguments() != null) {
            psychicId = getArguments().getInt("psychicId");
            rejoin = getArguments().getBoolean("rejoin");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chat, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Fills the list from the bottom, so a short chat sits next to the input field and the
        // newest message is always last.
        layoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(layoutManager);
        adapter = new LiveChatMessageAdapter(messages);
        messagesRecyclerView.setAdapter(adapter);
        // Input stays off until showSession shows an active session.
        setInputEnabled(false);
        // When the view is rebuilt, for example on return from the back stack, the kept session is
        // drawn again without a request.
        if (session != null) {
            showSession(session);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.live_chat_title);
        // A null session means no start reply has succeeded yet, so every resume tries again. An
        // active session is polled at once, with delay 0, to catch up on what came in while
        // paused. An ended session only shows its summary.
        if (session == null) {
            startSession();
        } else if (session.isActive()) {
            schedulePoll(0);
        }
    }

    @Override
    public void onPause() {
        // Stops polling while the screen is not in front. schedulePoll also refuses to queue a
        // poll unless the fragment is resumed.
        pollHandler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops any queued poll so it cannot run against a dying fragment.
        pollHandler.removeCallbacks(poll);
        // Leaving the screen ends the session, so no minute is billed while nobody chats. The
        // request outlives the screen on purpose.
        if (session != null && session.isActive() && userPreferences.isLoggedIn()) {
            // The reply and any error are both ignored, since the screen that could show them is
            // going away.
            apiClient.endLiveChat("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), session.getId())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(response -> {
                    }, e -> {
                    });
        }
        super.onDestroy();
    }

    private void startSession() {
        // No request is made, and the session stays null, so the next onResume checks the login
        // again.
        if (!userPreferences.isLoggedIn()) {
            statusTextView.setText(R.string.login_required);
            return;
        }
        statusTextView.setText(R.string.live_chat_starting);
        progressDialog.show();
        // On success, showSession draws the session and starts polling. On failure, the server's
        // message goes into the status line and into a dialog whose OK leaves the screen.
        mSubscriptionList.add(apiClient.startLiveChat("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), psychicId, rejoin)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        showSession(response.getData());
                    } else {
                        statusTextView.setText(response.getErrorMessage());
                        // close() goes back, which leads to onDestroy. Because the session is
                        // still null there, no end request is sent.
                        showMessageOK(response.getErrorMessage(), (dialog, which) -> close());
                    }
                }, this::handleErrorResponse));
    }

    private void loadMessages() {
        // Nothing to fetch once there is no running session. Since nothing queues another poll,
        // polling stops here.
        if (session == null || !session.isActive()) {
            return;
        }
        // On success, showSession redraws and queues the next poll. A failed reply or an error
        // queues a retry after the same interval, so a dropped connection does not end polling.
        mSubscriptionList.add(apiClient.getLiveChatMessages("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), session.getId(), lastMessageId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        showSession(response.getData());
                    } else {
                        schedulePoll(POLL_INTERVAL);
                    }
                }, e -> schedulePoll(POLL_INTERVAL)));
    }

    @OnClick(R.id.sendButton)
    protected void sendButtonClick() {
        String text = messageEditText.getText().toString();
        // Blank or whitespace-only text is not sent. Otherwise the text is sent exactly as typed,
        // not trimmed.
        if (session == null || !session.isActive() || text.trim().isEmpty()) {
            return;
        }
        // Stops a second send while this one runs. showSession turns input back on if the session
        // is still active.
        sendButton.setEnabled(false);
        // Sending lastMessageId lets the reply carry the new message, along with any others that
        // arrived, without waiting for the next poll.
        mSubscriptionList.add(apiClient.sendLiveChatMessage("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), session.getId(), text, lastMessageId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        // The field is cleared only on success, so text that failed to send stays
                        // there to retry.
                        messageEditText.setText("");
                        showSession(response.getData());
                    } else {
                        // Input comes back only if the last known session is still active.
                        setInputEnabled(session.isActive());
                        showMessageOK(response.getErrorMessage(), null);
                        // A poll right away brings the screen up to date with the server's state.
                        loadMessages();
                    }
                }, e -> {
                    setInputEnabled(session.isActive());
                    handleErrorResponse(e);
                }));
    }

    @OnClick(R.id.endButton)
    protected void endButtonClick() {
        // Once the session has ended the button reads "close" (set in showSession), so a tap just
        // leaves.
        if (session == null || !session.isActive()) {
            close();
            return;
        }
        progressDialog.show();
        // On success, showSession gets the ended session: it stops the clock, shows minutes, cost
        // and balance, and turns this button into close. On failure, only a dialog appears, and
        // polling queued earlier keeps going.
        mSubscriptionList.add(apiClient.endLiveChat("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), session.getId())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        showSession(response.getData());
                    } else {
                        showMessageOK(response.getErrorMessage(), null);
                    }
                }, this::handleErrorResponse));
    }

    /** Shows the session's state and new messages; polls again while it runs. */
    private void showSession(LiveChatSession data) {
        // Stored before the view check, so a reply that arrives without a view is still kept for
        // onViewCreated. Removing the callback first means at most one poll is ever queued.
        session = data;
        pollHandler.removeCallbacks(poll);
        // A reply can land after the activity is gone or before the views are bound. The session
        // is kept, but nothing is drawn.
        if (getActivity() == null || nameTextView == null) {
            return;
        }
        nameTextView.setText(getString(R.string.live_chat_with, data.getPsychicName()));
        costTextView.setText(Utils.formatCallCost(getActivity(), data.getCostPerMinute(), data.getCostPerMinute()));
        // Backdates the clock base by the server's elapsed time so it reads the same as the server
        // on every reply: 95 seconds elapsed gives base = now − 95000 ms, and the display shows
        // 01:35.
        durationChronometer.setBase(SystemClock.elapsedRealtime() - data.getElapsedSeconds() * 1000L);
        addMessages(data.getMessages());
        if (data.isActive()) {
            // Minutes and cost both come from the server. Nothing is billed or counted here.
            statusTextView.setText(getString(R.string.live_chat_billed, data.getMinutes(), Utils.formatCurrency(getActivity(), data.getCost())));
            durationChronometer.start();
            setInputEnabled(true);
            endButton.setText(R.string.live_chat_end);
            schedulePoll(POLL_INTERVAL);
        } else {
            durationChronometer.stop();
            setInputEnabled(false);
            statusTextView.setText(getString(R.string.live_chat_ended, data.getEndReason(), data.getMinutes(),
                    Utils.formatCurrency(getActivity(), data.getCost()), Utils.formatCurrency(getActivity(), data.getBalance())));
            endButton.setText(R.string.close);
        }
    }

    private void addMessages(List<LiveChatMessage> newMessages) {
        if (newMessages == null) {
            return;
        }
        boolean added = false;
        for (LiveChatMessage message : newMessages) {
            // Only ids above the last one are taken, which drops repeats and older messages. For
            // example, with lastMessageId 7 and reply ids 6, 8, 9, messages 8 and 9 are added and
            // lastMessageId becomes 9. With reply ids 9, 8, only 9 is added.
            if (message.getId() > lastMessageId) {
                messages.add(message);
                lastMessageId = message.getId();
                added = true;
            }
        }
        // Refreshing and scrolling only when something new arrived keeps an empty poll from
        // jumping the list back to the bottom.
        if (added) {
            adapter.notifyDataSetChanged();
            messagesRecyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    private void schedulePoll(long delay) {
        // Removing first ensures two polls are never queued. While paused nothing is queued, and
        // onResume starts polling again.
        pollHandler.removeCallbacks(poll);
        if (isResumed() && session != null && session.isActive()) {
            pollHandler.postDelayed(poll, delay);
        }
    }

    private void setInputEnabled(boolean enabled) {
        messageEditText.setEnabled(enabled);
        sendButton.setEnabled(enabled);
    }

    private void close() {
        if (getActivity() != null) {
            // Leaving works the same way as the back key. It does nothing once the activity is
            // gone.
            getActivity().onBackPressed();
        }
    }
}
