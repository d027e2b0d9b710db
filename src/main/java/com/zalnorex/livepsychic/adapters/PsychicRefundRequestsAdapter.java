/*
 * Shows an advisor's refund requests as rows of client, amount, date, message and reason, each
 * with a reject button. setDataSource shares the fragment's list and keeps the fragment, which the
 * inner RequestViewHolder reaches through its adapter. A reject tap passes the row's current
 * position to the fragment's rejectRequest, so the fragment works on the same list index the row
 * shows.
 */
package com.zalnorex.livepsychic.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.RefundRequest;
import com.zalnorex.livepsychic.fragments.PsychicRefundRequestFragment;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** An advisor's pending refund requests; each row's reject action asks the fragment for a reason. */
public class PsychicRefundRequestsAdapter extends RecyclerView.Adapter<PsychicRefundRequestsAdapter.RequestViewHolder> {

    /**
     * Starts empty so counting and binding work before setDataSource is called.
     */
    private List<RefundRequest> dataSource = new ArrayList<>();
    private PsychicRefundRequestFragment fragment;

    /** The list is kept by reference, so the fragment's removals show after notifyDataSetChanged. */
    public void setDataSource(List<RefundRequest> dataSource, PsychicRefundRequestFragment fragment) {
        this.dataSource = dataSource;
        this.fragment = fragment;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_refund_request, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        RefundRequest request = dataSource.get(position);
        holder.clientNameTextView.setText(request.getClientName());
        // Only the amount is formatted, through Utils.formatCurrency with the row's context; the
        // other fields are shown as the request holds them.
        holder.amountTextView.setText(Utils.formatCurrency(holder.itemView.getContext(), request.getAmount()));
        holder.dateTextView.setText(request.getDate());
        holder.messageTextView.setText(request.getMessage());
        holder.reasonTextView.setText(request.getReason());
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    /**
     * Not static because rejectClick reads the adapter's fragment field, so every holder keeps a
     * reference to its adapter.
     */
    class RequestViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.clientNameTextView)
        TextView clientNameTextView;
        @BindView(R.id.amountTextView)
        TextView amountTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.messageTextView)
        TextView messageTextView;
        @BindView(R.id.reasonTextView)
        TextView reasonTextView;
        @BindView(R.id.rejectButton)
        Button rejectButton;

        RequestViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * ButterKnife.bind in the constructor attaches this method to the row's reject button.
         */
        @OnClick(R.id.rejectButton)
        void rejectClick() {
            // The position is read at tap time rather than captured at bind, so it still matches
            // the list after earlier rows are removed; NO_POSITION, for a row being removed or not
            // yet laid out, is ignored, as is a tap before any fragment was set.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && fragment != null) {
                fragment.rejectRequest(position);
            }
        }
    }
}
