/*
 * Exercises watching an advisor's live stream, with a SignalingServer started against the same
 * backend the BackendRule provides. setUp starts the server and publishes its URL in a system
 * property before the activity launches, and tearDown closes connections, the server and the
 * property so nothing carries into the next test. Tests reach the viewer through openStream, then
 * act through click, view, text and message, which all resolve against the fragment AppDriver
 * reports as current, and wait with idleUntil for asynchronous results. They cover video, view
 * counts, the end of a stream, public chat, call and chat buttons, the earnings ticker and
 * per-minute billing of live chats.
 */
package com.zalnorex.livepsychic.live;

import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.row;
import static com.zalnorex.livepsychic.AppDriver.tap;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.CallActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.fragments.ChatFragment;
import com.zalnorex.livepsychic.fragments.LiveChatFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;
import com.zalnorex.livepsychic.livestream.LiveStreamViewerFragment;
import com.zalnorex.livepsychic.livestream.webrtc.LiveStreamConnectionManager;
import com.zalnorex.livepsychic.signaling.SignalingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @Rule
    public BackendRule backendRule = new BackendRule();

    /**
     * A fresh server per test; tests read it with viewCount and drive it with stopStream and
     * postPublicMessage.
     */
    private SignalingServer signaling;
    private PsychicActivity activity;

    @Before
    public void setUp() throws Exception {
        signaling = SignalingServer.start(backendRule.backend);
        System.setProperty(LiveStreamConnectionManager.SIGNALING_URL_PROPERTY, signaling.url());
        activity = AppDriver.start();
    }

    @After
    public void tearDown() {
        // The connection manager is a singleton that outlives the test, so its connections are
        // closed here explicitly.
        LiveStreamConnectionManager.getInstance().disconnectAllConnection();
        signaling.close();
        System.clearProperty(LiveStreamConnectionManager.SIGNALING_URL_PROPERTY);
    }

    @Test
    public void watchesTheStreamUntilItEnds() {
        openStream();
        // A hidden loading bar plus a plain colour background on the remote surface marks the
        // point where video is showing; the next line requires that colour to be VIDEO_COLOR.
        idleUntil(() -> view(R.id.loadingProgressBar).getVisibility() == View.GONE
                && view(R.id.remoteSurfaceView).getBackground() instanceof ColorDrawable);
        assertEquals(SurfaceViewRenderer.VIDEO_COLOR, ((ColorDrawable) view(R.id.remoteSurfaceView).getBackground()).getColor());
        idleUntil(() -> "1".equals(text(R.id.viewCountDetailTextView)) && "1".equals(text(R.id.viewCountTextView)));
        // The labels and the server agree on a single viewer, the test itself.
        assertEquals(1, signaling.viewCount(101));

        signaling.stopStream(101);
        // Stopping the stream on the server must show the ended mask, clear the advisor's
        // liveStream flag in the backend and disable sending.
        idleUntil(() -> view(R.id.liveEndedMask).getVisibility() == View.VISIBLE);
        assertFalse(backendRule.backend.byId("psychics", 101).get("liveStream").getAsBoolean());
        assertFalse(view(R.id.sendButton).isEnabled());
        // The viewer count falls to 0 only after the client leaves, which happens asynchronously
        // and is therefore awaited.
        idleUntil(() -> signaling.viewCount(101) == 0);
    }

    @Test
    public void publicChatListsMessagesAndSendsForLoggedInClients() {
        // Posted before the viewer opens, so the message must arrive as existing history at row 0.
        signaling.postPublicMessage(101, backendRule.backend.byId("users", 101), "Welcome all");
        openStream();
        idleUntil(() -> "Welcome all".equals(message(R.id.recyclerView, 0)));
        click(R.id.messageEditText);
        AlertDialog loginRequired = dialog(activity.getString(R.string.login_required));
        // Without login, tapping the input shows login_required and sending stays disabled.
        assertFalse(view(R.id.sendButton).isEnabled());
        loginRequired.dismiss();
        activity.onBackPressed();
        // Going back leaves the test on the profile, from which openStream reopens after login.
        idleUntil(() -> at(PsychicProfileFragment.class));

        AppDriver.login(activity, "anna@example.com", "secret1");
        openStream();
        // Waiting also for row 0 ensures the history is in place, so the sent message lands at
        // position 1.
        idleUntil(() -> view(R.id.sendButton).isEnabled() && message(R.id.recyclerView, 0) != null);
        ((TextView) view(R.id.messageEditText)).setText("Hello Luna");
        click(R.id.sendButton);
        idleUntil(() -> "Hello Luna".equals(message(R.id.recyclerView, 1)));
        // A successful send empties the input.
        assertEquals("", text(R.id.messageEditText));
    }

    @Test
    public void streamButtonsLeadOnAndTheTickerCounts() {
        AppDriver.login(activity, "anna@example.com", "secret1");
        openStream();
        idleUntil(() -> view(R.id.earningRealtimeLayout).getVisibility() == View.VISIBLE);
        // Right after opening, the logged-in client sees 1 coin earned.
        assertEquals("Earned watching: 1 coin", text(R.id.earningRealtimeTextView));
        Chronometer chronometer = view(R.id.liveStreamingDurationChronometer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // After 90 seconds of looper time the tick listener is called by hand so the label is
        // recomputed, and it must then read 3 coins.
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertEquals("Earned watching: 3 coins", text(R.id.earningRealtimeTextView));

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The viewer turns speakerphone on, and the speaker button turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        click(R.id.speakerActionFab);
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.callNowLinearLayout);
        // Voice and video buttons each start CallActivity, told apart only by the CALL_TYPE extra.
        assertEquals("voice", startedCall().getStringExtra("CALL_TYPE"));
        click(R.id.videoCallNowLinearLayout);
        assertEquals("video", startedCall().getStringExtra("CALL_TYPE"));

        click(R.id.chatButtonLayout);
        idleUntil(() -> at(ChatFragment.class));
        activity.onBackPressed();
        idleUntil(() -> at(LiveStreamViewerFragment.class) && view(R.id.loadingProgressBar).getVisibility() == View.GONE);
        // Coming back from chat must reconnect to the still-running stream rather than show the
        // ended mask.
        assertEquals(View.GONE, view(R.id.liveEndedMask).getVisibility());
        click(R.id.liveChatLinearLayout);
        idleUntil(() -> at(LiveChatFragment.class));
        activity.onBackPressed();
        idleUntil(() -> at(LiveStreamViewerFragment.class));
        click(R.id.closeButton);
        // Closing the viewer returns to the profile it was opened from.
        idleUntil(() -> at(PsychicProfileFragment.class));
    }

    @Test
    public void liveChatSessionIsBilledPerMinuteAndEndsWithItsCost() {
        AppDriver.login(activity, "anna@example.com", "secret1");
        openStream();
        click(R.id.liveChatLinearLayout);
        idleUntil(() -> at(LiveChatFragment.class) && view(R.id.sendButton).isEnabled());
        // Opening the chat creates session 1 in the backend; the test keeps the object to rewrite
        // its start time.
        JsonObject session = backendRule.backend.byId("liveChatSessions", 1);
        // The balance is 0.99 below the 25.00 the bonus test in ProfileTest starts from, so
        // opening the chat charged the first minute.
        assertEquals(24.01, backendRule.backend.byId("users", 1).get("balance").getAsDouble(), 0.001);

        ((TextView) view(R.id.messageEditText)).setText("Will I travel?");
        click(R.id.sendButton);
        idleUntil(() -> "Will I travel?".equals(message(R.id.messagesRecyclerView, 0)));
        // The sent message must be stored in the backend as well as shown.
        assertEquals("Will I travel?", backendRule.backend.list("liveChatMessages").get(0).getAsJsonObject().get("message").getAsString());

        // Moving startedAt back 150000 ms makes the session two and a half minutes old without
        // waiting; ending must then bill 3 minutes at 0.99, so 2.97, leaving 25.00 - 2.97 = 22.03.
        session.addProperty("startedAt", session.get("startedAt").getAsLong() - 150000);
        click(R.id.endButton);
        idleUntil(() -> !view(R.id.sendButton).isEnabled() && text(R.id.statusTextView).contains("3 min."));
        assertEquals("You ended the live chat. 3 min., cost $2.97. Your balance: $22.03", text(R.id.statusTextView));
        assertFalse(session.get("active").getAsBoolean());
        assertEquals(22.03, backendRule.backend.byId("users", 1).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void blockedClientGetsTheBlockedDialogInsteadOfTheChat() {
        // The block entry is added before login so the client's first load of the advisor already
        // sees it.
        backendRule.backend.list("blockedClients").add(JsonParser.parseString("{\"userId\":1,\"psychicId\":101}"));
        AppDriver.login(activity, "anna@example.com", "secret1");
        openStream();
        idleUntil(() -> !view(R.id.sendButton).isEnabled());
        click(R.id.messageEditText);
        dialog("Luna Starweaver does not take messages from you.");
    }

    @Test
    public void liveChatNeedsTheBalanceForEachMinute() {
        AppDriver.login(activity, "ben@example.com", "secret2");
        openStream();
        click(R.id.liveChatLinearLayout);
        // This client's balance is too low, so a dialog appears and no session is created.
        AlertDialog lowBalance = dialog("Your balance is too low for a live chat with Luna Starweaver, which costs $0.99 per minute.");
        assertEquals(0, backendRule.backend.list("liveChatSessions").size());
        lowBalance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button leads back to the viewer.
        idleUntil(() -> at(LiveStreamViewerFragment.class));

        // 1.5 covers one minute at 0.99.
        backendRule.backend.byId("users", 2).addProperty("balance", 1.5);
        click(R.id.liveChatLinearLayout);
        idleUntil(() -> at(LiveChatFragment.class) && view(R.id.sendButton).isEnabled());
        JsonObject session = backendRule.backend.byId("liveChatSessions", 1);
        // Ageing the session by a minute and advancing the looper 3 s lets the app bill that
        // minute: 1.50 - 0.99 = 0.51, below the next 0.99, so the chat ends with the
        // balance-ran-out status.
        session.addProperty("startedAt", session.get("startedAt").getAsLong() - 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idleUntil(() -> !view(R.id.sendButton).isEnabled());
        assertEquals("Your balance ran out. 1 min., cost $0.99. Your balance: $0.51", text(R.id.statusTextView));
    }

    private void openStream() {
        // If a test has already returned to a profile, that screen is reused; otherwise psychic
        // 101's profile is opened.
        if (!at(PsychicProfileFragment.class)) {
            AppDriver.open(activity, PsychicProfileFragment.newInstance(101, 0));
        }
        // The live container is only shown once the profile knows the advisor is streaming, so it
        // is awaited before the tap.
        idleUntil(() -> view(R.id.liveStreamContainer).getVisibility() == View.VISIBLE);
        click(R.id.liveStreamFragmentContainer);
        idleUntil(() -> at(LiveStreamViewerFragment.class) && view(R.id.rootView).getVisibility() == View.VISIBLE);
    }

    private void click(int id) {
        tap(view(id));
    }

    private Intent startedCall() {
        // Peeking first waits without consuming; getNextStartedActivity then removes the intent so
        // the next call sees the following start.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean at(Class<?> screen) {
        // The view check matters because a fragment just made current may not have created its
        // view yet, and view would then throw.
        return screen.isInstance(AppDriver.current(activity)) && AppDriver.current(activity).getView() != null;
    }

    /**
     * Generic so callers can assign to Chronometer or other view types without a cast; a wrong
     * type fails only at the assignment.
     */
    private <T extends View> T view(int id) {
        return AppDriver.current(activity).getView().findViewById(id);
    }

    private String text(int id) {
        return AppDriver.text(view(id));
    }

    /** The message of the list's row at the position; null while there is none. */
    private String message(int listId, int position) {
        View row = row(view(listId), position);
        // A missing row yields null, which lets idleUntil keep polling instead of throwing.
        return row == null ? null : AppDriver.text(row.findViewById(R.id.messageTextView));
    }
}
