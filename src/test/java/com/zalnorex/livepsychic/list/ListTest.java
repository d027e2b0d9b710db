/*
 * Drives the psychic list screen under Robolectric against the backend that BackendRule supplies,
 * covering tabs, sort menu, specialization filter, search, the services tab and the free-credit
 * banner. Each test starts only after setUp has launched the activity and waited for the full
 * default list. Assertions go through expect, which polls with idleUntil until the bound rows
 * match and otherwise fails with an assertEquals diff. The view, rows, tab and search helpers all
 * resolve views through the fragment AppDriver reports as current, so they follow navigation
 * between screens.
 */
package com.zalnorex.livepsychic.list;

import static com.zalnorex.livepsychic.AppDriver.row;
import static com.zalnorex.livepsychic.AppDriver.text;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.fragments.FreeCreditContentFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * Advisor names as the name rows show them; the order in which each test lists these constants
     * is the order the sort or filter must produce.
     */
    private static final String LUNA = "Luna Starweaver", ORION = "Orion Vale", CELESTE = "Celeste Moon",
            SAGE = "Sage Rivers", AURORA = "Aurora Bright", MYSTIC = "Mystic Jade";

    @Rule
    public BackendRule backendRule = new BackendRule();

    private PsychicActivity activity;

    @Before
    public void setUp() {
        activity = AppDriver.start();
        // Waiting here means every test begins from a loaded list in the default order, not from
        // an empty or loading adapter.
        expect(R.id.recyclerView, R.id.nameTextView, LUNA, CELESTE, AURORA, ORION, MYSTIC, SAGE);
    }

    private View view(int id) {
        // Searches the current fragment's view rather than the activity, so lookups follow tab and
        // screen changes; this throws while that fragment has no view.
        return AppDriver.current(activity).getView().findViewById(id);
    }

    /** The texts of one view of each row, as the list's adapter binds them; an empty row shows its message (or nothing while loading). */
    private List<String> rows(int listId, int textId) {
        RecyclerView list = (RecyclerView) view(listId);
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass because it is null before the first load, and then
        // the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // A row without the requested text view is read as the empty-state row, so a list
            // showing only its message compares as a one-element list of that message, such as the
            // no_favourites string.
            texts.add(text(row.findViewById(textId) != null ? row.findViewById(textId) : row.findViewById(R.id.emptyMessageTextView)));
        }
        return texts;
    }

    private void expect(int listId, int textId, String... texts) {
        List<String> want = Arrays.asList(texts);
        try {
            // The null check comes first because rows would throw on a missing list view.
            idleUntil(() -> view(listId) != null && want.equals(rows(listId, textId)));
        } catch (AssertionError e) {
            // When the wait gives up, the same comparison is repeated as assertEquals so the
            // failure shows wanted and actual rows, or null if the list never appeared, instead of
            // a bare timeout.
            assertEquals(want, view(listId) == null ? null : rows(listId, textId));
        }
    }

    private void expectNames(String... names) {
        expect(R.id.recyclerView, R.id.nameTextView, names);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void tab(int index) {
        ((TabHost) view(R.id.psychicTabHost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    private void search(String text) {
        // The SearchView is only usable once its menu item is expanded, and idling the main looper
        // lets the expansion finish before the query is set.
        menu().findItem(R.id.menuSearch).expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) menu().findItem(R.id.menuSearch).getActionView()).setQuery(text, false);
        // Advances the main looper by 700 ms so any work the query change schedules with a delay
        // up to that long has run before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    @Test
    public void browseTabsRefreshAndOpenProfile() {
        String noFavourites = activity.getString(R.string.no_favourites);
        tab(1);
        // Before login the favourites tab holds only the no_favourites message row.
        expectNames(noFavourites);

        tab(0);
        AppDriver.login(activity, "anna@example.com", "secret1");
        search("moon");
        // The query stays in force across tabs: "moon" leaves only CELESTE both in the main list
        // and in the favourites tab.
        expectNames(CELESTE);
        tab(1);
        expectNames(CELESTE);
        search("");
        expectNames(LUNA, CELESTE);
        // Adds a favourite for user 1 and psychic 105 directly in backend state, so only a reload
        // can bring it onto the screen.
        backendRule.backend.state.getAsJsonArray("favourites").add(JsonParser.parseString("{\"userId\": 1, \"psychicId\": 105}"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        // The refresh listener was read by reflection from the SwipeRefreshLayout and invoked,
        // reloading without a gesture; the new favourite then appears as AURORA after the earlier
        // two.
        expectNames(LUNA, CELESTE, AURORA);

        // Row 1 is CELESTE, so the opened profile must carry her name as the activity title.
        row((RecyclerView) view(R.id.recyclerView), 1).performClick();
        idleUntil(() -> AppDriver.current(activity) instanceof PsychicProfileFragment && CELESTE.equals(activity.getTitle().toString()));
    }

    @Test
    public void sortMenuReordersTheList() {
        // performIdentifierAction runs the same handler as choosing the entry, with no menu shown.
        menu().performIdentifierAction(R.id.menuFilterNewest, 0);
        expectNames(MYSTIC, AURORA, SAGE, CELESTE, ORION, LUNA);
        // A non-default sort reports its label in filterTextView.
        assertEquals("Newest", text(view(R.id.filterTextView)));
        menu().performIdentifierAction(R.id.menuFilterChatPrice, 0);
        expectNames(SAGE, ORION, MYSTIC, LUNA, CELESTE, AURORA);
        menu().performIdentifierAction(R.id.menuFilterLifeCoach, 0);
        expectNames(ORION, LUNA, CELESTE, AURORA, MYSTIC, SAGE);
        menu().performIdentifierAction(R.id.menuFilterDefault, 0);
        expectNames(LUNA, CELESTE, AURORA, ORION, MYSTIC, SAGE);
        // Choosing the default order hides the filter bar again.
        assertEquals(View.GONE, view(R.id.filterLayout).getVisibility());
    }

    @Test
    public void specializationShowsOnlyItsAdvisors() {
        menu().performIdentifierAction(R.id.menuFilterSpecialization, 0);
        assertEquals(View.VISIBLE, view(R.id.specializationCardView).getVisibility());
        // Specialization mode shows a spinner card and at once narrows the list to the first
        // specialization, "Love".
        expectNames(LUNA, MYSTIC, SAGE);
        Spinner spinner = (Spinner) view(R.id.specializationSpinner);
        assertEquals("Love", spinner.getSelectedItem());
        AppDriver.select(spinner, 2);
        expectNames(ORION, SAGE);
        AppDriver.select(spinner, 5);
        // Position 5 matches no advisor, so the list shows only the no_psychics_found message row.
        expectNames(activity.getString(R.string.no_psychics_found));
    }

    @Test
    public void searchFiltersByName() {
        // The lower-case "jade" finds MYSTIC, so matching ignores case and accepts part of a name.
        search("jade");
        expectNames(MYSTIC);
        search("nobody");
        expectNames(activity.getString(R.string.no_psychics_found));
        // An empty query brings back all six in default order.
        search("");
        expectNames(LUNA, CELESTE, AURORA, ORION, MYSTIC, SAGE);
    }

    @Test
    public void servicesTabFollowsTheSearch() {
        tab(2);
        expect(R.id.serviceRecyclerView, R.id.serviceTitleTextView, "Love Tarot Spread", "Twin Flame Reading", "Dream Interpretation", "Three-Card Tarot Reading");
        search("celeste");
        // The search reaches the services tab too, keeping two of its four services.
        expect(R.id.serviceRecyclerView, R.id.serviceTitleTextView, "Dream Interpretation", "Three-Card Tarot Reading");
    }

    @Test
    public void bannerShowsAndOpensItsTerms() {
        View banner = view(R.id.bannerCardView);
        // The banner becomes visible only after its content loads, so it is awaited before the
        // text is read.
        idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("New here? Get $3 of free credit!", text(view(R.id.line1Text)));
        banner.performClick();
        // Both the fragment and its terms view are awaited, since the view exists only once that
        // fragment's layout is created.
        idleUntil(() -> AppDriver.current(activity) instanceof FreeCreditContentFragment && view(R.id.termsTextView) != null);
        assertTrue(text(view(R.id.termsTextView)).contains("Every new customer receives $3.00"));
    }

    @Test
    public void bannerHiddenForAdvisor() {
        // Waiting for the visible banner first makes the later GONE an observed change caused by
        // the advisor login.
        idleUntil(() -> view(R.id.bannerCardView).getVisibility() == View.VISIBLE);
        AppDriver.login(activity, "luna@example.com", "advisor1");
        // view fails while the current fragment has no view, so after login the lookup is retried
        // until the card exists again.
        idleUntil(() -> view(R.id.bannerCardView) != null);
        assertEquals(View.GONE, view(R.id.bannerCardView).getVisibility());
    }
}
