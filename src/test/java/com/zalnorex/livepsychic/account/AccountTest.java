/*
 * Drives the running app through the client account screens (profile, refer-and-earn, verification
 * shortcuts, balance and bulk messages) against the fake backend that BackendRule holds. Each test
 * logs in, opens a screen from the navigation drawer, acts on views through the helpers, and then
 * checks both the UI and the backend's JSON lists. The helpers always read views from whatever
 * fragment is current, so every action must follow a shows(...) or idle wait, or it reaches the
 * previous screen. Started activities are never launched for real: the test builds them by hand
 * and feeds their result back to the main activity.
 */
package com.zalnorex.livepsychic.account;

import static com.zalnorex.livepsychic.AppDriver.current;
import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.tap;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static com.zalnorex.livepsychic.BackendRule.idleUntilAnswered;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.*;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.*;
import com.zalnorex.livepsychic.adapters.ReferralStatementAdapter;
import com.zalnorex.livepsychic.api.model.ReferralStatement;
import com.zalnorex.livepsychic.api.model.bulkmessage.BulkMessageValidation;
import com.zalnorex.livepsychic.fragments.*;
import com.zalnorex.livepsychic.fragments.bulkmessage.SendBulkMessagesFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Gives each test the backend that the get helper and the direct list edits in the tests read
     * and change.
     */
    @Rule
    public BackendRule backendRule = new BackendRule();
    /**
     * Set by login and used by every helper, so login must run first in each test.
     */
    private PsychicActivity activity;

    /**
     * The password is picked from the email: addresses starting with "anna" use secret1 and all
     * others use secret2. The drawer item is selected directly on the activity, and the method
     * returns only once the expected fragment is current and resumed.
     */
    private void login(String email, int item, Class<?> screen) {
        activity = AppDriver.start();
        AppDriver.login(activity, email, email.startsWith("anna") ? "secret1" : "secret2");
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(item));
        shows(screen);
    }

    private void shows(Class<?> screen) {
        // Checking isResumed as well as the type stops a test from acting on a fragment that is
        // still being attached.
        idleUntil(() -> screen.isInstance(current(activity)) && current(activity).isResumed());
    }

    /**
     * Uses the activity's own back handling and then waits for the screen to take over, so a later
     * view lookup does not hit the screen being left.
     */
    private void back(Class<?> screen) {
        activity.onBackPressed();
        shows(screen);
    }

    /**
     * Looks only inside the current fragment's view, so ids in the toolbar or in dialogs are not
     * found here.
     */
    private View view(int id) {
        return current(activity).getView().findViewById(id);
    }

    private void click(int id) {
        tap(view(id));
    }

    private String text(int id) {
        return AppDriver.text(view(id));
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void confirm(String message) {
        tap(dialog(message).getButton(Dialog.BUTTON_POSITIVE));
    }

    /**
     * Reads one field of the backend record with that id as a string, for example the balance of
     * user 1 as "70.0".
     */
    private String get(String list, int id, String field) {
        return backendRule.backend.byId(list, id).get(field).getAsString();
    }

    /**
     * Counts the adapter's items, not the laid-out children, so rows that are not yet on screen
     * still count.
     */
    private int items() {
        return ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /** Runs the started screen, tapping the view at the child path, until it answers. */
    private void answer(Class<? extends Activity> type, int... path) {
        // Takes the intent the activity last started for a result, which the previous step must
        // have queued.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(type, request).setup().get();
        // On each idle round it walks the child index path down from the content view, for example
        // 0,1,1 means child 0, then that child's child 1, then its child 1, and taps it if it
        // exists. This repeats until the screen calls finish, so a view that appears only after
        // loading still gets tapped.
        idleUntil(() -> {
            View view = screen.findViewById(android.R.id.content);
            for (int i = 0; i < path.length && view != null; i++) {
                view = ((ViewGroup) view).getChildAt(path[i]);
            }
            if (view != null) {
                tap(view);
            }
            return screen.isFinishing();
        });
        // Hands the built screen's result code and data back to the main activity as if the system
        // had returned it.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The saved avatar file's first bytes, "" for none. */
    private String saveAvatar(int option) throws Exception {
        // The options dialog is the latest MaterialDialog, and the option is looked up inside its
        // custom view by id.
        click(R.id.cameraImageButton);
        tap(((MaterialDialog) getLatestDialog()).getCustomView().findViewById(option));
        if (option == R.id.pickPhotoLink) {
            // Files.copy throws if the target exists, so this branch can run only once per test.
            var photo = new File(activity.getCacheDir(), "photo.png");
            Files.copy(activity.getResources().openRawResource(R.drawable.ic_user_placeholder), photo.toPath());
            // Answers the gallery pick with the copied file's URI. The app is then expected to
            // start the cropper, which answer completes by tapping the view at path 0,1,1.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
            answer(CropImageActivity.class, 0, 1, 1);
        }
        click(R.id.updateButton);
        confirm(activity.getString(R.string.profile_update_successful));
        // The saved URL is read from client profile 1 in the backend, not from the UI.
        String url = get("clientProfiles", 1, "avatarImage");
        return url.isEmpty() ? "" : new String(new URL(url).openStream().readNBytes(4), "ISO-8859-1");
    }

    @Test
    public void myProfileSavesAndRefusesMinors() throws Exception {
        login("anna@example.com", R.id.navMyProfile, UserAccountFragment.class);
        idleUntil(() -> text(R.id.dateOfBirthTextView).equals("12-Apr-1990"));
        type(R.id.nameTextView, "Anna Maria");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // This passes only if the stored avatar does not begin with the PNG signature bytes.
        assertNotEquals("\u0089PNG", saveAvatar(R.id.pickPhotoLink));
        assertEquals("Anna Maria", get("users", 1, "name"));
        // Deleting the photo must leave an empty avatar URL, which saveAvatar reports as "".
        assertEquals("", saveAvatar(R.id.deletePhotoLink));

        click(R.id.dateOfBirthTextView);
        var picker = (DatePickerDialog) getLatestDialog();
        // DatePicker months are zero-based, so 5 means June, and 15 June 2020 is well under 18
        // years before any current date.
        picker.updateDate(2020, 5, 15);
        tap(picker.getButton(Dialog.BUTTON_POSITIVE));
        dialog("You must be at least 18 years old.");
        click(R.id.updateButton);
        // The refusal must also stay on the field after an update is tried, not only in the dialog
        // that was dismissed.
        assertNotNull(((TextInputLayout) view(R.id.dateOfBirthLayout)).getError());
    }

    @Test
    public void referAndEarnSharesPagesRedeemsAndCashesOut() {
        login("anna@example.com", R.id.navReferEarn, ReferEarnCashFragment.class);
        // The three conditions cover the separate loads this screen starts: balance, statement
        // list and referral info.
        idleUntil(() -> text(R.id.balanceTextView).equals("$45.00") && ((RecyclerView) view(R.id.recyclerView)).getAdapter() != null
                && !text(R.id.referralInfoTextView).isEmpty());
        click(R.id.shareButton);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, so the link text sits in the intent wrapped in
        // EXTRA_INTENT.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith("/r/ANNA1"));
        click(R.id.copyLinkButton);
        assertTrue(activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().endsWith("/r/ANNA1"));
        click(R.id.readTermsTextView);
        assertTrue(((MaterialDialog) getLatestDialog()).getContentView().getText().toString().startsWith("1. Only new"));

        // Taps the third tab (index 2) of the earnings TabHost.
        tap(((TabHost) view(R.id.earningsTabHost)).getTabWidget().getChildAt(2));
        // Each filter change starts one load, after the screen's own opening loads; the last is answered before the rows count.
        AppDriver.select((Spinner) view(R.id.yearFilterSpinner), 2025 - 2018);
        // Position 7 in the year spinner is 2025 minus 2018. Month position 3 narrows the filter
        // further.
        AppDriver.select((Spinner) view(R.id.monthFilterSpinner), 3);
        idleUntilAnswered();
        // A first page of 20 statements is expected. Scrolling to the last row asks for more, and
        // 22 shows that a second page of 2 arrived.
        assertEquals(20, items());
        var list = (RecyclerView) view(R.id.recyclerView);
        list.scrollToPosition(19);
        idleUntil(() -> items() == 22);
        list.scrollToPosition(0);
        click(R.id.redeemButton);
        confirm("Redeem $45.00 of referral earnings as credit?");
        // Waiting for the count to leave 22 makes sure the list was reloaded after the redeem,
        // which then shows the first page of 20 again.
        idleUntil(() -> text(R.id.balanceTextView).equals("$0.00") && items() != 22);
        assertEquals(20, items());
        // The 45.00 redeemed is added to the 25.0 user balance that unpaidPurchaseLeavesTheBalance
        // also expects, giving 70.0.
        assertEquals("70.0", get("users", 1, "balance"));
        // The list takes its adapter a second time, then shows a line added to an emptied statement.
        list.setAdapter(list.getAdapter());
        var statements = new ArrayList<ReferralStatement>();
        ((ReferralStatementAdapter) list.getAdapter()).setDataSource(statements);
        // With an empty data source the list is expected to hide itself, and to become visible
        // again once the insert is notified.
        assertEquals(View.GONE, list.getVisibility());
        statements.add(new ReferralStatement());
        list.getAdapter().notifyItemInserted(0);
        assertEquals(View.VISIBLE, list.getVisibility());
        click(R.id.paymentDetailsButton);
        shows(ClientPaymentDetailsFragment.class);
        type(R.id.fullNameEditText, "Anna Smith");
        type(R.id.paypalEmailEditText, "anna.pay@example.com");
        click(R.id.saveButton);
        confirm("Your payment details have been saved.");
        // Adds an approved earning of 25 straight into the backend, so returning to the screen
        // must reload and show $25.00.
        backendRule.backend.list("referralStatements").add(JsonParser.parseString(
                "{id:90, userId:1, date:'2026-01-02', type:'earning', amount:25, status:'approved'}"));
        back(ReferEarnCashFragment.class);
        idleUntil(() -> text(R.id.balanceTextView).equals("$25.00"));
        click(R.id.cashoutButton);
        idleUntil(() -> text(R.id.balanceTextView).equals("$0.00"));
        // The cash-out is expected to write a negative statement of the full 25 under id 91.
        assertEquals("-25.0", get("referralStatements", 91, "amount"));
    }

    @Test
    public void unverifiedClientGetsVerificationShortcuts() {
        // The second client has verification steps left, so the refer screen shows the verify
        // layout.
        login("ben@example.com", R.id.navReferEarn, ReferEarnCashFragment.class);
        idleUntil(() -> view(R.id.verifyAccLayout).isShown());
        click(R.id.verifyPhoneTextView);
        // The phone shortcut starts a separate activity, while the other three shortcuts replace
        // the fragment and need back to return.
        assertEquals(new ComponentName(activity, PhoneVerificationActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        for (int shortcut : new int[]{R.id.verifyEmailTextView, R.id.verifyIdentityTextView, R.id.verifyAddressTextView}) {
            click(shortcut);
            shows(shortcut == R.id.verifyEmailTextView ? EmailVerificationFragment.class : PicVerificationFragment.class);
            back(ReferEarnCashFragment.class);
        }
    }

    @Test
    public void unpaidPurchaseLeavesTheBalance() {
        login("anna@example.com", R.id.navBalance, BalanceFragment.class);
        var packs = (RecyclerView) view(R.id.packsRecyclerView);
        idleUntil(() -> text(R.id.balanceTextView).equals("$25.00") && packs.getChildCount() > 0);
        // The first pack's buy button is tapped. The purchase is expected to fail, so both the UI
        // and the backend balance stay at 25.
        tap(packs.getChildAt(0).findViewById(R.id.buyButton));
        dialog("The purchase was not completed. Your balance has not changed.");
        assertEquals("25.0", get("users", 1, "balance"));
    }

    @Test
    public void bulkMessageReachesEveryAdvisor() {
        login("anna@example.com", R.id.navAdvisors, PsychicListFragment.class);
        var messages = backendRule.backend.list("messages");
        int before = messages.size();
        // The validation values appear on screen as a $25.000 balance, a $4.48 total cost and a
        // 300 character limit.
        var validation = new BulkMessageValidation(300, 60, 25, 4.48);
        AppDriver.open(activity, SendBulkMessagesFragment.newInstance("101,103", validation));
        // The three texts are joined with single spaces, so the two spaces after "$4.48." come
        // from the cost text itself.
        assertEquals("Balance: $25.000 Total Cost: $4.48.  Max 300 characters", text(R.id.clientBalanceTextView) + " "
                + text(R.id.messageCostTextView) + " " + text(R.id.counterTextView));
        click(R.id.buyCreditButton);
        shows(BalanceFragment.class);
        back(SendBulkMessagesFragment.class);
        // An empty message must not send: the button stays enabled and no message is added.
        click(R.id.sendButton);
        assertTrue(view(R.id.sendButton).isEnabled());
        type(R.id.messageEditText, "Hello advisors");
        // "Hello advisors" is 14 characters, so 300 minus 14 leaves 286.
        assertEquals("286 characters left", text(R.id.counterTextView));
        click(R.id.sendButton);
        // 25.00 minus the 4.48 cost gives 20.52.
        sent("20.52");

        AppDriver.open(activity, SendBulkMessagesFragment.newInstance("101,103", validation));
        click(R.id.attachmentButton);
        var asked = shadowOf(activity).getLastRequestedPermission();
        // The permission request also queues a started activity. Taking it here lets answer pick
        // up the gallery intent that follows.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission screen
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Grant code 0 is PERMISSION_GRANTED, and it is delivered by hand because no real
        // permission screen runs.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        answer(ClientPhotoGalleryActivity.class, 0, 0, 0);
        // Choosing a gallery photo must not start any further activity, such as a cropper.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        tap(((MaterialDialog) getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // The second send costs another 4.48: 20.52 minus 4.48 is 16.04.
        sent("16.04");
        String sent = "";
        for (int i = before; i < messages.size(); i++) {
            var message = messages.get(i).getAsJsonObject();
            // The regex strips everything up to the last slash of the attachment URL and leaves a
            // space. A text-only message gives "101 Hello advisors", and a photo message with
            // empty text gives "101  gallery-1-480.png" with two spaces.
            sent += message.get("psychicId") + " " + message.get("message").getAsString() + message.get("attachment").getAsString().replaceAll(".*/", " ") + ";";
        }
        assertEquals("101 Hello advisors;103 Hello advisors;101  gallery-1-480.png;103  gallery-1-480.png;", sent);
    }

    private void sent(String balance) {
        // Sending is complete only when the backend balance has changed and the send screen has
        // closed. The success dialog is then dismissed so it does not match a later wait.
        idleUntil(() -> get("users", 1, "balance").equals(balance) && !(current(activity) instanceof SendBulkMessagesFragment));
        dialog("Your message has been sent to 2 advisors.").dismiss();
    }
}
