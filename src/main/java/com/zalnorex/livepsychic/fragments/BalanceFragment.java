/*
 * Shows the balance above two tabs, each a swipe-to-refresh list fed by its own server call, and
 * drives store purchases of packs. onViewCreated builds the tabs, adapters and refresh listeners
 * once per view; onResume selects the remembered tab and reloads the balance, packs and history
 * every time. currentTabIndex is shared by the arguments, the advisor rule, the tab listener and
 * highlightTab. A bought pack goes from its row to buyPack, then to the store, then to
 * creditPurchase, whose success reloads the balance and history.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.CreditHistoryItem;
import com.zalnorex.livepsychic.api.model.CreditPack;
import com.zalnorex.livepsychic.billing.StoreBilling;
import com.zalnorex.livepsychic.util.Utils;
import com.zalnorex.livepsychic.view.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The balance and buying credit: tab 0 lists the credit packs (clients only), tab 1 the credit
 * added so far. A pack is bought through the store; only a paid purchase is sent to the server,
 * which adds the pack's credit once per purchase token, and the balance is then reloaded.
 */
public class BalanceFragment extends BaseFragment {

    public static final String TAG = "BalanceFragment";

    @BindView(R.id.balanceTextView) protected TextView balanceTextView;
    @BindView(R.id.balanceTabHost) protected TabHost balanceTabHost;
    @BindView(R.id.packsSwipeRefreshLayout) protected SwipeRefreshLayout packsSwipeRefreshLayout;
    @BindView(R.id.packsRecyclerView) protected RecyclerView packsRecyclerView;
    @BindView(R.id.historySwipeRefreshLayout) protected SwipeRefreshLayout historySwipeRefreshLayout;
    @BindView(R.id.historyRecyclerView) protected RecyclerViewEmptySupport historyRecyclerView;

    private final PackAdapter packAdapter = new PackAdapter();
    private final HistoryAdapter historyAdapter = new HistoryAdapter();
    /**
     * Index of the tab to show and highlight; it starts at 0, is replaced by the argument, is
     * forced to 1 for advisors and is updated on every tab change.
     */
    private int currentTabIndex = 0;

