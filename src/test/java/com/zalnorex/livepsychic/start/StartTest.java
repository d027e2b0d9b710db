/*
 * Drives PsychicActivity under Robolectric against the backend held by BackendRule, whose JSON
 * state the tests read and change directly through backend.state, list and register. Each test
 * starts the activity with AppDriver.start and acts through the activity's own entry points:
 * navigation selection, options items, broadcasts and updateBadges. It then uses idleUntil with a
 * condition on the UI or on the backend state before it asserts. The private helpers turn the
 * navigation menu, the current fragment's list and the backend arrays into plain ids and strings,
 * so the asserts compare simple values.
 */
package com.zalnorex.livepsychic.start;

import static com.zalnorex.livepsychic.AppDriver.current;
import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.preferences;
import static com.zalnorex.livepsychic.AppDriver.row;
import static com.zalnorex.livepsychic.AppDriver.submitLogin;
import static com.zalnorex.livepsychic.AppDriver.text;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static com.zalnorex.livepsychic.BackendRule.idleUntilAnswered;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.backend.Backend;
import com.zalnorex.livepsychic.fragments.BalanceFragment;
import com.zalnorex.livepsychic.fragments.ChatFragment;
import com.zalnorex.livepsychic.fragments.LoginFragment;
import com.zalnorex.livepsychic.fragments.PsychicListFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;
import com.zalnorex.livepsychic.model.UserDataTable;
import com.zalnorex.livepsychic.shared.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit 4 makes a new StartTest for every test method, so each test gets its own BackendRule
     * through this field.
     */
    @Rule
    public BackendRule backendRule = new BackendRule();

    @Test
    public void startsOnTheListWithRoleNavigationAndBadges() {
        PsychicActivity activity = AppDriver.start();
        // The list fragment alone is not enough: the condition also needs rows in its adapter, so
        // the menu is checked only once the first screen has loaded.
        idleUntil(() -> listRows(activity) > 0 && current(activity) instanceof PsychicListFragment);
        // Logged out, only the advisors list and the login item are visible; visibleItems keeps
        // menu order, so the order is checked too.
        assertArrayEquals(new int[]{R.id.navAdvisors, R.id.navLogin}, visibleItems(activity));
        // items is in menu order. A client is expected to see the first five and an advisor all
        // nine, as the asserts below check.
        int[] items = {R.id.navAdvisors, R.id.navMyProfile, R.id.navReferEarn, R.id.navBalance, R.id.navServiceTestimonials,
                R.id.navMyRates, R.id.navRankAvailability, R.id.navRefundRequests, R.id.navStatusSchedule};
        AppDriver.login(activity, "anna@example.com", "secret1");
        // anna is a client: Arrays.copyOf(items, 5) expects exactly advisors, my profile, refer
        // and earn, balance and testimonials, with the advisor tools hidden.
        assertArrayEquals(Arrays.copyOf(items, 5), visibleItems(activity));

        AppDriver.login(activity, "luna@example.com", "advisor1");
        idleUntilAnswered(); // the badges the login itself loads, before the counts below exist
        // JsonObject.add replaces a member of the same name, so these arrays replace any arrays of
        // these names already in the state. The expected "1 2 3" follows from them: one referral
        // statement, two of the three testimonials pending, and three of the four refund requests
        // without the "refunded" status.
        JsonParser.parseString("{referralStatements:[{id:1,userId:101}],serviceTestimonials:[{id:1,psychicId:101,status:pending},"
                + "{id:2,psychicId:101,status:pending},{id:3,psychicId:101,status:approved}],refundRequests:[{id:1,psychicId:101},"
                + "{id:2,psychicId:101},{id:3,psychicId:101},{id:4,psychicId:101,status:refunded}]}").getAsJsonObject()
                .entrySet().forEach(array -> backendRule.backend.state.add(array.getKey(), array.getValue()));
        // Waiting on the flag that the callback sets makes the counts read below come from this
        // update, not from the badges loaded at login.
        AtomicBoolean updated = new AtomicBoolean();
        activity.updateBadges(() -> updated.set(true));
        idleUntil(updated::get);
        assertEquals("1 2 3", badge(activity, R.id.navReferEarn) + " " + badge(activity, R.id.navServiceTestimonials)
                + " " + badge(activity, R.id.navRefundRequests));

        // screens lines up with items index by index. Each entry plus "Fragment" is the simple
        // class name the current fragment must have once its item is selected; for example,
        // navBalance at index 3 gives "BalanceFragment".
        String[] screens = {"PsychicList", "UserAccount", "ReferEarnCash", "Balance", "MyServiceTestimonials", "PsychicRates",
                "RankCheckAvailability", "PsychicRefundRequest", "PsychicCreateSchedule"};
        for (int i = 0; i < items.length; i++) {
            String screen = screens[i] + "Fragment";
            // The item is selected by calling onNavigationItemSelected directly, without opening
            // the drawer.
            activity.onNavigationItemSelected(menu(activity).findItem(items[i]));
            idleUntil(() -> current(activity).getClass().getSimpleName().equals(screen));
        }
        // After every screen has been visited, the advisor still sees all nine items.
        assertArrayEquals(items, visibleItems(activity));
    }

    @Test
    public void loginAskedForByAFavouriteCarriesItOut() {
        PsychicActivity activity = AppDriver.start();
        PsychicProfileFragment profile = openFirstProfile(activity);
        int psychicId = profile.getArguments().getInt("psychic_id");
        // Liking while logged out must ask for a login instead of saving the favourite.
        profile.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menuLike));
        String ask = activity.getString(R.string.not_login_add_favorite);
        idleUntil(() -> dialog(ask) != null);
        // The positive button accepts the login offer. The wait also needs the LoginFragment's
        // view, because submitLogin fills its form.
        dialog(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> current(activity) instanceof LoginFragment && current(activity).getView() != null);

        // A wrong password comes first: its error dialog must show, and the favourite that is
        // still pending must survive it until the second attempt.
        submitLogin(activity, "ben@example.com", "wrong");
        idleUntil(() -> dialog("The password is incorrect.") != null);
        submitLogin(activity, "ben@example.com", "secret2");
        // The favourite reaches the backend only after the successful login. The expected text
        // relies on userId being written before psychicId, and 2 is the id that ben has.
        idleUntil(() -> state("favourites").contains("{\"userId\":2,\"psychicId\":" + psychicId + "}"));
        // == checks identity: the app must return to the same profile fragment instance, not to a
        // new one.
        assertTrue(current(activity) == profile);
        // No dialog shown during the run may mention 401. A dialog without an android.R.id.message
        // view gives null here and is skipped.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .noneMatch(text -> text != null && text.getText().toString().contains("401")));
    }

    @Test
    public void appWideBroadcastsDoWhatTheirHandlersSay() {
        PsychicActivity activity = AppDriver.start();
        AppDriver.login(activity, "anna@example.com", "secret1");
        // Every broadcast carries a psychic id. The profile broadcast must open advisor 102, which
        // is read back from the fragment's "psychic_id" argument.
        broadcast(BaseActivity.BROADCAST_PSYCHIC_PROFILE_ACTION, 102);
        assertEquals(102, current(activity).getArguments().getInt("psychic_id"));
        broadcast(BaseActivity.BROADCAST_LIVE_CHAT_ACTION, 103);
        assertTrue(current(activity) instanceof ChatFragment);
        broadcast(BaseActivity.BROADCAST_BUY_CREDIT_ACTION, 0);
        assertTrue(current(activity) instanceof BalanceFragment);

        // Two forbidden broadcasts in a row must add only one dialog to the ones already shown.
        int shown = ShadowDialog.getShownDialogs().size();
        broadcast(BaseActivity.BROADCAST_FORBIDDEN_ACTION, 0);
        broadcast(BaseActivity.BROADCAST_FORBIDDEN_ACTION, 0);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog forbidden = dialog(activity.getString(R.string.something_went_wrong_error));
        // The forbidden dialog can't be cancelled, so the test dismisses it by hand before the
        // next steps.
        assertFalse(shadowOf(forbidden).isCancelable());
        forbidden.dismiss();

        // With getImportantMessages answering HTTP 426, the app must show the new-version dialog.
        backendRule.backend.register("getImportantMessages", fields -> { throw new Backend.HttpError(426, "Old"); });
        activity.getImportantMessages();
        idleUntil(() -> dialog(activity.getString(R.string.new_version)) != null);

        // With the saved access token replaced by "stale", the next badge update is expected to
        // end the session. The test checks this by the list screen, the logged-out preferences, an
        // empty UserDataTable and the logged-out menu.
        preferences().saveAccessToken("stale");
        activity.updateBadges();
        idleUntil(() -> current(activity) instanceof PsychicListFragment);
        assertFalse(preferences().isLoggedIn());
        assertEquals(0, UserDataTable.count(UserDataTable.class));
        assertArrayEquals(new int[]{R.id.navAdvisors, R.id.navLogin}, visibleItems(activity));
    }

    /**
     * instrumentedPackages makes Robolectric instrument the cache package as well, so its time
     * reads follow the clock that idleFor moves. Without it, the 121-minute idle below could not
     * age the cached settings.
     */
    @Test
    @Config(instrumentedPackages = "com.zalnorex.livepsychic.cache")
    public void settingsAreCachedTwoHoursAndGateScreenViews() {
        AtomicInteger requests = new AtomicInteger();
        Backend backend = backendRule.backend;
        // Each appSettings request is counted and answered with whatever "settings" holds at that
        // moment, so a change to the state shows only in requests made after it.
        backend.register("appSettings", fields -> {
            requests.incrementAndGet();
            return Backend.ok(backend.state.get("settings"));
        });
        PsychicActivity activity = AppDriver.start();
        // idleFor(300) runs the main-looper tasks that fall due within 300 ms of Robolectric time
        // before the wait starts.
        idleFor(300);
        idleUntil(() -> state("screenViews").contains("PsychicListFragment") && state("screenViews").contains("ServiceListFragment"));
        int loaded = requests.get();

        // Screen views are turned off on the backend only. The profile is still logged and no
        // request is added, which shows that the settings loaded at start are served from the
        // cache.
        backend.state.getAsJsonObject("settings").addProperty("firebaseScreenViewEnabled", false);
        openFirstProfile(activity);
        idleFor(300);
        idleUntil(() -> state("screenViews").contains("PsychicProfileFragment"));
        assertEquals(loaded, requests.get());

        // (120 + 1) * 60_000 is 7,260,000 ms, one minute past two hours, so the cached settings
        // have expired by the time the back press shows the list.
        idleFor((120 + 1) * 60_000);
        String logged = state("screenViews");
        activity.onBackPressed();
        idleFor(300);
        // The wait needs a new appSettings request and the refreshed cache entry. The screen-view
        // log must then stay as it was, because the fresh settings turn screen views off.
        idleUntil(() -> requests.get() > loaded
                && App.getCacheManager().get("AppSettings", AppSettingsResponse.class).getCachedObject() != null);
        assertEquals(logged, state("screenViews"));
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due on the
     * way.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The intent is limited to the app's own package and carries the id as "PSYCHIC_ID".
     * idleFor(0) runs the tasks already due, so callers assert right after it returns.
     */
    private static void broadcast(String action, int psychicId) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("PSYCHIC_ID", psychicId));
        idleFor(0);
    }

    /**
     * Returns only once a PsychicProfileFragment is resumed, so the caller can select its options
     * items at once.
     */
    private static PsychicProfileFragment openFirstProfile(PsychicActivity activity) {
        idleUntil(() -> listRows(activity) > 0);
        row(current(activity).getView().findViewById(R.id.recyclerView), 0).performClick();
        idleUntil(() -> current(activity) instanceof PsychicProfileFragment && current(activity).isResumed());
        return (PsychicProfileFragment) current(activity);
    }

    /**
     * Gives 0 while the view, the list or its adapter is missing, so idleUntil can poll it from
     * the first frame.
     */
    private static int listRows(PsychicActivity activity) {
        View view = current(activity).getView();
        RecyclerView list = view == null ? null : view.findViewById(R.id.recyclerView);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static Menu menu(PsychicActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
    }

    private static int[] visibleItems(PsychicActivity activity) {
        Menu menu = menu(activity);
        return IntStream.range(0, menu.size()).filter(i -> menu.getItem(i).isVisible()).map(i -> menu.getItem(i).getItemId()).toArray();
    }

    /**
     * Gives "" when the badge view is hidden, so a hidden badge adds nothing to the joined text.
     */
    private static String badge(PsychicActivity activity, int itemId) {
        TextView badge = (TextView) menu(activity).findItem(itemId).getActionView();
        return badge.getVisibility() == View.VISIBLE ? text(badge) : "";
    }

    /**
     * Holds the backend's monitor while reading, so the read can't overlap code that synchronizes
     * on the same object. Gson's toString gives compact JSON, such as
     * {"userId":2,"psychicId":101}.
     */
    private String state(String array) {
        synchronized (backendRule.backend) {
            return backendRule.backend.list(array).toString();
        }
    }
}
