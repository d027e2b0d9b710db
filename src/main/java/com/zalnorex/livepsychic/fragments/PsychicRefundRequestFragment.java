/*
 * Shows a psychic's refund requests and processed refunds on two tabs of a TabHost, each with its
 * own paged RecyclerView, SwipeRefreshLayout, adapter and list. onViewCreated wires up the tabs,
 * the scroll listeners and pull-to-refresh, and onResume resets both lists to page 1 and loads
 * them through getRequests and getRefunds. Each loader keeps its page counters in step with the
 * server's reply, replacing its list on page 1 and appending to it on later pages. rejectRequest
 * asks for a reason, sends the rejection, drops the row and fetches the refunds again. The first
 * tab's badge shows a stored count and is marked read once, after the first successful requests
 * load.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.adapters.PsychicRefundRequestsAdapter;
import com.zalnorex.livepsychic.adapters.PsychicRefundsAdapter;
import com.zalnorex.livepsychic.api.model.RefundRequest;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PsychicRefundRequestFragment extends BaseFragment {
    public static final String TAG                               = "PsychicRefundRequestFragment";

    /**
     * Created lazily on the first successful requests response, so null means no requests page has
     * loaded yet; the completion handler in getRequests relies on that to decide whether to mark
     * the badge read.
     */
    protected PsychicRefundRequestsAdapter           adapter = null;
    /**
     * Created lazily in the same way, on the first successful refunds response.
     */
    protected PsychicRefundsAdapter                  refundAdapter = null;
    protected String accessToken                                 = null;

    protected LinearLayoutManager                    mLinearLayoutManager;
    protected LinearLayoutManager                    mRefundLinearLayoutManager;
    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerView)
    protected RecyclerView                           recyclerView;
    @BindView(R.id.refundSwipeRefreshLayout)
    protected SwipeRefreshLayout refundSwipeRefreshLayout;
    @BindView(R.id.refundRecyclerView)
    protected RecyclerView                           refundRecyclerView;
    @BindView(R.id.refundRequestsTabHost)
    protected TabHost                                refundRequestsTabHost;


    /**
     * Rows of the requests tab: on page 1 it becomes the response's own item list, later pages are
     * appended to it, and rejectRequest indexes into it by adapter position.
     */
    private List<RefundRequest>                dataSource = new ArrayList<>();
    private List<RefundRequest>                refundDataSource = new ArrayList<>();
    /**
     * Refund paging counters, overwritten by each successful response; refundPageCount starts at
     * 0, so no further page is asked for before the first reply arrives.
     */
    private int                                refundCurrentPage = 1;
    private int                                refundPageCount = 0;
    /**
     * Tab to open, 0 for requests and 1 for refunds, read from the arguments in onCreate and
     * applied at the end of onViewCreated.
     */
    private int                                selectTabIndex = 0;
    /**
     * Set after the first successful requests load, so the badge is marked read at most once per
     * fragment instance.
     */
    private boolean                            isMarkAsRead = false;
    private TextView                           badgeTextView = null;

    /**
     * The index travels in the arguments Bundle under select_tab_index, so it comes back when the
     * fragment is recreated; a missing key reads as 0, the requests tab.
     */
    public static PsychicRefundRequestFragment newInstance(int selectTab) {
        PsychicRefundRequestFragment fragment = new PsychicRefundRequestFragment();
        Bundle args = new Bundle();
        args.putInt("select_tab_index", selectTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessToken = userPreferences.restoreAccessToken();
        Bundle args = getArguments();
        if (args != null) {
            selectTabIndex = args.getInt("select_tab_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refund_request, container, false);
        // Binding has to happen here, because onViewCreated uses every bound view.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRefundLinearLayoutManager = new LinearLayoutManager(getActivity());

        // Tab host
        refundRequestsTabHost.setup();
        // Tab order matters: the alpha code addresses the indicators as children 0 and 1, with
        // tab1 holding requests and tab2 refunds.
        setupTab(getString(R.string.reqs), R.id.tab1);
        setupTab(getString(R.string.refunds), R.id.tab2);
        refundRequestsTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        // Shows the current tab's label at full opacity and dims the other one to 0.7.
        refundRequestsTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TextView text1 = refundRequestsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
                TextView text2 = refundRequestsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
                if (refundRequestsTabHost.getCurrentTab() == 0) {
                    text1.setAlpha(1.0f);
                    text2.setAlpha(0.7f);
                } else {
                    text2.setAlpha(1.0f);
                    text1.setAlpha(0.7f);
                }
            }
        });
        // The badge sits on the first tab's indicator and shows the stored count only when it is
        // positive; for example, 3 shows "3" and 0 hides the badge.
        badgeTextView = refundRequestsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsCountText);
        if (badgeTextView != null) {
            if (userPreferences.restoreRefundRequestCount() > 0) {
                badgeTextView.setText(String.valueOf(userPreferences.restoreRefundRequestCount()));
                badgeTextView.setVisibility(View.VISIBLE);
            } else {
                badgeTextView.setVisibility(View.GONE);
            }
        }

        // Request list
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
                // Loads the next page once the last row is visible. For example, with 20 rows
                // (positions 0 to 19), currentPage 1 and pageCount 3, reaching position 19 raises
                // currentPage to 2 and fetches it. The isRefreshing check stops repeated scroll
                // events from starting a second load while one is running, because the spinner
                // stays on until that load ends.
                if (mLinearLayoutManager.findLastVisibleItemPosition() == dataSource.size() - 1) {
                    if (currentPage < pageCount) {
                        if (!swipeRefreshLayout.isRefreshing()) {
                            currentPage++;
                            getRequests();
                        }
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes getRequests replace the list instead of appending to it, so
                // pull-to-refresh starts over from the top.
                currentPage = 1;
                getRequests();
            }
        });

        // Refund list
        refundRecyclerView.setLayoutManager(mRefundLinearLayoutManager);
        refundRecyclerView.setHasFixedSize(true);
        refundRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same paging rule as the requests list. With an empty list both sides are -1, but
                // refundPageCount is still 0 before the first reply, so no page is requested.
                if (mRefundLinearLayoutManager.findLastVisibleItemPosition() == refundDataSource.size() - 1) {
                    if (refundCurrentPage < refundPageCount) {
                        if (!refundSwipeRefreshLayout.isRefreshing()) {
                            refundCurrentPage++;
                            getRefunds();
                        }
                    }
                }
            }
        });
        refundSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refundCurrentPage = 1;
                getRefunds();
            }
        });

        // Select tab
        refundRequestsTabHost.setCurrentTab(selectTabIndex);
    }

    /**
     * Adds one tab whose indicator is an inflated tabs_bg view and whose content is the given view
     * id; the label doubles as the tab's tag.
     */
    private void setupTab(final String label, int id) {
        View tabview = createTabView(label);

        TabHost.TabSpec spec = refundRequestsTabHost.newTabSpec(label).setIndicator(tabview);

        spec.setContent(id);
        refundRequestsTabHost.addTab(spec);

        // Both indicators exist only once the second tab has been added, so the initial highlight
        // of the first tab is set here.
        if (id == R.id.tab2) {
            TextView text1 = refundRequestsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView text2 = refundRequestsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            text1.setAlpha(1.0f);
            text2.setAlpha(0.7f);
        }
    }

    private View createTabView(final String title) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(title);
        return view;
    }

    private void getRequests() {
        // The spinner also serves as the busy flag that the scroll listener checks before asking
        // for another page.
        swipeRefreshLayout.setRefreshing(true);
        // Fetches page currentPage of pageSize rows with the stored access token; the call runs on
        // a new thread and results are handled on the main thread, where views may be touched.
        mSubscriptionList.add(apiClient.getOperatorRequests("API_KEY_PLACEHOLDER", apiClient.version, userPreferences.restoreAccessToken(), currentPage, pageSize).compose(bindToLifecycle()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
            swipeRefreshLayout.setRefreshing(false);
            // doOnCompleted does not run on error. The error handler below therefore clears the
            // spinner itself. The adapter exists only once a load has succeeded, so a failed or
            // unsuccessful load leaves the badge unread.
            if (!isMarkAsRead && adapter != null) {
                isMarkAsRead = true;
                markBadgeAsRead("refund_requests_count", () -> {
                    getPsychicActivity().updateBadges();
                });
            }
        }).subscribe(response -> {
            if (response.getSuccess()) {
                // The fragment's view can be rebuilt while its fields survive, and the new
                // RecyclerView then has no adapter, so the existing adapter is attached again.
                if (adapter == null) {
                    adapter = new PsychicRefundRequestsAdapter();
                    recyclerView.setAdapter(adapter);
                } else if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(adapter);
                }

                if (currentPage == 1) {
                    dataSource = response.getData().getItems();
                } else {
                    dataSource.addAll(response.getData().getItems());
                }
                // The last visible position is captured before the data is handed over and
                // scrolled back to after an append, so loading a later page keeps the reader at
                // the row they had reached.
                int lastVisible = mLinearLayoutManager.findLastVisibleItemPosition();
                adapter.setDataSource(dataSource, this);
                if (currentPage > 1) {
                    mLinearLayoutManager.scrollToPosition(lastVisible);
                }
                // The server's counters replace the local ones, so a reply whose current page
                // equals its page count stops further paging.
                pageCount = response.getData().getPageCount();
                currentPage = response.getData().getCurrentPage();
            } else {
                handleErrorResponse(response);
            }
        }, e -> {
            swipeRefreshLayout.setRefreshing(false);
            handleErrorResponse(e);
        }));
    }

    /**
     * Mirrors getRequests for the refunds tab, without the badge handling.
     */
    private void getRefunds() {
        refundSwipeRefreshLayout.setRefreshing(true);
        mSubscriptionList.add(apiClient.getOperatorRefunds("API_KEY_PLACEHOLDER", apiClient.version, userPreferences.restoreAccessToken(), refundCurrentPage, pageSize).compose(bindToLifecycle()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(() -> {
            refundSwipeRefreshLayout.setRefreshing(false);
        }).subscribe(response -> {
            if (response.getSuccess()) {
                if (refundAdapter == null) {
                    refundAdapter = new PsychicRefundsAdapter();
                    refundRecyclerView.setAdapter(refundAdapter);
                } else if (refundRecyclerView.getAdapter() == null) {
                    refundRecyclerView.setAdapter(refundAdapter);
                }

                // Same replace-or-append and scroll-keeping steps as getRequests, applied to the
                // refund list and its layout manager.
                if (refundCurrentPage == 1) {
                    refundDataSource = response.getData().getItems();
                } else {
                    refundDataSource.addAll(response.getData().getItems());
                }
                int lastVisible = mRefundLinearLayoutManager.findLastVisibleItemPosition();
                refundAdapter.setDataSource(refundDataSource, this);
                if (refundCurrentPage > 1) {
                    mRefundLinearLayoutManager.scrollToPosition(lastVisible);
                }
                refundPageCount = response.getData().getPageCount();
                refundCurrentPage = response.getData().getCurrentPage();
            } else {
                handleErrorResponse(response);
            }
        }, e -> {
            refundSwipeRefreshLayout.setRefreshing(false);
            handleErrorResponse(e);
        }));
    }

    public void rejectRequest(int position) {
        // Ignores a position past the end of the list, since the row may have gone after a reload.
        if (position >= dataSource.size())
            return;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.reject_reason)
                .positiveText(R.string.reject)
                .negativeText(R.string.cancel)
                .customView(R.layout.view_reject_refund, true)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        TextInputEditText inputEditText = dialog.getCustomView().findViewById(R.id.inputEditText);
                        TextInputLayout inputLayout = dialog.getCustomView().findViewById(R.id.inputLayout);

                        if (inputEditText.getText().toString().equals("")) {
                            inputLayout.setError("Reason is required");
                            inputLayout.setErrorEnabled(true);
                            return;
                        }
                        inputLayout.setErrorEnabled(false);
                        dialog.dismiss();

                        // The request is read at confirm time, and its id is compared with the
                        // list again once the call returns.
                        RefundRequest request = dataSource.get(position);
                        progressDialog.show();
                        apiClient.rejectRequestRefund("API_KEY_PLACEHOLDER", apiClient.version, userPreferences.restoreAccessToken(), request.getRequestId(), inputEditText.getText().toString())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnCompleted(progressDialog::dismiss)
                                .subscribe(response -> {
                                    if (response.getSuccess()) {
                                        // The row is checked again because a refresh may have
                                        // replaced the list while the call was running.
                                        if (dataSource.size() > position && dataSource.get(position).getRequestId() == request.getRequestId()) {
                                            dataSource.remove(position);
                                        }
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        showMessageOK(response.getMessage(), null);
                                        // After a successful rejection the refunds list is fetched
                                        // again at its current page counter.
                                        getRefunds();
                                    } else {
                                        showMessageOK(response.getErrorMessage(), null);
                                    }
                                }, e -> {
                                    handleErrorResponse(e);
                                });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.refund_req);
        // Posting defers the loads to the view's message queue, so the spinner is set once the
        // view is attached. Both tabs restart at page 1 on every resume, which drops any later
        // pages already loaded.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                currentPage = 1;
                getRequests();

                refundCurrentPage = 1;
                getRefunds();
            }
        });
    }
}
