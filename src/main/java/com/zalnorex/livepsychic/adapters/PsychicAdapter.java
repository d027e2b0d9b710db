/*
 * Lists advisors with two view types: an advisor row, or one placeholder row when the list is
 * empty. setDataSource copies the list and stores the fragment and the empty layout; the fragment
 * also acts as the ready flag for getItemCount and supplies strings, context, Glide's lifecycle
 * and navigation. Each bind fills name, coloured status, chat and call cost and avatar, and sets a
 * tap that opens the advisor's profile fragment.
 */
package com.zalnorex.livepsychic.adapters;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The advisors list: avatar, name, status and costs of each advisor; a tap opens that advisor's
 * profile. An empty list shows one row of the empty layout the caller names.
 */
public class PsychicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int PSYCHIC = 0;
    private static final int EMPTY = 1;

    /** A copy of the caller's list, so the caller may change its own list freely. */
    private List<PsychicProfile> dataSource = new ArrayList<>();
    /**
     * Null until setDataSource; binding never runs while it is null because getItemCount reports 0
     * then.
     */
    private BaseFragment baseFragment;
    /**
     * Layout resource id given by the caller, inflated only for the EMPTY row.
     */
    private int emptyLayoutRes;

    public PsychicAdapter() {
    }

    public void setDataSource(List<PsychicProfile> dataSource, BaseFragment baseFragment, int emptyLayoutRes) {
        this.dataSource = new ArrayList<>(dataSource);
        this.baseFragment = baseFragment;
        this.emptyLayoutRes = emptyLayoutRes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on whether the whole list is empty, not on the position: an empty list
        // yields one EMPTY row at position 0, otherwise every row is PSYCHIC.
        return dataSource.isEmpty() ? EMPTY : PSYCHIC;
    }

    /** Nothing until setDataSource; then the advisors, or the one empty row. */
    @Override
    public int getItemCount() {
        if (baseFragment == null) {
            return 0;
        }
        return dataSource.isEmpty() ? 1 : dataSource.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == EMPTY) {
            return new EmptyViewHolder(inflater.inflate(emptyLayoutRes, parent, false));
        }
        return new PsychicViewHolder(inflater.inflate(R.layout.item_psychic, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The empty row has nothing to bind, and returning here keeps dataSource.get(0) from
        // running on an empty list.
        if (!(viewHolder instanceof PsychicViewHolder)) {
            return;
        }
        PsychicViewHolder holder = (PsychicViewHolder) viewHolder;
        PsychicProfile profile = dataSource.get(position);

        holder.nameTextView.setText(profile.getName());
        holder.statusTextView.setText(profile.getStatus());
        // The colour is chosen by exact, case-sensitive match: "Online" is green, "Away" or "Busy"
        // the away colour, anything else, including null, gray.
        int statusColor = R.color.colorGray;
        if ("Online".equals(profile.getStatus())) {
            statusColor = R.color.green;
        } else if ("Away".equals(profile.getStatus()) || "Busy".equals(profile.getStatus())) {
            statusColor = R.color.colorAway;
        }
        holder.statusTextView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), statusColor));

        // A disabled channel shows no cost.
        holder.chatCostTextView.setVisibility(profile.isChatDisabled() ? View.GONE : View.VISIBLE);
        // Each cost line is the label string, one space, then the text Utils builds from the
        // current and last cost; the text is set whether or not the line is visible.
        holder.chatCostTextView.setText(new SpannableStringBuilder(baseFragment.getString(R.string.list_chat_cost)).append(' ')
                .append(Utils.formatMessageCost(baseFragment.getContext(), profile.getMessageCost(), profile.getLastMessageCost())));
        holder.callCostTextView.setVisibility(profile.isPhoneDisabled() ? View.GONE : View.VISIBLE);
        holder.callCostTextView.setText(new SpannableStringBuilder(baseFragment.getString(R.string.list_call_cost)).append(' ')
                .append(Utils.formatCallCost(baseFragment.getContext(), profile.getCallCost(), profile.getLastCallCost())));

        // Resetting to the placeholder first keeps a recycled row from briefly showing the
        // previous advisor's avatar; placeholder and error keep it while loading and if the load
        // fails.
        holder.avatarImageView.setImageResource(R.drawable.ic_avatar_placeholder);
        // Loading through the fragment ties the request to the fragment's lifecycle, so it stops
        // when the fragment does.
        Glide.with(baseFragment)
                .load(profile.getAvatarImage())
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(holder.avatarImageView);

        // The lambda captures this row's profile, so the tap opens the advisor bound here even if
        // the list is replaced later without a rebind.
        holder.itemView.setOnClickListener(v -> baseFragment.navigateToFragment(
                PsychicProfileFragment.newInstance(profile.getId(), 0), true, PsychicProfileFragment.TAG));
    }

    static class PsychicViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.avatarImageView)
        ImageView avatarImageView;
        @BindView(R.id.nameTextView)
        TextView nameTextView;
        @BindView(R.id.statusTextView)
        TextView statusTextView;
        @BindView(R.id.chatCostTextView)
        TextView chatCostTextView;
        @BindView(R.id.callCostTextView)
        TextView callCostTextView;

        PsychicViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holds the caller's empty layout; it has no bound views, so it needs no ButterKnife binding.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
