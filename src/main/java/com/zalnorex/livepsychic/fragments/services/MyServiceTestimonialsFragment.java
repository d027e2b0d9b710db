/*
 * Shows a user's or reader's service testimonials in two tabs: an approved list and a second list,
 * labelled pending for users and moderate for everyone else. Each tab has its own RecyclerView,
 * pull-to-refresh layout, adapter, backing list and page counters. fetchMyTestimonials and
 * fetchPendingTestimonials load one page from the API, then either replace or extend their list
 * and update the tab labels. The sort spinner, the search box and the tab switches all reset
 * paging to page 1 before fetching. Delete, reject and approve actions act on an item of the
 * second list by position and then reload the affected lists.
 */
package com.zalnorex.livepsychic.fragments.services;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.adapters.ZeroPaddingArrayAdapter;
import com.zalnorex.livepsychic.adapters.services.MyServiceTestimonialAdapter;
import com.zalnorex.livepsychic.api.model.Testimonial;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.api.response.MyTestimonialResponse;
import com.zalnorex.livepsychic.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The approved list uses the shared currentPage, pageCount and pageSize fields, while the second
 * tab keeps its own pending* copies, so the two lists page independently.
 */
public class MyServiceTestimonialsFragment extends BaseFragment {
    public static final String TAG = MyServiceTestimonialsFragment.class.getSimpleName();

    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @BindView(R.id.testimonialFilterSpinner)
    protected Spinner testimonialFilterSpinner;

    @BindView(R.id.myTestimonialsTabHost)
    protected TabHost myTestimonialsTabHost;

    @BindView(R.id.pendingSwipeRefreshLayout)
    protected SwipeRefreshLayout pendingSwipeRefreshLayout;

    @BindView(R.id.pendingRecyclerView)
    protected RecyclerView pendingRecyclerView;

    /**
     * Initial value comes from the fragment arguments, the tab listener keeps it current, and
     * onResume reapplies it to the TabHost.
     */
    protected int currentTabIndex = 0;

    protected LinearLayoutManager mLinearLayoutManager;
    protected MyServiceTestimonialAdapter adapter = null;
    /**
     * Replaced by the server's item list when page 1 arrives and extended on later pages; the
     * scroll listener compares its size with the last visible row.
     */
    private List<Testimonial> dataSource = new ArrayList<>();

    protected LinearLayoutManager pendingLinearLayoutManager;
    protected MyServiceTestimonialAdapter pendingAdapter = null;
    /**
     * Also indexed by the position passed to deleteTestimonial, rejectTestimonial and
     * approveTestimonial, so it must match what the pending adapter shows.
     */
    private List<Testimonial> pendingDataSource = new ArrayList<>();

    /**
     * pendingPageCount starts at 0, so the test pendingCurrentPage < pendingPageCount blocks
     * scroll paging until the first response sets the real count.
     */
    public int pendingCurrentPage = 1;
    protected int pendingPageSize = 20;
    protected int pendingPageCount = 0;

    /**
     * Sent by both fetch methods, so a search filters the approved list and the second list
     * together.
     */
    protected String queryText = "";

    LayoutInflater mLayoutInflater;
    TextView approvedTextView = null;
    TextView pendingTextView = null;
    /**
     * Read once in onCreate; it chooses the second tab's label, the API endpoints, the options
     * menu and whether the badge and moderation info are used.
     */
    boolean isUser = false;
    /**
     * Stays null until a successful approved fetch for a non-user, so the info menu does nothing
     * before that.
     */
    String moderationInfo = null;

    SearchView searchView;
    private TextView pendingBadgeTextView = null;
    /**
     * Makes the badge refresh in the tab listener run only the first time a non-user opens the
     * second tab in this fragment instance.
     */
    private boolean isMarkAsRead = false;

