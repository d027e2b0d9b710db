/*
 * Tests voice and video calls in both directions, using the Switchboard test double in place of
 * the calling SDK and the fake backend for call records and balances. Outgoing calls start from an
 * advisor profile, whose started intent is built by hand into a CallActivity. Incoming calls are
 * created as invites by Switchboard and shown through IncomingCallActivity. Switchboard's clock
 * and flush decide when the far end answers or hangs up, so the order of flush, advanceClock and
 * taps sets the talk time that is billed. Call records are checked through the backend's "calls"
 * list and user balances.
 */
package com.zalnorex.livepsychic.calls;

import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.tap;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twilio.voice.CallInvite;
import com.twilio.voice.Switchboard;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.CallActivity;
import com.zalnorex.livepsychic.activities.IncomingCallActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.fragments.AccountVerificationFragment;
import com.zalnorex.livepsychic.fragments.BalanceFragment;
import com.zalnorex.livepsychic.fragments.BlockedAdvisorsAndBlocksFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @Rule
    public BackendRule backendRule = new BackendRule();
    private PsychicActivity app;

    @Before
    public void setUp() {
        // Runs before the activity is started so that no call state from another test is seen when
        // it starts.
        Switchboard.reset();
        // The microphone permission is granted before start so that call screens do not stop to
        // ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = AppDriver.start();
    }

    @Test
    public void outgoingVoiceCallFromTheProfileConnectsAndChargesTheClient() {
        AppDriver.login(app, "anna@example.com", "secret1");
        Intent intent = callFromProfile(101, R.id.callNowLinearLayout);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        Activity call = loadedCall(intent, "$25.000");
        JsonObject luna = backendRule.backend.byId("psychics", 101);
        // With advisor 101 missing, the refresh before dialling fails. The call screen must then
        // close its progress dialog instead of staying blocked.
        backendRule.backend.list("psychics").remove(luna); // the profile refresh before dialling fails
        click(call, R.id.call_action_fab);
        BackendRule.idleUntilAnswered();
        assertFalse(((CallActivity) call).progressDialog.isShowing());
        // Putting the record back lets the second tap dial normally.
        backendRule.backend.list("psychics").add(luna);
        click(call, R.id.call_action_fab);
        idleUntil(() -> "Connected".equals(text(call, R.id.callStatusTextView)));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        click(call, R.id.mic_action_fab);
        click(call, R.id.speakerphone_action_fab);
        // Both toggles must change the real AudioManager state, and the speaker label must show as
        // well.
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        assertEquals(View.VISIBLE, call.findViewById(R.id.speakerLabelTextView).getVisibility());

        Switchboard.flush(); // the far end answers after "Connected" shows: talk time starts there
        // Advances the fake clock by 90 seconds of talk time after the answer.
        Switchboard.advanceClock(90);
        click(call, R.id.call_action_fab);
        // The balance falls from $25.000 by the $5.98 call cost to $19.020.
        idleUntil(() -> "Call ended".equals(text(call, R.id.callStatusTextView)) && "$19.020".equals(text(call, R.id.balanceTextView)));
        JsonObject record = lastCall();
        int seconds = record.get("duration").getAsInt();
        // The recorded duration may run past 90 seconds because real time also passes, but it
        // stays under two minutes. The seconds part is then at least 30, so "1:" plus seconds
        // minus 60 (for example 95 gives "1:35") needs no zero padding.
        assertTrue(seconds >= 90 && seconds < 120);
        assertEquals("1:" + (seconds - 60), text(call, R.id.userCallDurationTextView));
        assertEquals("$5.98", text(call, R.id.userCallCostTextView));
        assertEquals("voice", record.get("type").getAsString());
        // Ending the call must reset mute and speakerphone.
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
        assertEquals(19.02, user(1).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void offlineAdvisorIsReportedAndLowBalanceLeadsToBuyingCredit() {
        AppDriver.login(app, "ben@example.com", "secret2");
        // The second client's balance is $0.500, and advisor 102 is shown as offline rather than
        // dialled.
        Activity offline = loadedCall(CallActivity.getInstance(app, 102, "voice"), "$0.500");
        assertEquals("Offline", text(offline, R.id.callStatusTextView));

        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, CallActivity.getInstance(app, 101, "voice")).setup();
        idleUntil(() -> "$0.500".equals(text(controller.get(), R.id.balanceTextView)));
        // With this low balance, tapping call shows the refusal dialog instead of dialling.
        click(controller.get(), R.id.call_action_fab);
        confirm(app.getString(R.string.do_not_allow_call_message));
        assertTrue(controller.get().isFinishing());
        // The controller is driven through its lifecycle so that the finished call screen hands
        // control back and the balance fragment appears.
        controller.pause().stop().destroy();
        idleUntil(() -> AppDriver.current(app) instanceof BalanceFragment);
        // No call record may be written for a refused call.
        assertEquals(0, backendRule.backend.list("calls").size());
    }

    @Test
    public void incomingCallRingsIsAcceptedToggledAndHungUp() {
        AppDriver.login(app, "luna@example.com", "advisor1");
        // The invite comes from client1 to client101, so the advisor receives a voice call from
        // the first client.
        CallInvite invite = invite();
        Activity call = ringing(invite);
        // On the incoming screen the call button accepts, and acceptance is seen when the duration
        // chronometer appears.
        click(call, R.id.call_action_fab);
        idleUntil(() -> call.findViewById(R.id.callDurationChronometer).getVisibility() == View.VISIBLE);
        assertEquals(CallInvite.State.ACCEPTED, invite.getState());
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        click(call, R.id.speakerphone_action_fab);
        click(call, R.id.mic_action_fab);
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        click(call, R.id.speakerphone_action_fab);
        assertFalse(audio.isSpeakerphoneOn());

        // Moves the fake clock 45 seconds on before the advisor hangs up.
        Switchboard.advanceClock(45);
        click(call, R.id.hangup_action_fab);
        idleUntil(() -> call.isFinishing() && "completed".equals(dialStatus()));
        // Flushing Switchboard and idling the main looper runs the disconnect callbacks, after
        // which the speaker must be off.
        Switchboard.flush();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        // The client's balance drops by 2.99 from the 25.0 that a rejected call leaves unchanged.
        assertEquals(22.01, user(1).get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void rejectedCallEndsBusyAndACallEndedByTheCallerTurnsTheSpeakerOff() {
        AppDriver.login(app, "luna@example.com", "advisor1");
        Activity rejected = ringing(invite());
        click(rejected, R.id.reject_action_fab);
        // Rejecting must finish the screen and record the dial status "busy", with no charge.
        idleUntil(() -> rejected.isFinishing() && "busy".equals(dialStatus()));
        assertEquals(25.0, user(1).get("balance").getAsDouble(), 0.001);

        Activity call = ringing(invite());
        click(call, R.id.call_action_fab);
        idleUntil(() -> call.findViewById(R.id.callDurationChronometer).getVisibility() == View.VISIBLE);
        click(call, R.id.speakerphone_action_fab);
        // Here the caller ends the call. Flush delivers the disconnect, and the screen must finish
        // and turn the speaker off by itself.
        Switchboard.hangUp();
        Switchboard.flush();
        idleUntil(call::isFinishing);
        assertFalse(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void preChecksStopTheCallWithTheRightDialog() {
        AppDriver.login(app, "ben@example.com", "secret2");
        // A block from user 2 on advisor 101 must stop the call before any activity starts, so
        // callFromProfile returns null.
        JsonObject block = new JsonObject();
        block.addProperty("userId", 2);
        block.addProperty("psychicId", 101);
        backendRule.backend.list("blocks").add(block);
        assertNull(callFromProfile(101, R.id.callNowLinearLayout));
        confirm("You have blocked Luna Starweaver. Unblock the advisor to call.");
        // Confirming the dialog must open the blocked list showing the one block just added.
        idleUntil(() -> AppDriver.current(app) instanceof BlockedAdvisorsAndBlocksFragment
                && ((RecyclerView) AppDriver.current(app).getView().findViewById(R.id.recyclerView)).getChildCount() == 1);

        assertNull(callFromProfile(105, R.id.videoCallNowLinearLayout));
        confirm("Please verify your account to make video calls.");
        idleUntil(() -> AppDriver.current(app) instanceof AccountVerificationFragment
                && app.getString(R.string.not_verified_account).equals(text(app, R.id.verificationStateTextView)));

        // Turning off phone calls for advisor 103 in the backend must bring a refusal dialog.
        backendRule.backend.byId("psychics", 103).addProperty("phoneDisabled", true);
        assertNull(callFromProfile(103, R.id.callNowLinearLayout));
        confirm("Celeste Moon does not take phone calls.");

        // Copies the first verification record to user 2, which makes that client verified, so the
        // video call is allowed.
        JsonObject verified = backendRule.backend.list("verifications").get(0).getAsJsonObject().deepCopy();
        verified.addProperty("userId", 2);
        backendRule.backend.list("verifications").add(verified);
        Intent video = callFromProfile(105, R.id.videoCallNowLinearLayout);
        assertEquals(CallActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("video", video.getStringExtra("CALL_TYPE"));
        Activity call = loadedCall(video, "$0.500");
        // The cost and max talk time texts are joined without a space. $0.50 at $4.99 per minute
        // is about 0.1 minute, which shows as 0:06.
        assertEquals("$4.99/min. 0:06", text(call, R.id.callCostTextView) + text(call, R.id.maxTalkTimeTextView));
    }

    private Intent callFromProfile(int psychicId, int button) {
        AppDriver.open(app, PsychicProfileFragment.newInstance(psychicId, 0));
        // The profile is ready only when the activity holds the profile for this advisor id, not a
        // stale one.
        idleUntil(() -> app.psychicProfile != null && app.psychicProfile.getId() == psychicId);
        click(app, button);
        // Waits until the tap either starts an activity or shows an AlertDialog.
        // getNextStartedActivity then returns null in the dialog case.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Activity loadedCall(Intent intent, String balance) {
        Activity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        idleUntil(() -> balance.equals(text(call, R.id.balanceTextView)));
        return call;
    }

    private CallInvite invite() {
        // Both parties are client identities, and the "type" entry marks the invite as a voice
        // call.
        return Switchboard.incomingCall(app, "client:client1", "client:client101", Collections.singletonMap("type", "voice"));
    }

    private Activity ringing(CallInvite invite) {
        Intent intent = IncomingCallActivity.getInstance(app).setAction(IncomingCallActivity.ACTION_INCOMING_CALL)
                .putExtra(IncomingCallActivity.INCOMING_CALL_INVITE, invite).putExtra(IncomingCallActivity.CALLER_NAME, "Anna");
        Activity call = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        // The caller name passed in the intent must show on screen, and the ringing notification
        // must be posted as the first notification.
        assertEquals("Anna", text(call, R.id.callerNameTextView));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tap to return to call - Ringing...", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        return call;
    }

    private static void confirm(String message) {
        tap(dialog(message).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private JsonObject lastCall() {
        JsonArray calls = backendRule.backend.list("calls");
        // Returns an empty object when no call exists, so dialStatus gives "" instead of failing
        // inside an idle wait.
        return calls.size() == 0 ? new JsonObject() : calls.get(calls.size() - 1).getAsJsonObject();
    }

    private String dialStatus() {
        return lastCall().has("dialCallStatus") ? lastCall().get("dialCallStatus").getAsString() : "";
    }

    private JsonObject user(int id) {
        return backendRule.backend.byId("users", id);
    }

    private static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    private static String text(Activity activity, int id) {
        return AppDriver.text(activity.findViewById(id));
    }
}
