/*
 * Checks the account tools of PsychicActivity one screen at a time. Each test logs in (as the
 * advisor luna unless a user is named), selects one navigation item and works the screen through
 * its views, tabs, popups and dialogs. It then compares what the screen shows with what
 * BackendRule's backend stores. The helpers share the activity field that open sets, so open must
 * run first in every test. Waits go through idleUntil with conditions on views or backend lookups.
 * The "HTTP 500" checks each follow a backendRule.serverError call for the endpoint under test.
 */
package com.zalnorex.livepsychic.tools;

import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.tap;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.api.model.schedules.StatusSchedule;
import com.zalnorex.livepsychic.fragments.schedules.PsychicCreateScheduleFragment;
import com.zalnorex.livepsychic.shared.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Rule
    public BackendRule backendRule = new BackendRule();

    /**
     * Set by open and read by text, tab, click, list and pickFromPopup; it stays null until open
     * runs.
     */
    private PsychicActivity activity;

    private Fragment open(int navItem) {
        return open("luna", "advisor1", navItem);
    }

    private Fragment open(String name, String password, int navItem) {
        activity = AppDriver.start();
        AppDriver.login(activity, name + "@example.com", password);
        // The fragment shown before navigation is kept, so the wait can tell the new screen apart
        // from it.
        Fragment list = AppDriver.current(activity);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(navItem));
        idleUntil(() -> AppDriver.current(activity) != list && AppDriver.current(activity).isResumed());
        return AppDriver.current(activity);
    }

    private String stored(String list, int id, String field) {
        // Gives null when no element has the id, which the delete checks rely on.
        JsonObject item = backendRule.backend.byId(list, id);
        return item == null ? null : item.get(field).getAsString();
    }

    private static String text(View root, int id) {
        return AppDriver.text(root.findViewById(id));
    }

    private String text(int id) {
        // Searches the whole window, so views of the current fragment and of the activity are both
        // found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private View tab(int tabHost, int index) {
        return ((TabHost) activity.findViewById(tabHost)).getTabWidget().getChildAt(index);
    }

    private static String day(int daysFromToday) {
        // LocalDate.toString gives yyyy-MM-dd. For example, day(2) is the date two days from today
        // written in that form, which is how the screens and the backend write dates.
        return LocalDate.now().plusDays(daysFromToday).toString();
    }

    private static void answerYes() {
        // button1 is an AlertDialog's positive button, so this confirms the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    private RecyclerView list(int id, int count) {
        RecyclerView list = activity.findViewById(id);
        // Waits for exactly count rows, so each call both waits for a reload and asserts the
        // list's size.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    /** The row the list shows: its buttons act on the row's adapter position, which a row bound apart from the list lacks. */
    private static View shown(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition stays null until a layout pass has bound that position,
        // for example after a scroll.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void pickFromPopup(String title) {
        View[] menu = new View[1];
        idleUntil(() -> {
            // The popup is taken to be the window added last. The loop follows first children down
            // to the first ListView, and the wait repeats until such a window exists.
            List<View> windows = Shadow.<ShadowWindowManagerImpl>extract(activity.getWindowManager()).getViews();
            menu[0] = windows.get(windows.size() - 1);
            while (menu[0] instanceof ViewGroup && !(menu[0] instanceof ListView)) {
                menu[0] = ((ViewGroup) menu[0]).getChildAt(0);
            }
            return menu[0] instanceof ListView;
        });
        ListView items = (ListView) menu[0];
        // There is no break, so every item whose text equals title is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void myRatesNewChatRate() {
        open(R.id.navMyRates);
        // The current $1.99 must show before the popup is opened.
        idleUntil(() -> text(R.id.ratePerMessageTextView).equals("$1.99"));

        click(R.id.ratePerMessageTextView);
        pickFromPopup("$2.49");
        // The earning for $2.49 is shown before anything is sent to the backend.
        assertEquals("$1.00", text(R.id.earningsPerMessageTextView));
        click(R.id.changeRateButton);

        dialog("Clients now see your new rates.");
        // The new cost is stored as 2.49. The next assert reads it back through the app's own API
        // client, blocking for the first answer.
        assertEquals("2.49", stored("psychics", 101, "messageCost"));
        assertEquals(2.49, ((App) RuntimeEnvironment.getApplication()).getAppComponent().apiClient()
                .getPsychicProfile("key", 10, 101).toBlocking().first().getData().getMessageCost(), 0);

        backendRule.serverError("changeCost");
        click(R.id.changeRateButton);
        dialog("HTTP 500");
    }

    @Test
    public void rankReservationTakesTheDate() {
        open(R.id.navRankAvailability);
        // The default rank is free three days ahead. Selecting the second rank moves the next free
        // day to two days ahead.
        idleUntil(() -> text(R.id.nextDateTextView).equals(day(3)));
        AppDriver.select(activity.findViewById(R.id.rankSpinner), 1);
        idleUntil(() -> text(R.id.nextDateTextView).equals(day(2)));

        click(R.id.reserveButton);
        answerYes();
        dialog("Rank #2 is reserved for you on " + day(2) + ".");
        // The new reservation is element 4 of "rankReservations". Its JSON text must match, field
        // order included.
        assertEquals("{\"id\":4,\"psychicId\":101,\"rank\":2,\"date\":\"" + day(2) + "\"}",
                backendRule.backend.byId("rankReservations", 4).toString());
        // Once day(2) is taken, the next free day for this rank goes back to three days ahead.
        idleUntil(() -> text(R.id.nextDateTextView).equals(day(3)));

        // When nextAvailability fails, the card with the date must be hidden, and reserve must
        // open no dialog, judged by the count of shown dialogs before and after.
        backendRule.serverError("nextAvailability");
        AppDriver.select(activity.findViewById(R.id.rankSpinner), 2);
        BackendRule.idleUntilAnswered();
        assertEquals(View.GONE, activity.findViewById(R.id.availabilityCardView).getVisibility());
        int shown = ShadowDialog.getShownDialogs().size();
        click(R.id.reserveButton);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refundRequestRejectedWithAReason() {
        open(R.id.navRefundRequests);
        // The first tab's count reads 2, and both lists start with two rows.
        assertEquals("2", text(tab(R.id.refundRequestsTabHost, 0), R.id.tabsCountText));
        RecyclerView requests = list(R.id.recyclerView, 2);
        list(R.id.refundRecyclerView, 2);

        // shown gives the row the list displays, because the reject button acts on that row's
        // adapter position.
        tap(shown(requests, 0).findViewById(R.id.rejectButton));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // An empty reason keeps the dialog open and sets "Reason is required" on the input layout.
        // The second press, with "Late", goes through.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Reason is required", String.valueOf(((TextInputLayout) dialog.findViewById(R.id.inputLayout)).getError()));
        ((TextView) dialog.findViewById(R.id.inputEditText)).setText("Late");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        dialog("The refund request has been rejected.");
        // The rejection is stored on request 2 and the pending list drops to one row. The other
        // tab then lists three requests, with this rejection first.
        assertEquals("rejected", stored("refundRequests", 2, "status"));
        list(R.id.recyclerView, 1);
        tap(tab(R.id.refundRequestsTabHost, 1));
        assertEquals("Rejected: Late", text(shown(list(R.id.refundRecyclerView, 3), 0), R.id.statusTextView));
    }

    @Test
    public void serviceTestimonialsModerated() {
        Fragment screen = open(R.id.navServiceTestimonials);
        String[] firstBySort = {"Clear", "The spread", "Interesting"};
        RecyclerView approved = list(R.id.recyclerView, 3);
        // Counting down makes each select pick an index other than the one before. After each
        // pick, the first approved row must start with the text expected for that sort.
        for (int i = 2; i >= 0; i--) {
            AppDriver.select(activity.findViewById(R.id.testimonialFilterSpinner), i);
            String first = firstBySort[i];
            idleUntil(() -> text(shown(approved, 0), R.id.testimonialTextView).startsWith(first));
        }
        screen.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menuInfo));
        dialog("Clients' testimonials on your services");

        // The moderation tab's count reads 2 pending.
        View moderate = tab(R.id.myTestimonialsTabHost, 1);
        assertEquals("2", text(moderate, R.id.tabsCountText));
        tap(moderate);
        View pending = shown(list(R.id.pendingRecyclerView, 2), 0);
        // Approving the first pending row marks testimonial 5 approved, so the approved list grows
        // from 3 to 4. Rejecting the next one marks testimonial 4, and the count is hidden once
        // nothing is pending.
        tap(pending.findViewById(R.id.approveButton));
        dialog("The testimonial has been approved.");
        assertEquals("approved", stored("serviceTestimonials", 5, "status"));
        list(R.id.recyclerView, 4);
        tap(shown(list(R.id.pendingRecyclerView, 1), 0).findViewById(R.id.rejectButton));
        dialog("The testimonial has been rejected.");
        assertEquals("rejected", stored("serviceTestimonials", 4, "status"));
        idleUntil(() -> moderate.findViewById(R.id.tabsCountText).getVisibility() == View.GONE);

        // 22 pending copies of testimonial 4, with ids 100 to 121, go straight into the backend
        // array. Switching to the other tab and back then reloads the pending list.
        for (int id = 100; id < 122; id++) {
            JsonObject copy = backendRule.backend.byId("serviceTestimonials", 4).deepCopy();
            copy.addProperty("id", id);
            copy.addProperty("status", "pending");
            backendRule.backend.list("serviceTestimonials").add(copy);
        }
        tap(tab(R.id.myTestimonialsTabHost, 0));
        tap(moderate);
        // The first load shows 20 rows, and scrolling to the last of them brings the list to 22.
        list(R.id.pendingRecyclerView, 20).scrollToPosition(19);
        list(R.id.pendingRecyclerView, 22).scrollToPosition(0);
        // After one approval, 21 testimonials remain pending, yet the list must hold 20 again, the
        // size of the first load.
        tap(shown(list(R.id.pendingRecyclerView, 22), 0).findViewById(R.id.approveButton));
        list(R.id.pendingRecyclerView, 20);
    }

    @Test
    public void clientSearchesAndDeletesServiceTestimonial() {
        open("anna", "secret1", R.id.navServiceTestimonials);
        // anna is a client: her screen starts with two pending rows, and submitting the query
        // "career" must narrow the list to one.
        list(R.id.pendingRecyclerView, 2);
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("career", true);
        tap(tab(R.id.myTestimonialsTabHost, 1));
        RecyclerView pending = list(R.id.pendingRecyclerView, 1);
        assertEquals("A thoughtful career reading.", text(shown(pending, 0), R.id.testimonialTextView));

        tap(shown(pending, 0).findViewById(R.id.deleteButton));
        answerYes();
        // After the delete is confirmed, testimonial 6 must be gone from the backend and then from
        // the list.
        idleUntil(() -> stored("serviceTestimonials", 6, "status") == null);
        list(R.id.pendingRecyclerView, 0);
    }

    @Test
    public void statusScheduleCreateEditDelete() {
        open(R.id.navStatusSchedule);
        // The form is worked only after the default time zone has loaded.
        idleUntil(() -> text(R.id.timezoneTextView).equals("Eastern Time (US & Canada)"));
        click(R.id.updateButton);
        // Pressing update with no details must set the error on the details layout.
        assertEquals("Details is required", String.valueOf(((TextInputLayout) activity.findViewById(R.id.detailsLayout)).getError()));

        ((TextView) activity.findViewById(R.id.detailsTextView)).setText("Mornings");
        click(R.id.timezoneTextView);
        pickFromPopup("London");
        // The app is left and resumed between choices, and the stored schedule below must still
        // have "Europe/London".
        AppDriver.leaveAndReturn();
        BackendRule.idleUntilAnswered();
        click(R.id.frequencyTextView);
        pickFromPopup("Weekdays");
        // Each row holds a view id, an hour and a minute. updateTime sets the picker, and
        // answerYes presses its positive button.
        for (int[] time : new int[][]{{R.id.startTimeTextView, 8, 0}, {R.id.endTimeTextView, 10, 30}}) {
            click(time[0]);
            ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(time[1], time[2]);
            answerYes();
        }
        // Only the phone switch is turned on, so the stored schedule has phone 1 and message,
        // liveChat and video 0. onRadioButton gives status 1.
        click(R.id.phoneSwitchCompat);
        click(R.id.onRadioButton);
        click(R.id.updateButton);

        dialog("Schedule created.");
        JsonObject created = backendRule.backend.byId("statusSchedules", 2);
        assertEquals("{\"id\":2,\"psychicId\":101,\"details\":\"Mornings\",\"timezone\":\"Europe/London\",\"frequency\":\"Weekdays\","
                + "\"startTime\":\"08:00\",\"endTime\":\"10:30\",\"message\":0,\"liveChat\":0,\"phone\":1,\"video\":0,\"status\":1}", created.toString());

        // Gson turns the created JSON into a StatusSchedule, and the screen opens it for editing.
        // The update must change the details and keep the time zone.
        AppDriver.open(activity, PsychicCreateScheduleFragment.newInstance(new Gson().fromJson(created, StatusSchedule.class)));
        ((TextView) activity.findViewById(R.id.detailsTextView)).setText("Early mornings");
        click(R.id.updateButton);
        dialog("Schedule updated.");
        assertEquals("Early mornings", stored("statusSchedules", 2, "details"));
        assertEquals("Europe/London", stored("statusSchedules", 2, "timezone"));

        // A fresh screen for the same schedule is opened for the delete. After it is confirmed,
        // the schedule's element must be gone.
        AppDriver.open(activity, PsychicCreateScheduleFragment.newInstance(new Gson().fromJson(created, StatusSchedule.class)));
        click(R.id.deleteTextView);
        answerYes();
        dialog("Schedule deleted.");
        assertNull(stored("statusSchedules", 2, "details"));

        // When getScheduleOptions fails, a screen for a new schedule (null) must show "HTTP 500".
        backendRule.serverError("getScheduleOptions");
        AppDriver.open(activity, PsychicCreateScheduleFragment.newInstance(null));
        dialog("HTTP 500");
    }
}
