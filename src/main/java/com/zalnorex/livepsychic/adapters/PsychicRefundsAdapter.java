/*
 * Shows an advisor's handled refunds as rows of client, amount, date, message and a status line.
 * Each bind checks the status string: "rejected" gets the reject colour and a text formatted with
 * the rejection reason, and every other status, including null, is shown as refunded in green. The
 * list passed to setDataSource is shared rather than copied and may be null, in which case
 * getItemCount reports no rows.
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
import com.zalnorex.livepsychic.api.model.RefundRequest;
import com.zalnorex.livepsychic.fragments.PsychicRefundRequestFragment;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** An advisor's handled refund requests: refunded ones, and rejected ones with their reason. */
public class PsychicRefundsAdapter extends RecyclerView.Adapter<PsychicRefundsAdapter.RefundViewHolder> {

    /**
     * Starts empty so the adapter can be attached before any data arrives.
     */
    private List<RefundRequest> dataSource = new ArrayList<>();

    /** The list is kept by reference; the fragment names the screen and the rows need nothing of it. */
    public void setDataSource(List<RefundRequest> dataSource, PsychicRefundRequestFragment fragment) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RefundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_refund, parent, false);
        return new RefundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RefundViewHolder holder, int position) {
        RefundRequest refund = dataSource.get(position);
        // The row's own context supplies strings, colours and currency formatting.
        Context context = holder.itemView.getContext();
        holder.clientNameTextView.setText(refund.getClientName());
        holder.amountTextView.setText(Utils.formatCurrency(context, refund.getAmount()));
        holder.dateTextView.setText(refund.getDate());
        holder.messageTextView.setText(refund.getMessage());
        // Exact, case-sensitive match, so "Rejected" shows as refunded; for status "rejected" with
        // reason "duplicate", refund_status_rejected is formatted with "duplicate" as its
        // argument.
        if ("rejected".equals(refund.getStatus())) {
            holder.statusTextView.setText(context.getString(R.string.refund_status_rejected, refund.getRejectReason()));
            // Text and colour are set in both branches because a recycled holder keeps the
            // previous row's status colour.
            holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.colorReject));
        } else {
            holder.statusTextView.setText(R.string.refund_status_refunded);
            holder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.green));
        }
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    /**
     * Static because the rows need nothing from the adapter once bound.
     */
    static class RefundViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.clientNameTextView)
        TextView clientNameTextView;
        @BindView(R.id.amountTextView)
        TextView amountTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.messageTextView)
        TextView messageTextView;
        @BindView(R.id.statusTextView)
        TextView statusTextView;

        RefundViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