    /**
     * Stores the tab index under "select_tab_index", which onCreate reads back; for example
     * newInstance(1) opens the second tab when the fragment resumes.
     */
    public static MyServiceTestimonialsFragment newInstance(int tabIndex) {
        MyServiceTestimonialsFragment fragment = new MyServiceTestimonialsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("select_tab_index", tabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        Bundle arg = getArguments();
        if(arg != null) {
            currentTabIndex = arg.getInt("select_tab_index", 0);
        }

        // Read before any view exists, because onViewCreated needs it to label the second tab.
        isUser = userPreferences.isUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for createTabView, which runs later from onViewCreated.
        mLayoutInflater = inflater;

        View root = inflater.inflate(R.layout.fragment_my_service_testimonials, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A TabHost found by id must have setup() called before tabs are added.
        myTestimonialsTabHost.setup();

        setupTab(getString(R.string.approved), R.id.tab1);

        // The second tab must be added after the approved tab, because setupTab caches both label
        // views when it adds R.id.tab2.
        if(isUser) {
            setupTab(getString(R.string.pending), R.id.tab2);
        } else {
            setupTab(getString(R.string.moderate), R.id.tab2);
        }

        myTestimonialsTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        // On every switch, the selected label gets full opacity and the other gets 0.7; the tab
        // that is now showing resets to page 1 and reloads.
        myTestimonialsTabHost.setOnTabChangedListener(tabId -> {

            TextView currentTabTextView = myTestimonialsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView pendingTabTextView = myTestimonialsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            if (myTestimonialsTabHost.getCurrentTab() == 0) {
                currentTabTextView.setAlpha(1.0f);
                pendingTabTextView.setAlpha(0.7f);
                currentPage = 1;
                fetchMyTestimonials();
            } else {
                pendingTabTextView.setAlpha(1.0f);
                currentTabTextView.setAlpha(0.7f);
                // The first time a non-user opens the moderate tab, the activity is asked to
                // refresh its badges, and the badge is redrawn from the stored count when that
                // finishes.
                if (!isUser && !isMarkAsRead) {
                    isMarkAsRead = true;
                    getPsychicActivity().updateBadges(() -> {
                        handlePendingBadge();
                    });
                }
                pendingCurrentPage = 1;
                fetchPendingTestimonials();
            }
            // Recorded so that onResume can restore the same tab.
            currentTabIndex = myTestimonialsTabHost.getCurrentTab();
        });

        pendingLinearLayoutManager = new LinearLayoutManager(getActivity());
        pendingRecyclerView.setLayoutManager(pendingLinearLayoutManager);
        pendingRecyclerView.setHasFixedSize(true);
        // Infinite scroll: when the last visible row is the last loaded item, more pages remain
        // and no fetch is running, the next page is requested. For example, with 20 items on page
        // 1 of 3, reaching row 19 requests page 2.
        pendingRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (pendingLinearLayoutManager.findLastVisibleItemPosition() == pendingDataSource.size() - 1) {
                    //bottom of list!
                    if (pendingCurrentPage < pendingPageCount && !pendingSwipeRefreshLayout.isRefreshing()) {
                        pendingCurrentPage++;
                        fetchPendingTestimonials();
                    }
                }
            }
        });
        pendingSwipeRefreshLayout.setOnRefreshListener(() -> {
            pendingCurrentPage = 1;
            fetchPendingTestimonials();
        });
        // Loads the second list once here; afterwards it reloads only through tab changes,
        // pull-to-refresh, paging, search and actions.
        fetchPendingTestimonials();

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Works the same way as the pending listener, but with the approved list's fields.
                if (mLinearLayoutManager.findLastVisibleItemPosition() == dataSource.size() - 1) {
                    //bottom of list!
                    if (currentPage < pageCount && !swipeRefreshLayout.isRefreshing()) {
                        currentPage++;
                        fetchMyTestimonials();
                    }
                }
            }
        });

        // The filter entries map to sort keys by position in fetchMyTestimonials: position 1 gives
        // "-rating", position 2 gives "rating", and any other position gives "-most-recent".
        final ZeroPaddingArrayAdapter<String> spinnerAdapter = new ZeroPaddingArrayAdapter<>(this.getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.client_testimonials_filter));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        testimonialFilterSpinner.setAdapter(spinnerAdapter);
        testimonialFilterSpinner.getBackground().setBounds(0, 0, -20, 0);
        testimonialFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new sort order always starts again from page 1, so pages sorted different ways
                // are never mixed.
                currentPage = 1;
                fetchMyTestimonials();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        testimonialFilterSpinner.setSelection(0);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            fetchMyTestimonials();
        });

        // Shows the badge from the stored count as soon as the tabs exist.
        handlePendingBadge();
    }

    /**
     * Only for non-users: reads the pending count from userPreferences into the second tab's count
     * view. It shows the number when the count is above 0, hides the view otherwise, and does
     * nothing if the tab view has no count view.
     */
    private void handlePendingBadge() {
        if(!isUser) {
            pendingBadgeTextView = myTestimonialsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsCountText);
            if(pendingBadgeTextView != null) {
                if (userPreferences.restorePendingTestimonialsCount() > 0) {
                    pendingBadgeTextView.setText(String.valueOf(userPreferences.restorePendingTestimonialsCount()));
                    pendingBadgeTextView.setVisibility(View.VISIBLE);
                } else {
                    pendingBadgeTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a tab whose tag is its label text and whose content is the view with the given id.
     * When the second tab is added, it caches both label TextViews, which the fetch callbacks
     * later write counts into, and starts with the first label highlighted.
     */
    private void setupTab(String text, int item) {
        View tabView = createTabView(text);
        TabHost.TabSpec spec = myTestimonialsTabHost.newTabSpec(text).setIndicator(tabView);
        spec.setContent(item);
        myTestimonialsTabHost.addTab(spec);

        if (item == R.id.tab2) {
            TextView currentTabTextView = myTestimonialsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView pendingTabTextView = myTestimonialsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            approvedTextView = currentTabTextView;
            pendingTextView = pendingTabTextView;
            currentTabTextView.setAlpha(1.0f);
            pendingTabTextView.setAlpha(0.7f);
        }
    }

    /**
     * Depends on mLayoutInflater, so it must not run before onCreateView.
     */
    private View createTabView(final String text) {
        View view = mLayoutInflater.inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Users get a search box; everyone else gets an info item that shows the moderation text.
        if (isUser) {
            inflater.inflate(R.menu.search, menu);
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                // Hooks the SearchView to the activity's searchable configuration from the
                // SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Pressing submit searches at once and hides the keyboard.
                        doSearch(query, true);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        queryText = newText;
                        if (TextUtils.isEmpty(newText)) {
                            doSearch("", false);
                        }
                        mTypingHandler.removeCallbacks(onTypingTimeout);
                        mTypingHandler.postDelayed(onTypingTimeout, 1000);
                        return true;
                    }
                });
            }
        } else {
            inflater.inflate(R.menu.info, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The dialog appears only after a successful non-user fetch has filled moderationInfo.
        if(item.getItemId() == R.id.menuInfo) {
            if(moderationInfo != null) {
                showCloseAlert("Testimonial Moderation", moderationInfo);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the shared query, then reloads both lists from page 1 so that neither keeps results
     * from the old query.
     */
    public void doSearch(String newText, boolean shouldHideKeyBoard) {
        queryText = newText;

        if (shouldHideKeyBoard)
            ((BaseActivity) getActivity()).hideKeyBoard();

        /* search with queryText */
        currentPage = 1;
        fetchMyTestimonials();

        pendingCurrentPage = 1;
        fetchPendingTestimonials();
    }

    /**
     * Runs the debounced search with whatever queryText holds when the timeout fires, without
     * hiding the keyboard.
     */
    private final Runnable onTypingTimeout = () -> {
        doSearch(queryText, false);
    };

    /**
     * Builds the sort key from the spinner, turns the refresh indicator on (this also blocks
     * scroll paging), and requests the current page with the current query.
     */
    public void fetchMyTestimonials() {
        final int selectSpinner = testimonialFilterSpinner.getSelectedItemPosition();
        String sort;
        if (selectSpinner == 1) {
            sort = "-rating";
        } else if (selectSpinner == 2) {
            sort = "rating";
        } else {
            sort = "-most-recent";
        }

        swipeRefreshLayout.setRefreshing(true);

        // The user request is built first and replaced for non-users. This call passes 1 in the
        // position where fetchPendingTestimonials passes 0.
        Observable<MyTestimonialResponse> observable = apiClient.getMyServiceTestimonials("XSRF_TOKEN_PLACEHOLDER",
                10, userPreferences.restoreAccessToken(), sort, 1,
                queryText, currentPage, pageSize);
        if(!isUser) {
            observable = apiClient.getPsychicMyServiceTestimonials("XSRF_TOKEN_PLACEHOLDER",
                    10, userPreferences.restoreAccessToken(), sort, 1,
                    queryText, currentPage, pageSize);
        }

        // bindToLifecycle ties the request to the fragment lifecycle. The request runs on a new
        // thread and results come back on the main thread. doOnCompleted clears the indicator only
        // on success, because RxJava never sends onCompleted after onError, so the error handler
        // clears it itself.
        mSubscriptionList.add(
                observable
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                        .subscribe(model -> {
                            if (model.getSuccess()) {
                                // Taken before the data changes, so that after a later page is
                                // appended the list can return to where the user was.
                                int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();

                                // The adapter is created on the first successful response and
                                // attached again whenever the RecyclerView has no adapter.
                                if (adapter == null) {
                                    adapter = new MyServiceTestimonialAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else if (recyclerView.getAdapter() == null) {
                                    recyclerView.setAdapter(adapter);
                                }

                                // Page 1 swaps in the response's own list object; later pages add
                                // to whatever list dataSource refers to at that point.
                                if (currentPage == 1) {
                                    dataSource = model.getData().getItems();
                                } else {
                                    dataSource.addAll(model.getData().getItems());
                                }

                                // Passes this fragment and false, where the pending list passes
                                // true.
                                adapter.setDataSource(dataSource, this, false);

                                if (currentPage > 1) {
                                    mLinearLayoutManager.scrollToPosition(lastVisiblePosition);
                                }

                                // The server's page values replace the local ones. For example, a
                                // request for page 3 answered with currentPage 3 and pageCount 3
                                // stops further scroll paging.
                                pageCount = model.getData().getPageCount();
                                currentPage = model.getData().getCurrentPage();
                                // The approved label shows the total through the approved_f format
                                // when the total is above zero, and the plain label otherwise.
                                if (model.getData().getTotalCount() > 0) {
                                    approvedTextView.setText(getString(R.string.approved_f, model.getData().getTotalCount()));
                                } else {
                                    approvedTextView.setText(getString(R.string.approved));
                                }
                                if(!isUser) {
                                    moderationInfo = model.getData().getModerationInfo();
                                }
                            } else {
                                // Undoes the page increment made by the scroll listener, never
                                // going below 1. For example, a failed request for page 3 leaves
                                // currentPage at 2, so the next scroll to the bottom asks for page
                                // 3 again.
                                currentPage = Math.max(1, currentPage - 1);
                                handleErrorResponse(model);
                            }
                        }, e -> {
                            currentPage = Math.max(1, currentPage - 1);
                            swipeRefreshLayout.setRefreshing(false);
                            handleErrorResponse(e);
                        }));
    }

    /**
     * Works like fetchMyTestimonials but for the second tab, always sorted by "-most-recent" and
     * using the pending paging fields and views.
     */
    public void fetchPendingTestimonials() {

        pendingSwipeRefreshLayout.setRefreshing(true);

        Observable<MyTestimonialResponse> observable = apiClient.getMyServiceTestimonials("XSRF_TOKEN_PLACEHOLDER",
                10, userPreferences.restoreAccessToken(), "-most-recent", 0,
                queryText, pendingCurrentPage, pendingPageSize);
        if(!isUser) {
            observable = apiClient.getPsychicMyServiceTestimonials("XSRF_TOKEN_PLACEHOLDER",
                    10, userPreferences.restoreAccessToken(), "-most-recent", 0,
                    queryText, pendingCurrentPage, pendingPageSize);
        }

        mSubscriptionList.add(
                observable
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> pendingSwipeRefreshLayout.setRefreshing(false))
                        .subscribe(model -> {
                            if (model.getSuccess()) {
                                int lastVisiblePosition = pendingLinearLayoutManager.findLastVisibleItemPosition();

                                if (pendingAdapter == null) {
                                    pendingAdapter = new MyServiceTestimonialAdapter();
                                    pendingRecyclerView.setAdapter(pendingAdapter);
                                } else if (pendingRecyclerView.getAdapter() == null) {
                                    pendingRecyclerView.setAdapter(pendingAdapter);
                                }

                                if (pendingCurrentPage == 1) {
                                    pendingDataSource = model.getData().getItems();
                                } else {
                                    pendingDataSource.addAll(model.getData().getItems());
                                }
                                pendingAdapter.setDataSource(pendingDataSource, this, true);

                                if (pendingCurrentPage > 1) {
                                    pendingLinearLayoutManager.scrollToPosition(lastVisiblePosition);
                                }

                                pendingPageCount = model.getData().getPageCount();
                                pendingCurrentPage = model.getData().getCurrentPage();
                                // Users see their total in the label; non-users always see the
                                // plain moderate label, whatever the count.
                                if (model.getData().getTotalCount() > 0) {
                                    if(isUser) {
                                        pendingTextView.setText(getString(R.string.pending_f, model.getData().getTotalCount()));
                                    } else {
                                        pendingTextView.setText(getString(R.string.moderate));
                                    }
                                } else {
                                    if(isUser) {
                                        pendingTextView.setText(getString(R.string.pending));
                                    } else {
                                        pendingTextView.setText(getString(R.string.moderate));
                                    }
                                }
                            } else {
                                // Rolls back the page number the same way as the approved list,
                                // with a floor of 1.
                                pendingCurrentPage = Math.max(1, pendingCurrentPage - 1);
                                handleErrorResponse(model);
                            }
                        }, e -> {
                            pendingCurrentPage = Math.max(1, pendingCurrentPage - 1);
                            pendingSwipeRefreshLayout.setRefreshing(false);
                            handleErrorResponse(e);
                        }));
    }

    /**
     * Asks for confirmation before deleting; positions past the end of the pending list are
     * ignored.
     */
    public void deleteTestimonial(int position) {
        if (position < pendingDataSource.size()) {
            showDialogYesNo(null, "Do you want to delete testimonial?",
                    (dialog, which) -> {
                        dialog.dismiss();
                        performAction("delete", position);
                    });
        }
    }

    /**
     * Runs at once with no confirmation, unlike delete.
     */
    public void rejectTestimonial(int position) {
        performAction("reject", position);
    }

    public void approveTestimonial(int position) {
        performAction("approve", position);
    }

    /**
     * Looks up the testimonial by its position in pendingDataSource and picks the API call for the
     * action. An unknown action leaves the observable null, so nothing is sent and no progress
     * dialog appears.
     */
    private void performAction(String action, int position) {
        if(position < pendingDataSource.size()) {
            Testimonial testimonial = pendingDataSource.get(position);
            Observable<BaseResponse> observable = null;
            if(action.equals("delete")) {
                observable = apiClient.deleteServiceTestimonial("XSRF_TOKEN_PLACEHOLDER",
                        10, userPreferences.restoreAccessToken(), testimonial.getId());
            } else if(action.equals("reject")) {
                observable = apiClient.rejectServiceTestimonial("XSRF_TOKEN_PLACEHOLDER",
                        10, userPreferences.restoreAccessToken(), testimonial.getId());
            } else if(action.equals("approve")) {
                observable = apiClient.approveServiceTestimonial("XSRF_TOKEN_PLACEHOLDER",
                        10, userPreferences.restoreAccessToken(), testimonial.getId());
            }

            if(observable != null) {
                progressDialog.show();
                mSubscriptionList.add(
                        observable
                                .compose(bindToLifecycle())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnCompleted(() -> progressDialog.dismiss())
                                .subscribe(model -> {
                                    if (model.getSuccess()) {
                                        // Removes the row locally so it disappears at once, then
                                        // reloads the second list from page 1. Approving also
                                        // reloads the approved list.
                                        pendingDataSource.remove(position);
                                        pendingAdapter.notifyDataSetChanged();
                                        pendingCurrentPage = 1;
                                        fetchPendingTestimonials();
                                        if(action.equals("approve")) {
                                            currentPage = 1;
                                            fetchMyTestimonials();
                                        }
                                        // For non-users, also refreshes the activity's badges and
                                        // then redraws the pending count.
                                        if(!isUser) {
                                            getPsychicActivity().updateBadges(() -> {
                                                handlePendingBadge();
                                            });
                                        }
                                        showMessageOK(model.getMessage(), null);
                                    } else {
                                        handleErrorResponse(model);
                                    }
                                }, e -> {
                                    // The error path dismisses the progress dialog itself, because
                                    // doOnCompleted does not run after an error.
                                    progressDialog.dismiss();
                                    handleErrorResponse(e);
                                }));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to PsychicActivity, so this fragment must be shown inside that activity.
        getActivity().setTitle(R.string.service_testimonials);

        PsychicActivity activity = (PsychicActivity) getActivity();
        // A query handed over by the activity is submitted through the SearchView, which triggers
        // onQueryTextSubmit and a search. It is then cleared so it is used only once; if there is
        // no SearchView, as for non-users, the query is dropped.
        if (activity.mQuery != null) {
            if (searchView != null)
                searchView.setQuery(activity.mQuery, true);
            activity.mQuery = null;
        }

        // Reselects the saved tab each time the fragment resumes.
        myTestimonialsTabHost.setCurrentTab(currentTabIndex);
    }
}
