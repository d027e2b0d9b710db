/*
 * Shows a paged, searchable list of services. The search text arrives through performSearch or
 * setQueryText and is kept in queryText; loadedQuery records the text the shown list belongs to.
 * Page 1 is loaded whenever the two differ: at once while resumed, otherwise at the next onResume.
 * Each answer either starts a new list or appends a page to dataSource and updates the page
 * counters. The scroll listener compares those counters, guarded by the loading flag, to ask for
 * the next page.
 */
package com.zalnorex.livepsychic.fragments.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.adapters.services.ServiceListAdapter;
import com.zalnorex.livepsychic.api.model.PsychicService;
import com.zalnorex.livepsychic.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * [Services tab of the advisors list] The advisors' services matching the list's search text,
 * page by page as the list scrolls.
 */
public class ServiceListFragment extends BaseFragment {
    public static final String TAG = ServiceListFragment.class.getSimpleName();

    @BindView(R.id.serviceSwipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.serviceRecyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.serviceEmptyTextView)
    protected TextView emptyTextView;

    protected LinearLayoutManager mLinearLayoutManager;
    protected ServiceListAdapter adapter;

    /**
     * Survives view recreation: onViewCreated hands it to the new adapter, so rows loaded earlier
     * show at once. It is replaced, not cleared, when a page 1 answer arrives.
     */
    private List<PsychicService> dataSource = new ArrayList<>();
    /**
     * Never null, because setQueryText maps null to "", so it can always be the receiver of
     * equals.
     */
    private String queryText = "";
    /** The search text of the list shown; null before the first load. */
    private String loadedQuery = null;
    /**
     * True from the start of a request until its answer, its error, onPause or onDestroyView. It
     * keeps a burst of scroll events from starting the same next page many times.
     */
    private boolean loading = false;

    public static ServiceListFragment newInstance() {
        return new ServiceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        adapter = new ServiceListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setDataSource(dataSource, this);
        // Pull to refresh always reloads from page 1 with the current text.
        swipeRefreshLayout.setOnRefreshListener(() -> loadServices(1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page loads when the last row comes into view.
                if (!loading && currentPage < pageCount
                        && mLinearLayoutManager.findLastVisibleItemPosition() >= dataSource.size() - 1) {
                    // For example, with currentPage 2 of pageCount 5 and 40 rows, once position 39
                    // is visible, page 3 is requested.
                    loadServices(currentPage + 1);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads at first and whenever a load was cut short or the text changed meanwhile.
        if (!queryText.equals(loadedQuery)) {
            loadServices(1);
        }
    }

    @Override
    public void onPause() {
        // BaseFragment drops the pending request, so nothing is loading any more.
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Resetting the flag keeps a request dropped with the old view from blocking the next
        // view's scroll paging.
        loading = false;
        super.onDestroyView();
    }

    /** Shows the services matching the text; called by the advisors list as its search changes. */
    public void performSearch(String query, boolean hideKeyboard) {
        // getPsychicActivity can be null when the fragment is not attached; the keyboard is then
        // left as it is.
        if (hideKeyboard && getPsychicActivity() != null) {
            getPsychicActivity().hideKeyBoard();
        }
        setQueryText(query);
    }

    /** Sets the search text; the list reloads when the text differs from the one shown. */
    public void setQueryText(String query) {
        queryText = query == null ? "" : query;
        // When not resumed, only the text is stored. For example, if "tarot" is set while paused
        // and loadedQuery is "", the next onResume sees the difference and loads page 1 for
        // "tarot".
        if (isResumed() && !queryText.equals(loadedQuery)) {
            loadServices(1);
        }
    }

    private void loadServices(int page) {
        // The text is captured now so the answer can be matched against whatever the text is when
        // the answer arrives.
        final String query = queryText;
        loading = true;
        swipeRefreshLayout.setRefreshing(true);
        mSubscriptionList.add(
                apiClient.getServices("YOUR_API_KEY", apiClient.version, query, page, pageSize)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                                    // The flag and spinner are reset before the stale-text check,
                                    // so a dropped answer does not leave scroll paging blocked.
                                    loading = false;
                                    swipeRefreshLayout.setRefreshing(false);
                                    // An answer for a text no longer searched is dropped.
                                    if (!query.equals(queryText)) {
                                        return;
                                    }
                                    if (response.getSuccess()) {
                                        // A page 1 answer starts a fresh list, and later pages
                                        // append to it. The new reference reaches the adapter
                                        // through setDataSource below.
                                        if (response.getData().getCurrentPage() <= 1) {
                                            dataSource = new ArrayList<>();
                                        }
                                        dataSource.addAll(response.getData().getItems());
                                        // The page numbers are taken from the server's answer, not
                                        // from the page that was asked for.
                                        currentPage = response.getData().getCurrentPage();
                                        pageCount = response.getData().getPageCount();
                                        // Recorded only after a successful answer for the current
                                        // text. After a failed or dropped answer, the next
                                        // onResume or setQueryText therefore tries again.
                                        loadedQuery = query;
                                        adapter.setDataSource(dataSource, ServiceListFragment.this);
                                        emptyTextView.setVisibility(dataSource.isEmpty() ? View.VISIBLE : View.GONE);
                                    } else {
                                        handleErrorResponse(response);
                                    }
                                },
                                throwable -> {
                                    // loadedQuery is left unchanged, so a text that never loaded
                                    // is retried at the next onResume.
                                    loading = false;
                                    swipeRefreshLayout.setRefreshing(false);
                                    handleErrorResponse(throwable);
                                }
                        )
        );
    }
}
