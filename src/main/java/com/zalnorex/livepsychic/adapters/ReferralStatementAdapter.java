/*
 * Shows referral statement lines in a RecyclerView. setDataSource hands over the list and redraws.
 * onCreateViewHolder inflates item_referral_statement and binds its four text views once per
 * holder. onBindViewHolder fills a holder from the line at its position, working out the amount's
 * sign and colour and the status's capitalisation and colour.
 */
package com.zalnorex.livepsychic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.ReferralStatement;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The referral statement: each line's description, date, amount (cash-outs and redeems negative,
 * in red) and status (pending in amber, settled in green).
 */
public class ReferralStatementAdapter extends RecyclerView.Adapter<ReferralStatementAdapter.StatementViewHolder> {

    /**
     * Starts empty, so no rows show before setDataSource is called.
     */
    private List<ReferralStatement> dataSource = new ArrayList<>();

    /** The list is kept by reference, so later pages appended to it show after the next call. */
    public void setDataSource(List<ReferralStatement> dataSource) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StatementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_referral_statement, parent, false);
        return new StatementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StatementViewHolder holder, int position) {
        ReferralStatement statement = dataSource.get(position);
        Context context = holder.itemView.getContext();
        holder.descriptionTextView.setText(statement.getDescription());
        holder.dateTextView.setText(statement.getDate());
        double amount = statement.getAmount();
        // A negative amount is formatted from its absolute value with a leading minus, so -12.5
        // shows as "-" followed by the formatted 12.5. Zero counts as non-negative and gets the
        // green colour on the next line.
        holder.amountTextView.setText(amount < 0 ? "-" + Utils.formatCurrency(context, -amount)
                : Utils.formatCurrency(context, amount));
        holder.amountTextView.setTextColor(ContextCompat.getColor(context, amount < 0 ? R.color.colorReject : R.color.green));
        // A null status becomes empty, so the steps below never call methods on null.
        String status = statement.getStatus() == null ? "" : statement.getStatus();
        // Upper-cases only the first character, with a fixed locale, so "pending" shows as
        // "Pending". An empty status is left alone because substring(0, 1) would throw on it.
        holder.statusTextView.setText(status.isEmpty() ? status
                : status.substring(0, 1).toUpperCase(Locale.US) + status.substring(1));
        // Compares the raw status, not the capitalised text, so only exactly "pending" gets
        // colorAway. Any other value, empty included, is green.
        holder.statusTextView.setTextColor(ContextCompat.getColor(context,
                "pending".equals(status) ? R.color.colorAway : R.color.green));
    }

    @Override
    public int getItemCount() {
        // A null list passed to setDataSource shows as zero rows.
        return dataSource == null ? 0 : dataSource.size();
    }

    static class StatementViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.descriptionTextView)
        TextView descriptionTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.amountTextView)
        TextView amountTextView;
        @BindView(R.id.statusTextView)
        TextView statusTextView;

        StatementViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from the row's view once per holder, so binds only set
            // values.
            ButterKnife.bind(this, itemView);
        }
    }
}