    /** selectTabIndex: 0 the credit packs, 1 the credit history. */
    public static BalanceFragment newInstance(int selectTabIndex) {
        BalanceFragment fragment = new BalanceFragment();
        Bundle bundle = new Bundle();
        // Kept in the arguments so the choice survives the fragment being recreated.
        bundle.putInt("select_tab_index", selectTabIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the packs tab (0) stays selected.
        if (getArguments() != null) {
            currentTabIndex = getArguments().getInt("select_tab_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_balance, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup() must come before addTab when the TabHost is not in a TabActivity; tabs are added
        // in index order, so buy credit is 0 and history is 1.
        balanceTabHost.setup();
        addTab(getString(R.string.buy_credit), R.id.tab1);
        addTab(getString(R.string.credit_history), R.id.tab2);
        balanceTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        // Advisors don't buy credit: they see the history only.
        if (userPreferences.isOperator()) {
            // Forcing 1 here overrides the argument, so onResume opens the history tab even when
            // packs were asked for.
            currentTabIndex = 1;
            balanceTabHost.getTabWidget().setVisibility(View.GONE);
        }
        balanceTabHost.setOnTabChangedListener(tabId -> {
            // Reads the index from the host rather than from tabId, since the tab tags are the
            // titles.
            currentTabIndex = balanceTabHost.getCurrentTab();
            highlightTab();
        });

        packsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        packsRecyclerView.setAdapter(packAdapter);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyRecyclerView.setAdapter(historyAdapter, R.string.no_credit_history);

        // Each refresh reloads the balance as well as that tab's own list, so the header is
        // refreshed together with the list.
        packsSwipeRefreshLayout.setOnRefreshListener(() -> {
            updateBalance();
            getCreditPacks();
        });
        historySwipeRefreshLayout.setOnRefreshListener(() -> {
            updateBalance();
            getCreditHistory();
        });
    }

    private void addTab(String title, int contentId) {
        // Each tab gets its own inflated indicator, whose tabsText view highlightTab later finds
        // by id; the title doubles as the tab's tag.
        View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tabs_bg, null);
        ((TextView) indicator.findViewById(R.id.tabsText)).setText(title);
        balanceTabHost.addTab(balanceTabHost.newTabSpec(title).setIndicator(indicator).setContent(contentId));
    }

    /** The selected tab's title at full alpha, the other at 0.7. */
    private void highlightTab() {
        // Goes over every indicator, not just the old and new ones; with tab 1 selected, index 0
        // gets alpha 0.7 and index 1 gets 1.
        for (int i = 0; i < balanceTabHost.getTabWidget().getChildCount(); i++) {
            balanceTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabsText)
                    .setAlpha(i == currentTabIndex ? 1 : 0.7f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.balance);
        // Selecting the tab here restores the last one when the fragment comes back; highlightTab
        // is called as well because the change listener does not fire when the index is already
        // current, such as 0 on first show.
        balanceTabHost.setCurrentTab(currentTabIndex);
        highlightTab();
        // All three loads run together on every resume; each is independent and fills its own
        // view.
        updateBalance();
        getCreditPacks();
        getCreditHistory();
    }

    /** Reloads and shows the balance. */
    public void updateBalance() {
        // Skips when the view is not bound or nobody is logged in; the swipe refreshes and
        // creditPurchase also call this.
        if (balanceTextView == null || !userPreferences.isLoggedIn()) {
            return;
        }
        mSubscriptionList.add(apiClient.getBalance("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An unsuccessful envelope is ignored here and the old balance stays shown;
                    // only transport errors reach handleErrorResponse.
                    if (response.getSuccess()) {
                        balanceTextView.setText(Utils.formatCurrency(getActivity(), response.getData().getBalance()));
                    }
                }, this::handleErrorResponse));
    }

    private void getCreditPacks() {
        // The spinner is switched on in code too, so the load from onResume shows it even without
        // a swipe.
        packsSwipeRefreshLayout.setRefreshing(true);
        mSubscriptionList.add(apiClient.getCreditPacks("YOUR_API_KEY", apiClient.version)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> packsSwipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // setDataSource swaps in the server list; a null list shows as empty.
                        packAdapter.setDataSource(response.getData());
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    packsSwipeRefreshLayout.setRefreshing(false);
                    handleErrorResponse(throwable);
                }));
    }

    private void getCreditHistory() {
        // Same pattern as the packs load, with the history list and its own spinner.
        historySwipeRefreshLayout.setRefreshing(true);
        mSubscriptionList.add(apiClient.getCreditHistory("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> historySwipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        historyAdapter.setDataSource(response.getData());
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    historySwipeRefreshLayout.setRefreshing(false);
                    handleErrorResponse(throwable);
                }));
    }

    /** Asks the store to sell the pack; an unpaid answer leaves the balance as it is. */
    private void buyPack(CreditPack pack) {
        // The row's pack SKU goes to the store; StoreBilling calls back with either a purchase
        // token or a not-paid answer.
        StoreBilling.purchase(getActivity(), pack.getSku(), new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchased(String sku, String purchaseToken) {
                // Forwards the SKU and purchase token from the store to the server.
                creditPurchase(sku, purchaseToken);
            }

            @Override
            public void onNotPaid(String sku) {
                showMessageOK(getString(R.string.purchase_not_completed), null);
            }
        });
    }

    private void creditPurchase(String sku, String purchaseToken) {
        // The progress dialog covers the screen while the server credits the purchase.
        progressDialog.show();
        mSubscriptionList.add(apiClient.buyCredit("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), sku, purchaseToken)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    // On success the balance and history are reloaded before the server's message
                    // is shown; the packs list stays as it was.
                    if (response.getSuccess()) {
                        updateBalance();
                        getCreditHistory();
                        showMessageOK(response.getMessage(), null);
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    // The error path dismisses the dialog itself, since doOnCompleted is skipped
                    // on error.
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    /**
     * Non-static because the buy button calls the fragment's buyPack; it holds the list it is
     * given, not a copy.
     */
    class PackAdapter extends RecyclerView.Adapter<PackAdapter.PackViewHolder> {

        private List<CreditPack> packs = new ArrayList<>();

        void setDataSource(List<CreditPack> packs) {
            // A null list becomes an empty one, so getItemCount and onBindViewHolder never meet
            // null.
            this.packs = packs == null ? new ArrayList<>() : packs;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credit_pack, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PackViewHolder holder, int position) {
            CreditPack pack = packs.get(position);
            holder.titleTextView.setText(pack.getTitle());
            holder.buyButton.setText(pack.getPrice());
            // The listener captures this row's pack, so a recycled holder gets a fresh listener on
            // every bind.
            holder.buyButton.setOnClickListener(v -> buyPack(pack));
        }

        @Override
        public int getItemCount() {
            return packs.size();
        }

        class PackViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.titleTextView) TextView titleTextView;
            @BindView(R.id.buyButton) Button buyButton;

            PackViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Static since it needs nothing from the fragment; each row shows the description, the date
     * and the credit with a plus sign in front.
     */
    static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private List<CreditHistoryItem> items = new ArrayList<>();

        void setDataSource(List<CreditHistoryItem> items) {
            this.items = items == null ? new ArrayList<>() : items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credit_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            CreditHistoryItem item = items.get(position);
            holder.descriptionTextView.setText(item.getDescription());
            holder.dateTextView.setText(item.getDate());
            // Every history item is credit added, so a plus sign is put in front of the formatted
            // amount.
            holder.amountTextView.setText("+" + Utils.formatCurrency(holder.itemView.getContext(), item.getCredit()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class HistoryViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.descriptionTextView) TextView descriptionTextView;
            @BindView(R.id.dateTextView) TextView dateTextView;
            @BindView(R.id.amountTextView) TextView amountTextView;

            HistoryViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
