/*
 * Shows a pull-to-refresh list of psychic profiles from the API, with sort and specialization
 * filters in the options menu, a name search, tabs, and a free-credit banner. loadRemoteData is
 * the only route to the server list. Menu choices, spinner picks, swipe refresh and tab switches
 * first set sort, specializationStr, currentPage or the current tab, then call it, and its answer
 * replaces dataSource. performSearch narrows dataSource by name into psychicProfiles, which the
 * adapter shows, and passes the query on to the child ServiceListFragment in the services tab.
 * onDestroyView saves the search text into storedSearchText, and onResume replays it while
 * resumeSearch keeps the search box from filtering twice.
 */
package com.zalnorex.livepsychic.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.adapters.PsychicAdapter;
import com.zalnorex.livepsychic.api.model.FreeCreditForNewCustomer;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.api.model.Specialization;
import com.zalnorex.livepsychic.fragments.services.ServiceListFragment;
import com.zalnorex.livepsychic.model.SpecializationDataTable;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * [Psychic List]
 */
public class PsychicListFragment extends BaseFragment {
    /**
     * Passed to navigateToFragment when the banner content is opened.
     */
    public static final String TAG = PsychicListFragment.class.getSimpleName();

    @BindView(R.id.bannerCardView)
    protected CardView bannerCardView;
    @BindView(R.id.line1Text)
    protected TextView line1Text;
    @BindView(R.id.line2Text)
    protected TextView line2Text;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.filterLayout)
    protected LinearLayout filterLayout;
    @BindView(R.id.filterRootLayout)
    protected LinearLayout filterRootLayout;
    @BindView(R.id.filterTextView)
    protected TextView filterTextView;
    @BindView(R.id.specializationSpinner)
    protected Spinner specializationSpinner;
    @BindView(R.id.specializationCardView)
    protected CardView specializationCardView;

    @BindView(R.id.psychicTabHost)
    protected TabHost psychicTabHost;

    LayoutInflater mLayoutInflater;
    /**
     * Replaced by a new instance on most reloads and tab switches rather than reused, so it can be
     * null only before the first load or search.
     */
    protected PsychicAdapter adapter = null;
    protected LinearLayoutManager mLinearLayoutManager;

    /**
     * Server-side sort key sent with every getPsychics call; the options menu sets it and
     * "default" means no chosen order.
     */
    protected String sort = "default";
    /**
     * Sent as the hideOffline parameter; every menu branch that reloads resets it to 0.
     */
    protected int hideOffline = 0;
    /**
     * True when a menu filter is active; loadRemoteData then shows filterLayout with filteredText
     * as its label.
     */
    protected boolean filtered = false;
    protected String filteredText = "";
    protected Menu optionsMenu;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    /**
     * The live search text. storedSearchText holds a copy across view recreation and is restored
     * into this field in onResume.
     */
    protected String queryText = "";
    protected String storedSearchText = "";
    protected boolean showSpecializationView = false;

    /**
     * Pages are 1000 profiles, and every reload resets currentPage to 1, so the list comes from
     * one large first page.
     */
    protected int pageSize = 1000;

    /**
     * What the adapter shows: either dataSource itself or a name-filtered copy of it made by
     * performSearch.
     */
    private List<PsychicProfile> psychicProfiles = new ArrayList<>();
    /**
     * The last full list from the server, kept so searches can filter locally without another
     * request.
     */
    private List<PsychicProfile> dataSource = new ArrayList<>();
    /**
     * Set by onResume while it replays a stored search, so the text change fired when the search
     * box is refilled does not start a second filtering pass.
     */
    private boolean resumeSearch = false;
    private String specializationStr = null;
    /**
     * Index of the last selected tab. The tab listener still sees the previous value, because it
     * updates this field only after comparing.
     */
    private int selectTabIndex = 0;
    Fragment serviceListFragment = null;
    /**
     * Tab count from the previous view; onViewCreated uses it to remap a saved index when the
     * number of tabs changes.
     */
    private int tabCount = 2;
    private FreeCreditForNewCustomer freeCreditForNewCustomer;
    /**
     * Access token the banner settings were fetched with, compared in fetchBannerSettings to
     * decide whether the cached settings still apply.
     */
    private String bannerAccessToken;
    /**
     * The running psychics request, kept so a newer load can cancel it.
     */
    private Subscription psychicsSubscription;

    public static PsychicListFragment newInstance() {
        return new PsychicListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls the menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_psychic_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.psychic, menu);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.menuSearch);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {

                // When the search item expands with text already stored (as onResume arranges),
                // the text is written back into the search box on the next frame.
                if (!Strings.isNullOrEmpty(queryText)) {
                    final String query = queryText;
                    final SearchView view = (SearchView) item.getActionView();
                    view.post(() -> {
                        // The text change from setQuery arrives while resumeSearch is still true
                        // and is ignored; resumeSearch is cleared only afterwards. Passing true
                        // also submits, which hides the keyboard.
                        view.setQuery(query, true);
                        resumeSearch = false;
                    });
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        searchView = (SearchView) searchMenuItem.getActionView();

        if (searchView != null) {

            // Posted and guarded by getActivity(), so the searchable info is not set if the
            // fragment was detached in the meantime.
            new Handler().post(() -> {
                if (getActivity() != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    getPsychicActivity().hideKeyBoard();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String newText) {
                    // Ignored while onResume restores a saved search; onResume then runs
                    // performSearch itself.
                    if (resumeSearch) {
                        return true;
                    }
                    queryText = newText;
                    // Clearing the box restores the full list at once; otherwise filtering waits
                    // until typing pauses.
                    if (TextUtils.isEmpty(newText)) {
                        performSearch("", false);
                    }
                    // Debounce: each keystroke cancels the pending run and schedules a new one, so
                    // performSearch runs once, 700 ms after the last change.
                    mTypingHandler.removeCallbacks(onTypingTimeout);
                    mTypingHandler.postDelayed(onTypingTimeout, 700);
                    return true;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;

        if (optionsMenu.findItem(R.id.menuFilter) != null) {
            // Filtering applies only to the first tab, so the filter item is disabled and dimmed
            // (alpha 130 of 255) on other tabs.
            optionsMenu.findItem(R.id.menuFilter).setEnabled(selectTabIndex == 0);
            optionsMenu.findItem(R.id.menuFilter).getIcon().setAlpha(selectTabIndex == 0 ? 255 : 130);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Set first so every sort choice counts as a filter; the default, search and unknown
        // branches clear it again.
        filtered = true;
        boolean updateDataSource = false;
        showSpecializationView = false;

        // Each branch that sets updateDataSource also decides whether the filter icon is shown as
        // active; unknown items leave the list untouched.
        switch (id) {

            case R.id.menuFilterMostPopular:
            case R.id.menuFilterHighestRated:
            case R.id.menuFilterQuickest:
            case R.id.menuFilterLiveChatOnline:
            case R.id.menuFilterOnline:
            case R.id.menuFilterPhoneOnline:
            case R.id.menuFilterNewest:
            case R.id.menuFilterLiveChatPrice:
            case R.id.menuFilterChatPrice:
            case R.id.menuFilterCallPrice:
            case R.id.menuFilterVideoPrice:
            case R.id.menuFilterVideoOnline:
            case R.id.menuFilterChatPhoneOnline:
            case R.id.menuFilterMostReadings:
            case R.id.menuFilterLifeCoach:
            case R.id.menuFilterTopRanked:

                if (id == R.id.menuFilterMostPopular) {
                    sort = "most_popular";
                } else if (id == R.id.menuFilterHighestRated) {
                    sort = "highest_rated";
                } else if (id == R.id.menuFilterQuickest) {
                    sort = "quickest_response_time";
                } else if (id == R.id.menuFilterLiveChatOnline) {
                    sort = "live_chat_online";
                } else if (id == R.id.menuFilterOnline) {
                    sort = "chat_online";
                } else if (id == R.id.menuFilterPhoneOnline) {
                    sort = "phone_online";
                } else if (id == R.id.menuFilterChatPhoneOnline) {
                    sort = "chat_phone_online";
                } else if (id == R.id.menuFilterNewest) {
                    sort = "newest";
                } else if (id == R.id.menuFilterLiveChatPrice) {
                    sort = "live_chat_price";
                } else if (id == R.id.menuFilterChatPrice) {
                    sort = "chat_price";
                } else if (id == R.id.menuFilterCallPrice) {
                    sort = "call_price";
                } else if (id == R.id.menuFilterVideoPrice) {
                    sort = "video_price";
                } else if (id == R.id.menuFilterVideoOnline) {
                    sort = "video_online";
                } else if (id == R.id.menuFilterLifeCoach) {
                    sort = "life_coach";
                } else if (id == R.id.menuFilterTopRanked) {
                    sort = "top_ranked";
                } else if (id == R.id.menuFilterMostReadings) {
                    sort = "total_readings";
                }
                // A plain sort choice drops any specialization filter and hides the spinner card.
                hideOffline = 0;
                updateDataSource = true;
                specializationCardView.setVisibility(View.GONE);
                specializationStr = "";
                break;

            case R.id.menuFilterDefault:
                sort = "default";
                hideOffline = 0;
                filtered = false;
                specializationCardView.setVisibility(View.GONE);
                specializationStr = "";
                updateDataSource = true;
                break;

            // Keeps specializationStr from an earlier spinner pick, so the reload still filters by
            // that specialization while the spinner card is visible.
            case R.id.menuFilterSpecialization:
                sort = "default";
                hideOffline = 0;
                filtered = true;
                specializationCardView.setVisibility(View.VISIBLE);
                showSpecializationView = true;
                updateDataSource = true;
                break;

            // Choosing search clears every filter and goes back to the default sort; no request is
            // made here, because the typed query filters the list locally.
            case R.id.menuSearch:
                filtered = false;
                filterLayout.setVisibility(View.GONE);
                specializationCardView.setVisibility(View.GONE);
                specializationStr = "";
                sort = "default";
                updateDataSource = true;
                break;

            default:
                filtered = false;
                break;
        }

        if (optionsMenu != null && optionsMenu.findItem(R.id.menuFilter) != null) {
            if (updateDataSource) {

                if (filtered) {
                    // The chosen item's title becomes the label shown in filterLayout by
                    // loadRemoteData.
                    filteredText = item.getTitle().toString();
                    optionsMenu.findItem(R.id.menuFilter).setIcon(R.drawable.ico_filter_active);
                } else {
                    optionsMenu.findItem(R.id.menuFilter).setIcon(R.drawable.ico_filter_default);
                }

                /**
                 * no remote data loading when the search item was selected
                 */
                if (id != R.id.menuSearch) {
                    // A new sort or filter always starts again from the first page.
                    currentPage = 1;
                    loadRemoteData(true);
                }
            } else {
                optionsMenu.findItem(R.id.menuFilter).setIcon(R.drawable.ico_filter_default);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh always forces a request, even when dataSource is not empty.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            loadRemoteData(true);
        });

        /**
         * pull data
         */
        initSpec();
        specializationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's item text is sent to the server as the specialization filter, and
                // the list is reloaded.
                specializationStr = parent.getItemAtPosition(position).toString();
                loadRemoteData(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        swipeRefreshLayout.post(() -> fetchSpec());

        psychicTabHost.setup();
        // Setting the listener to null keeps the tab setup below from running the reload logic in
        // the listener attached later.
        psychicTabHost.setOnTabChangedListener(null);

        if (userPreferences.isUser()) {
            // Logged-in users get three tabs, with All and Favourites sharing the same list
            // content (tab1), and Services at index 2. Other users get All and Services, with
            // Services at index 1.
            setupTab(getString(R.string.all), R.id.tab1);
            setupTab(getString(R.string.favourites), R.id.tab1);
            setupTab(getString(R.string.services), R.id.tab2);
            if (selectTabIndex == 0) {
                // Switching away and back while no listener is attached leaves the first tab
                // selected without starting a load.
                psychicTabHost.setCurrentTab(1);
                psychicTabHost.setCurrentTab(0);
            } else {
                // Remaps the services tab when the old view had two tabs. For example, a saved
                // index of 1 under two tabs becomes 2 under three, so onResume reselects Services.
                if (tabCount == 2 && selectTabIndex == 1) {
                    selectTabIndex = 2;
                }
            }
        } else {
            setupTab(getString(R.string.all), R.id.tab1);
            setupTab(getString(R.string.services), R.id.tab2);
        }

        tabCount = psychicTabHost.getTabWidget().getTabCount();

        psychicTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        psychicTabHost.setOnTabChangedListener(tabId -> {


            // No reload when moving to the services tab among three, or when the selected tab did
            // not change; the services tab has its own fragment and list.
            if ((psychicTabHost.getTabWidget().getTabCount() == 3 && psychicTabHost.getCurrentTab() == 2) || selectTabIndex == psychicTabHost.getCurrentTab()) {
            } else {
                // A fresh adapter on a cleared list with view_empty keeps rows from the previous
                // tab out of view while loading; the new tab's list is always fetched (an active
                // search is then reapplied to it).
                adapter = new PsychicAdapter();
                recyclerView.setAdapter(adapter);
                psychicProfiles.clear();
                adapter.setDataSource(psychicProfiles, PsychicListFragment.this, R.layout.view_empty);
                currentPage = 1;
                loadRemoteData(true);
            }

            // Runs on every tab change: it highlights the tab, saves its index, and sets the
            // filter item and the filter bar for it.
            activeTab(psychicTabHost.getCurrentTab());
            selectTabIndex = psychicTabHost.getCurrentTab();

            if (optionsMenu != null && optionsMenu.findItem(R.id.menuFilter) != null) {
                optionsMenu.findItem(R.id.menuFilter).setEnabled(selectTabIndex == 0);
                optionsMenu.findItem(R.id.menuFilter).getIcon().setAlpha(selectTabIndex == 0 ? 255 : 130);
            }

            if (selectTabIndex == 0) {
                filterRootLayout.setVisibility(View.VISIBLE);
            } else {
                filterRootLayout.setVisibility(View.GONE);
            }
        });

        // Requested each time the view is created.
        getPsychicActivity().getImportantMessages();

        // The services fragment is created once per fragment instance and kept in a field, so a
        // recreated view does not add a second one.
        if (serviceListFragment == null) {
            serviceListFragment = ServiceListFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.tab2FragmentContainer, serviceListFragment).commit();
        }

        // Posted so the first list load and banner request run after view setup ends, and are
        // skipped if the fragment is detached by then.
        new Handler().post(() -> {
            if (getActivity() != null) {
                // Not forced, so a recreated view reuses dataSource from before and makes no
                // request unless it is empty.
                loadRemoteData(false);
                fetchBannerSettings();
            }
        });

    }

    /**
     * timer utility
     */
    private final Runnable onTypingTimeout = () -> performSearch(queryText, false);

    /**
     * Filters dataSource by a case-insensitive substring of the profile name. For example, the
     * query "ANN" matches "Joanna". An empty query shows the whole dataSource. The same query is
     * always passed to the services fragment too.
     */
    private void performSearch(String newText, boolean keyboard) {
        queryText = newText;

        if (keyboard) {
            ((BaseActivity) getActivity()).hideKeyBoard();
        }
        if (serviceListFragment != null) {
            ((ServiceListFragment) serviceListFragment).performSearch(queryText, keyboard);
        }

        // A search replaces any menu filter label, so filtered is cleared and filteredText takes
        // the query.
        filtered = false;
        filteredText = queryText;
        if (Strings.isNullOrEmpty(filteredText)) {
            psychicProfiles = dataSource;
        } else {
            List<PsychicProfile> tempProfiles = new ArrayList<>();
            for (PsychicProfile profile : dataSource) {
                if (profile.getName().toLowerCase().contains(queryText.toLowerCase())) {
                    tempProfiles.add(profile);
                }
            }
            psychicProfiles = tempProfiles;
        }

        // A new adapter is made when none exists or the result is empty, so the empty view
        // (view_psychics_blank) starts fresh.
        if (adapter == null || psychicProfiles.isEmpty()) {
            adapter = new PsychicAdapter();
            recyclerView.setAdapter(adapter);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
        adapter.setDataSource(psychicProfiles, PsychicListFragment.this, R.layout.view_psychics_blank);
    }

    /**
     * True when the selected tab is Services: index 2 with three tabs, or index 1 with two.
     */
    private boolean serviceTabIsSelected() {
        return (psychicTabHost.getTabWidget().getTabCount() == 3 && selectTabIndex == 2) || (psychicTabHost.getTabWidget().getTabCount() == 2 && selectTabIndex == 1);
    }

    /**
     * [Load online data]
     */
    private void loadRemoteData(boolean forceLoad) {

        if (filtered) {
            filterTextView.setText(filteredText);
            filterLayout.setVisibility(View.VISIBLE);
        } else {
            filterLayout.setVisibility(View.GONE);
        }

        // The spinner card follows showSpecializationView, which onOptionsItemSelected sets only
        // for the specialization item.
        specializationCardView.setVisibility(showSpecializationView ? View.VISIBLE : View.GONE);

        if (forceLoad || dataSource.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
            // A newer load supersedes one still running, so a stale answer can't replace its list.
            if (psychicsSubscription != null) {
                psychicsSubscription.unsubscribe();
            }
            // The last argument is true only when the second tab is current, which is Favourites
            // for logged-in users.
            mSubscriptionList.add(psychicsSubscription =
                    apiClient.getPsychics("YOUR_API_KEY", apiClient.version, "", sort, hideOffline, specializationStr, currentPage, pageSize, userPreferences.restoreAccessToken(), psychicTabHost.getCurrentTab() == 1)
                            .compose(bindToLifecycle())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                            .subscribe(response -> {
                                        if (response.getSuccess()) {

                                            /**
                                             * Success
                                             */
                                            dataSource = response.getData().getItems();

                                            // An active search is applied again to the new list,
                                            // so fresh data does not undo the user's filter.
                                            if (!Strings.isNullOrEmpty(queryText)) {
                                                performSearch(queryText, false);
                                            } else {
                                                // psychicProfiles and dataSource are now the same
                                                // list object, so clearing one (as the tab listener
                                                // does) empties the other.
                                                psychicProfiles = dataSource;
                                                adapter = new PsychicAdapter();
                                                recyclerView.setAdapter(adapter);
                                                // The first tab shows view_psychics_blank when
                                                // empty, and other tabs show view_no_fav.
                                                adapter.setDataSource(psychicProfiles, PsychicListFragment.this, (psychicTabHost.getCurrentTab() == 0 ? R.layout.view_psychics_blank : R.layout.view_no_fav));
                                            }

                                            // Avatar URLs of every loaded profile are handed to
                                            // preloadImages, so images are fetched before their
                                            // rows scroll in.
                                            List<String> multipleLinks = new ArrayList<>();
                                            for (PsychicProfile profile : dataSource) {
                                                multipleLinks.add(profile.getAvatarImage());
                                            }
                                            preloadImages(multipleLinks);
                                        } else {
                                            handleErrorResponse(response);
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                    },
                                    throwable -> {
                                        swipeRefreshLayout.setRefreshing(false);
                                        handleErrorResponse(throwable);
                                    }
                            )
            );
        } else {
            // Cached path: the list is bound again from dataSource with the same empty-view choice
            // as a fresh load.
            psychicProfiles = dataSource;
            adapter = new PsychicAdapter();
            recyclerView.setAdapter(adapter);
            adapter.setDataSource(psychicProfiles, PsychicListFragment.this, (psychicTabHost.getCurrentTab() == 0 ? R.layout.view_psychics_blank : R.layout.view_no_fav));
        }
    }

    private void fetchBannerSettings() {
        // Settings are kept in a field, so a recreated view reuses them without another request
        // while the same account (or none) is logged in.
        if (freeCreditForNewCustomer != null && Strings.nullToEmpty(bannerAccessToken).equals(Strings.nullToEmpty(userPreferences.restoreAccessToken()))) {
            handleFreeCreditBanner(freeCreditForNewCustomer);
            return;
        }

        // Hidden until new settings arrive; if the request fails or reports no success, it stays
        // hidden.
        bannerCardView.setVisibility(View.GONE);

        // Operators never see the banner, and no settings request is made for them.
        if (userPreferences.isOperator()) {
            bannerCardView.setVisibility(View.GONE);
            return;
        }

        mSubscriptionList.add(
                apiClient.getFreeCreditSettings("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), androidId)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                                    if (response.getSuccess()) {
                                        // The token used for this request is stored so a later
                                        // call can tell whether the cached settings still belong
                                        // to the same login.
                                        bannerAccessToken = userPreferences.restoreAccessToken();
                                        handleFreeCreditBanner(response.getData());
                                    }
                                },
                                // errors are ignored; the banner stays hidden
                                throwable -> {
                                }
                        )
        );
    }

    /**
     * Stores the settings for later reuse and the banner click. Logged-in users see the banner
     * exactly when it is enabled. Others see it when enabled, unless a stored join time is earlier
     * than the launch date: for example, joinedTimestamp 1000 and launch 2000 hide it, and 0 (no
     * join time) shows it. When disabled for non-users, the visibility is left as it was.
     */
    private void handleFreeCreditBanner(FreeCreditForNewCustomer freeCredit) {
        freeCreditForNewCustomer = freeCredit;

        if (userPreferences.isUser()) {
            bannerCardView.setVisibility(freeCreditForNewCustomer.isBannerEnabled() ? View.VISIBLE : View.GONE);
        } else {
            if (freeCreditForNewCustomer.isBannerEnabled()) {
                int joinedTimestamp = userPreferences.getInteger("joinedTimestamp");

                boolean expired = false;
                if (joinedTimestamp > 0 && joinedTimestamp < freeCreditForNewCustomer.getLaunchDate()) {
                    expired = true;
                }
                bannerCardView.setVisibility(expired ? View.GONE : View.VISIBLE);

            }
        }

        // The text lines are set in every case, even while the card is hidden.
        line1Text.setText(freeCreditForNewCustomer.getLine1Text());
        line2Text.setText(freeCreditForNewCustomer.getLine2Text());
    }


    @OnClick(R.id.bannerCardView)
    protected void
    bannerClick() {
        // Null until the settings have been received, so a click before that does nothing.
        if (freeCreditForNewCustomer != null) {
            navigateToFragment(FreeCreditContentFragment.newInstance(freeCreditForNewCustomer.getTermsConditionsText()), true, PsychicListFragment.TAG);
        }
    }

    /**
     * Replaces the whole stored specialization table with the server's list, one row per
     * specialization, and then rebuilds the spinner from the store.
     */
    private void fetchSpec() {

        mSubscriptionList.add(apiClient.getSpecializationList("YOUR_API_KEY", apiClient.version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (response.getSuccess()) {

                                SpecializationDataTable.deleteAll(SpecializationDataTable.class);

                                for (Specialization specialization : response.getData()) {
                                    SpecializationDataTable spec = new SpecializationDataTable();
                                    spec.setTitle(specialization.getTitle());
                                    spec.setSpecializationId(specialization.getId());
                                    spec.save();
                                }
                                initSpec();
                            }
                        },
                        // errors are ignored; cached specializations stay in use
                        throwable -> {
                        }
                ));

    }

    /**
     * Builds the spinner adapter from stored titles only when some are stored and the spinner has
     * none yet. After the first fill, later calls (including the one after fetchSpec) leave the
     * spinner unchanged.
     */
    private void initSpec() {
        List<SpecializationDataTable> presets = SpecializationDataTable.find(SpecializationDataTable.class, null);

        if (!presets.isEmpty() && specializationSpinner.getAdapter() == null) {

            List<String> presetTitles = new ArrayList<>();
            for (SpecializationDataTable preset : presets) {
                presetTitles.add(preset.getTitle());
            }

            ArrayAdapter<String> specializationsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, presetTitles);
            specializationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            specializationSpinner.setAdapter(specializationsAdapter);
        }
    }

    /**
     * Each tab's tag is its title, and the indicator is the custom view from createTabView.
     */
    private void setupTab(final String title, final int contentID) {
        View tabView = createTabView(title);
        TabHost.TabSpec spec = psychicTabHost.newTabSpec(title).setIndicator(tabView);
        spec.setContent(contentID);
        psychicTabHost.addTab(spec);
    }

    /**
     * Marks the tab at tabIndex with full opacity and dims every other tab to 0.7.
     */
    private void activeTab(int tabIndex) {
        for (int i = 0; i < psychicTabHost.getTabWidget().getTabCount(); i++) {
            TextView tv = psychicTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabsText);
            if (i == tabIndex) {

                tv.setAlpha(1f);
            } else {
                tv.setAlpha(0.7f);
            }
        }
    }

    private View createTabView(final String text) {
        // Inflated with no parent; TabHost attaches it when the tab is added.
        View view = mLayoutInflater.inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideToolbarShadow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reselects the saved tab and highlights it, since a recreated view would otherwise start
        // on the first tab.
        psychicTabHost.setCurrentTab(selectTabIndex);
        activeTab(selectTabIndex);

        PsychicActivity activity = (PsychicActivity) getActivity();
        activity.setTitle(R.string.psychics);
        currentPage = 1;
        // A query left in the activity takes precedence: it is set and submitted in the search
        // box, then cleared so it runs only once.
        if (activity.mQuery != null) {
            if (searchView != null) {
                searchView.setQuery(activity.mQuery, true);
            }
            activity.mQuery = null;
        } else {
            // Otherwise the text saved in onDestroyView is restored. Nothing is replayed before
            // the options menu exists.
            queryText = storedSearchText;
            if (!Strings.isNullOrEmpty(queryText) && optionsMenu != null) {
                // The services fragment gets the text directly when its tab is showing; the
                // psychic list is filtered only when another tab is showing.
                if (serviceTabIsSelected() && serviceListFragment != null) {
                    ((ServiceListFragment) serviceListFragment).setQueryText(queryText);
                }
                new Handler().post(() -> {
                    // Set before the search item expands, so its expand listener refills the box
                    // without another filtering pass.
                    resumeSearch = true;
                    if (!serviceTabIsSelected()) {
                        performSearch(queryText, false);
                    }
                    optionsMenu.performIdentifierAction(R.id.menuSearch, 0);
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (searchView != null) {
            // Saves the search box text, so onResume can restore the search after the view is
            // recreated.
            storedSearchText = searchView.getQuery().toString();
        }
        super.onDestroyView();
    }
}
