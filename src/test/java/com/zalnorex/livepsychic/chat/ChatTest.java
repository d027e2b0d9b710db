/*
 * Tests the live chat screen for clients and advisors against the fake backend: opening and paging
 * history, the rules that block input, sending text, emoji, photos and voice notes, refunds,
 * deletion, drafts and the call menu. A chat is opened by broadcasting the live chat action with a
 * peer id. The open helper then stores the resulting ChatFragment in the shared chat field, which
 * every view helper reads. The same test often logs in as the client and then as the advisor, so a
 * message sent by one side is seen or acted on by the other. Results are checked both in the
 * fragment's dataSource and in the backend's "messages" and "users" lists.
 */
package com.zalnorex.livepsychic.chat;

import static com.zalnorex.livepsychic.AppDriver.row;
import static com.zalnorex.livepsychic.AppDriver.tap;
import static com.zalnorex.livepsychic.AppDriver.text;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zalnorex.livepsychic.*;
import com.zalnorex.livepsychic.activities.*;
import com.zalnorex.livepsychic.adapters.ChatMessageAdapter;
import com.zalnorex.livepsychic.backend.Backend;
import com.zalnorex.livepsychic.fragments.*;
import com.zalnorex.livepsychic.view.SimpleAudioPlayerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public BackendRule backendRule = new BackendRule();
    private PsychicActivity app;
    private ChatFragment chat;

    @Before
    public void setUp() {
        app = AppDriver.start();
    }

    /**
     * Returns only after the login screen has been replaced, so a following open does not
     * broadcast into the login screen.
     */
    private void login(String name, String password) {
        AppDriver.login(app, name + "@example.com", password);
        idleUntil(() -> !(AppDriver.current(app) instanceof LoginFragment));
    }

    private void open(int id) {
        app.sendBroadcast(new Intent(BaseActivity.BROADCAST_LIVE_CHAT_ACTION).putExtra("PSYCHIC_ID", id));
        // The lambda also assigns the chat field, so the fragment found is the one the later
        // helpers use. It waits for the peer id to match, the layout to show, the toolbar name to
        // load, and at least one balance text to fill in.
        idleUntil(() -> AppDriver.current(app) instanceof ChatFragment && (chat = (ChatFragment) AppDriver.current(app)).mUserId == id
                && view(R.id.rootLayout).isShown() && !text(app.findViewById(R.id.userNameTextView)).isEmpty()
                && !(text(view(R.id.clientBalanceTextView)) + text(view(R.id.operatorBalanceTextView))).isEmpty());
    }

    private <T extends View> T view(int id) {
        return chat.getView().findViewById(id);
    }

    private EditText field() {
        return view(R.id.messageEditText);
    }

    /**
     * Returns the live backend record, so adding a property to it changes what the app will load
     * next.
     */
    private JsonObject state(String list, int id) {
        return backendRule.backend.byId(list, id);
    }

    /**
     * Reads a field of the newest entry in the backend message list, which is the one the last
     * action stored.
     */
    private String stored(String field) {
        JsonArray messages = backendRule.backend.list("messages");
        return messages.get(messages.size() - 1).getAsJsonObject().get(field).getAsString();
    }

    private double balance(int userId) {
        return state("users", userId).get("balance").getAsDouble();
    }

    /**
     * Finds the view in the row of the last data source item, which must be laid out for row to
     * return it.
     */
    private View last(int id) {
        return row(view(R.id.recyclerView), chat.dataSource.size() - 1).findViewById(id);
    }

    private void send(String message) {
        // Captures the size first so the wait passes only once the new message has been added
        // locally.
        int size = chat.dataSource.size();
        field().setText(message);
        tap(view(R.id.sendButton));
        idleUntil(() -> chat.dataSource.size() > size);
    }

    /**
     * Tapping a gated field is expected to leave it not focusable. A true result means input is
     * open.
     */
    private boolean allowed() {
        tap(field());
        return field().isFocusable();
    }

    /** Waits for a dialog view holding the text, tapping the views given meanwhile. */
    private static View dialog(String text, View... taps) {
        // Matches are kept across rounds and the last one is returned, so a match from an older
        // round can be used if the text appears more than once.
        ArrayList<View> found = new ArrayList<>();
        idleUntil(() -> {
            // The given views are tapped again on every idle round, because the gate dialog may
            // appear only after data loads.
            for (View view : taps) {
                tap(view);
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }

    private Intent started() {
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private void returned(Intent request, Activity activity) {
        // Forwards the built activity's result to the main activity as if the system had delivered
        // it.
        shadowOf(app).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void openPageAndRefresh() {
        login("anna", "secret1");
        open(103);
        // The chat with advisor 103 first loads 25 messages. Scrolling to the top loads 5 older
        // ones, and the oldest is id 4.
        assertEquals(25, chat.dataSource.size());
        ((RecyclerView) view(R.id.recyclerView)).scrollToPosition(0);
        idleUntil(() -> chat.dataSource.size() == 30);
        assertEquals(4, (int) chat.dataSource.get(0).getId());
        AppDriver.leaveAndReturn();
        BackendRule.idleUntilAnswered();
        AtomicInteger loads = new AtomicInteger();
        // Wraps the backend's own handler for the chat list in one that counts calls, so the
        // refresh below can be checked for a single load.
        Backend.Endpoint list = ((Map<String, Backend.Endpoint>) getField(backendRule.backend, "endpoints")).get("getChatMessageList");
        backendRule.backend.register("getChatMessageList", fields -> { loads.incrementAndGet(); return list.handle(fields); });
        // The appended copy keeps id 33 while one entry is renumbered to 99, so the backend holds
        // one more message than the screen shows.
        backendRule.backend.list("messages").add(state("messages", 33).deepCopy());
        state("messages", 33).addProperty("id", 99);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ChatFragment.REFRESH_MESSAGE_ACTION).putExtra("sender_id", "103"));
        idleUntil(() -> chat.dataSource.size() == 31);
        BackendRule.idleUntilAnswered();
        // The refresh broadcast must add the new message with exactly one list request.
        assertEquals(1, loads.get());
    }

    @Test
    public void inputGate() {
        login("ben", "secret2");
        open(104);
        // Second client: advisor 104 is inactive and the overlay shows why. Advisor 102 is away.
        // Advisor 101 needs more balance than the client has.
        dialog("no longer active", view(R.id.overlayInputView));
        open(102);
        dialog("Orion Vale is away", field());
        open(101);
        dialog("balance is too low", field());
        // With a balance of 25 and advisor 106 set Online, the remaining refusal points to the
        // blocked advisors list.
        state("users", 2).addProperty("balance", 25);
        state("psychics", 106).addProperty("status", "Online");
        open(106);
        dialog("Blocked Advisors", field());

        // Advisor 101 is set offline for chat before logging in, so opening a client chat first
        // asks to go online.
        state("psychics", 101).addProperty("chatStatus", "offline");
        login("luna", "advisor1");
        open(1);
        tap(dialog("Turn Online", field()));
        idleUntil(this::allowed);
        open(2);
        // Client 2 has no paid messages left, so the paid tab is closed, while the second tab lets
        // the advisor type.
        dialog("no paid messages left", field());
        tap(view(R.id.tab2TextView));
        idleUntil(this::allowed);
    }

    @Test
    public void sendTextAndEmoji() {
        login("anna", "secret1");
        open(101);
        send("New job?");
        // Sending one message moves the client's balance from 25 to 23.01.
        assertEquals(23.01, balance(1), 0.001);
        send("\uD83D\uDD2E");
        // The emoji surrogate pair is expected to be stored as its lowercase hex code point, and
        // the row shows it as an emoji image.
        assertEquals("1f52e", stored("message"));
        assertEquals(View.VISIBLE, last(R.id.emojiImageView).getVisibility());

        login("luna", "advisor1");
        open(1);
        // The advisor side shows the client's remaining paid messages.
        assertEquals("3 Messages", text(view(R.id.operatorBalanceTextView)));
        field().setText("Too short.");
        tap(view(R.id.sendButton));
        // A reply from the paid tab under 100 characters is refused. The 20 repeats of "Soon! "
        // give 120 characters, which are accepted.
        dialog("less than 100 characters");
        send("Soon! ".repeat(20));
        assertEquals(0.796, balance(101), 0.001);
        tap(view(R.id.tab2TextView));
        send("Good luck!");
        // Messages sent from the second tab are stored as unpaid, and the row shows the text.
        assertEquals("false", stored("paid"));
        assertEquals("Good luck!", text(last(R.id.messageTextView)));
    }

    @Test
    public void sendPhoto() throws Exception {
        login("anna", "secret1");
        open(101);
        tap(view(R.id.attachmentButton));
        Intent request = started();
        Activity gallery = Robolectric.buildActivity(ClientPhotoGalleryActivity.class, request).setup().get();
        RecyclerView photos = gallery.findViewById(R.id.recyclerView);
        // The gallery must list 6 photos before row 1 is tapped. Its result then goes back to the
        // chat, which asks to confirm with "Send".
        idleUntil(() -> photos.getAdapter().getItemCount() == 6);
        tap(row(photos, 1));
        returned(request, gallery);
        tap(dialog("Send"));
        idleUntil(() -> chat.dataSource.size() == 4);
        assertEquals(View.VISIBLE, last(Integer.parseInt(stored("id"))).getVisibility());

        login("luna", "advisor1");
        open(1);
        File file = new File(app.getCacheDir(), "photo.png");
        // Writes a real 80 by 60 PNG, so the cropper has an image to decode.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        tap(view(R.id.attachmentButton));
        // The picker popup is reached through private fields, because its content view is not in
        // the activity's view tree.
        View picker = ((PopupWindow) getField(getField(chat, "imagePickerPopup"), "window")).getContentView();
        tap(picker.findViewById(R.id.galleryButton));
        // Answers the gallery request with the file URI. The edit button then opens the crop
        // dialog on that image.
        shadowOf(app).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        tap(picker.findViewById(R.id.editButton));
        View crop = dialog("Upload Attachment").getRootView();
        // Waits until the crop view has decoded the image, so the upload has something to send.
        idleUntil(() -> ((CropImageView) crop.findViewById(R.id.cropImageView)).getCroppedImage() != null);
        tap(crop.findViewById(R.id.md_buttonDefaultPositive));
        idleUntil(() -> chat.dataSource.size() == 5);
        assertEquals("image", stored("type"));
    }

    @Test
    public void recordSendAndPlayVoice() {
        shadowOf(app.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        login("anna", "secret1");
        open(101);
        tap(view(R.id.recordImageView));
        Intent request = started();
        Activity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, request).setup().get();
        // The first tap starts recording and the second stops it, so send has a recording to
        // return.
        tap(recorder.findViewById(R.id.recordButton));
        tap(recorder.findViewById(R.id.recordButton));
        tap(recorder.findViewById(R.id.sendButton));
        returned(request, recorder);
        idleUntil(() -> chat.dataSource.size() == 4);

        // Gives ShadowMediaPlayer a 4000 ms duration for the stored attachment URL, so the player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stored("attachment")), new ShadowMediaPlayer.MediaInfo(4000, 0));
        View player = last(R.id.audioPlayerView);
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Sets the music volume to 3 so that the check after stop can show that playback did not
        // change it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        tap(player.findViewById(R.id.play));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        ((SimpleAudioPlayerView) player).stop();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(player.findViewById(R.id.play));
        // After stop, a second play tap is expected to leave the pause button hidden.
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());

        // One row rebound: to the voice message again (play waits while it loads), then to an emoji with text.
        send("\uD83D\uDD2E");
        RecyclerView list = view(R.id.recyclerView);
        ChatMessageAdapter adapter = (ChatMessageAdapter) list.getAdapter();
        // Builds a holder outside the RecyclerView for the voice row at position 3, so it can be
        // bound several times without scrolling.
        ChatMessageAdapter.ChatMessageViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(3));
        adapter.bindViewHolder(holder, 3);
        shadowOf(Looper.getMainLooper()).idle();
        adapter.bindViewHolder(holder, 3);
        holder.itemView.findViewById(R.id.play).performClick();
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.pause).getVisibility());
        // Position 4 is the emoji just sent. Rebinding the voice holder to it must hide the audio
        // player and show the text view.
        adapter.bindViewHolder(holder, 4);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.audioPlayerView).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.messageTextView).getVisibility());
    }

    @Test
    public void refundAndDelete() {
        login("luna", "advisor1");
        open(1);
        tap(last(R.id.deleteMessageImageView));
        // Refunding the advisor's last message first needs a reason. Choosing the typed-reason
        // option enables the input field.
        View refund = dialog("Refund").getRootView();
        tap(refund.findViewById(R.id.md_buttonDefaultPositive));
        dialog("Reason is required");
        tap(refund.findViewById(R.id.typeReasonRadioButton));
        ((EditText) refund.findViewById(R.id.inputEditText)).setText("Unclear.");
        tap(refund.findViewById(R.id.md_buttonDefaultPositive));
        idleUntil(() -> chat.dataSource.size() == 2);
        // The refund removes the message from the list and stores the reason on message 3 in the
        // backend.
        assertEquals("Unclear.", state("messages", 3).get("refundReason").getAsString());

        login("anna", "secret1");
        open(101);
        send("Move?");
        tap(last(R.id.deleteMessageImageView));
        // android.R.id.button1 is the positive button of the delete dialog.
        tap(dialog("Delete this message").getRootView().findViewById(android.R.id.button1));
        idleUntil(() -> chat.dataSource.size() == 2);
        assertEquals("deleted", stored("status"));
        // After the earlier refund and this deletion, the client's balance is expected to end at
        // 26.99.
        assertEquals(26.99, balance(1), 0.001);
    }

    @Test
    public void draftKept() {
        login("anna", "secret1");
        open(101);
        field().setText("Wedding?");
        // Leaves the chat through the back dispatcher, which is the point where a draft has to be
        // kept.
        app.getOnBackPressedDispatcher().onBackPressed();
        idleUntil(() -> !(AppDriver.current(app) instanceof ChatFragment));
        open(103);
        // The draft belongs to chat 101 only: chat 103 opens empty, and reopening 101 brings the
        // text back.
        assertEquals("", text(field()));
        open(101);
        idleUntil(() -> "Wedding?".equals(text(field())));
    }

    @Test
    public void callMenuAndProfiles() {
        // Advisor 103 has video turned off in the backend, so its chat must hide only the video
        // call item.
        state("psychics", 103).addProperty("videoDisabled", true);
        login("anna", "secret1");
        open(101);
        Menu menu = ((Toolbar) app.findViewById(R.id.toolbar)).getMenu();
        idleUntil(() -> menu.findItem(R.id.menuCall).isVisible() && menu.findItem(R.id.menuVideoCall).isVisible());
        menu.performIdentifierAction(R.id.menuVideoCall, 0);
        // The video menu action starts a call intent whose CALL_TYPE extra is "video".
        assertEquals("video", started().getStringExtra("CALL_TYPE"));
        open(103);
        idleUntil(() -> menu.findItem(R.id.menuCall).isVisible());
        assertFalse(menu.findItem(R.id.menuVideoCall).isVisible());

        login("luna", "advisor1");
        open(1);
        // On the advisor side, the client's photo in the toolbar opens that client's profile.
        tap(app.findViewById(R.id.userPhotoImageView));
        idleUntil(() -> AppDriver.current(app) instanceof ClientProfileFragment && "Anna".equals(text(app.findViewById(R.id.nameTextView))));
    }
}
