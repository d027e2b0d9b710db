/*
 * Loads the client's two block lists from the server on every resume and keeps the whole response
 * in one field. The tab strip then decides which half of that response the single adapter shows.
 * The start tab comes from the arguments and is selected before the tab listener is attached, so
 * the first list is drawn only when the load returns. Unblocking asks for confirmation, calls the
 * server and then reloads everything, so both lists always come from the server and are never
 * edited on the device. Every row opens the advisor's profile, and only rows on the first tab show
 * an unblock button.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.BlockedAdvisors;
import com.zalnorex.livepsychic.api.model.PsychicProfile;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The client's blocks in two tabs: the advisors they have blocked, each of which they can unblock,
 * and the advisors who have blocked them. Tapping an advisor opens their profile.
 */
public class BlockedAdvisorsAndBlocksFragment extends BaseFragment {

    public static final String TAG = "BlockedAdvisorsAndBlocksFragment";
    /** The tab to open (newInstance): the advisors the client has blocked. */
    public static final int BLOCKED_ADVISORS = 1;
    /** The tab to open (newInstance): the advisors who have blocked the client. */
    public static final int BLOCKED_BY = 2;
    /**
     * Argument key under which newInstance stores the tab constant; onViewCreated reads it back.
     */
    private static final String ARG_TAB = "select_tab";

    @BindView(R.id.tabLayout)
    protected TabLayout tabLayout;
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.emptyTextView)
    protected TextView emptyTextView;

    /**
     * One adapter serves both tabs; showAdvisors swaps its list and its unblock flag whenever the
     * selected tab changes.
     */
    private final BlockedAdvisorAdapter adapter = new BlockedAdvisorAdapter();
    /**
     * Last successful server response, holding both lists; it is null until the first load
     * succeeds, and showAdvisors draws nothing while it is null.
     */
    private BlockedAdvisors blockedAdvisors;

    /** @param tab {@link #BLOCKED_ADVISORS} or {@link #BLOCKED_BY} */
    public static BlockedAdvisorsAndBlocksFragment newInstance(int tab) {
        BlockedAdvisorsAndBlocksFragment fragment = new BlockedAdvisorsAndBlocksFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blocked_advisors, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.blocked_advisors));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.blocked_by));
        // A missing bundle or key falls back to the blocked-advisors tab.
        int tab = getArguments() != null ? getArguments().getInt(ARG_TAB, BLOCKED_ADVISORS) : BLOCKED_ADVISORS;
        // Maps the public constants to tab positions in the order the tabs were added: 2 selects
        // position 1, and any other value (1, 0, 7) selects position 0.
        TabLayout.Tab selected = tabLayout.getTabAt(tab == BLOCKED_BY ? 1 : 0);
        if (selected != null) {
            selected.select();
        }
        // The listener is attached after the start tab is selected, so that selection does not
        // call showAdvisors; the list is filled when the load started in onResume returns.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Redraws from the cached response; switching tabs makes no new request.
                showAdvisors();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.blocked_advisors);
        // Reloads on every resume, so the lists are fetched again each time the screen returns to
        // the front.
        getBlockedAdvisors();
    }

    private void getBlockedAdvisors() {
        progressDialog.show();
        // The request runs on a new thread, and its result is handled on the main thread, where
        // the views may be touched. doOnCompleted dismisses the progress dialog only on normal
        // completion; errors go to handleErrorResponse instead.
        mSubscriptionList.add(apiClient.getBlockedAdvisors("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Keeps the full response so that later tab switches can redraw without
                        // another request.
                        blockedAdvisors = response.getData();
                        showAdvisors();
                    } else {
                        // A response that arrives but reports failure goes to the same handler
                        // name as transport errors, through its response overload.
                        handleErrorResponse(response);
                    }
                }, this::handleErrorResponse));
    }

    /** Shows the list of the selected tab. */
    private void showAdvisors() {
        if (blockedAdvisors == null) {
            return;
        }
        // Position 1 is the blocked-by tab; every other position, including -1 when no tab is
        // selected, shows the client's own blocks with unblock buttons.
        boolean blockedByClient = tabLayout.getSelectedTabPosition() != 1;
        List<PsychicProfile> advisors = blockedByClient ? blockedAdvisors.getBlockedAdvisors() : blockedAdvisors.getBlockedBy();
        // A null list from the server becomes an empty one, so the adapter's size and get calls
        // work and the empty message is shown.
        adapter.setAdvisors(advisors != null ? advisors : new ArrayList<>(), blockedByClient);
        emptyTextView.setText(blockedByClient ? R.string.no_blocked_advisors : R.string.no_blocked_by);
        // The count is read back from the adapter after setAdvisors, so the empty text shows
        // exactly when the drawn list has no rows.
        emptyTextView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void unblockAdvisor(PsychicProfile advisor) {
        // Nothing is sent until the user confirms; the advisor captured from the tapped row is the
        // one unblocked.
        showDialogYesNo(null, getString(R.string.unblock_advisor_confirm), (dialogInterface, i) -> {
            progressDialog.show();
            mSubscriptionList.add(apiClient.unblockAdvisor("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), advisor.getId())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(progressDialog::dismiss)
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            showMessageOK(response.getMessage(), null);
                            // After a successful unblock the whole response is fetched again,
                            // instead of removing the row locally, so both tabs match the server.
                            getBlockedAdvisors();
                        } else {
                            handleErrorResponse(response);
                        }
                    }, this::handleErrorResponse));
        });
    }

    /**
     * Inner, non-static class, so rows can call the fragment's unblockAdvisor and goToProfilePage.
     */
    class BlockedAdvisorAdapter extends RecyclerView.Adapter<BlockedAdvisorAdapter.ViewHolder> {

        private List<PsychicProfile> advisors = new ArrayList<>();
        /**
         * True for the blocked-advisors tab; decides whether rows show the unblock button.
         */
        private boolean unblockable;

        void setAdvisors(List<PsychicProfile> advisors, boolean unblockable) {
            // Stores the given list reference as it is and redraws every row.
            this.advisors = advisors;
            this.unblockable = unblockable;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blocked_advisor, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PsychicProfile advisor = advisors.get(position);
            holder.nameTextView.setText(advisor.getName());
            Glide.with(holder.avatarImageView).load(advisor.getAvatarImage())
                    .placeholder(R.drawable.ic_avatar_placeholder).into(holder.avatarImageView);
            // Visibility is set on every bind because row views are recycled, both within a tab
            // and across tab switches.
            holder.unblockButton.setVisibility(unblockable ? View.VISIBLE : View.GONE);
            // Listeners are reassigned on each bind, so a recycled row acts on the advisor it now
            // shows, not the one it showed before.
            holder.unblockButton.setOnClickListener(v -> unblockAdvisor(advisor));
            holder.itemView.setOnClickListener(v -> goToProfilePage(advisor.getId()));
        }

        @Override
        public int getItemCount() {
            return advisors.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.avatarImageView)
            protected ImageView avatarImageView;
            @BindView(R.id.nameTextView)
            protected TextView nameTextView;
            @BindView(R.id.unblockButton)
            protected Button unblockButton;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
