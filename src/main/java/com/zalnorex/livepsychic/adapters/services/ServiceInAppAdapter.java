/*
 * Lists an advisor's services that can be bought, in a RecyclerView, and sends a tapped buy button
 * to the fragment. setDataSource stores the list and the fragment and redraws. Each bind fills the
 * title, description and formatted price and wires the button to that row's own item.
 */
package com.zalnorex.livepsychic.adapters.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.InAppService;
import com.zalnorex.livepsychic.fragments.services.ServiceInAppFragment;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** An advisor's services with their prices, each with a button to buy it. */
public class ServiceInAppAdapter extends RecyclerView.Adapter<ServiceInAppAdapter.ServiceViewHolder> {

    /**
     * Empty until setDataSource, so no rows show before it.
     */
    private List<InAppService> dataSource = new ArrayList<>();
    /**
     * Receives the buy taps. It is set together with the list in setDataSource.
     */
    private ServiceInAppFragment fragment;

    public void setDataSource(List<InAppService> dataSource, ServiceInAppFragment fragment) {
        this.dataSource = dataSource;
        this.fragment = fragment;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_in_app, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int position) {
        InAppService item = dataSource.get(position);
        holder.titleTextView.setText(item.getTitle());
        holder.descriptionTextView.setText(item.getDescription());
        holder.priceTextView.setText(Utils.formatCurrency(holder.itemView.getContext(), item.getPrice()));
        // Replaced on each bind, so a reused holder buys the item it now shows, not an earlier
        // one. The fragment must be non-null by then, or the tap throws.
        holder.buyButton.setOnClickListener(v -> fragment.buyService(item));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return dataSource == null ? 0 : dataSource.size();
    }

    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.titleTextView)
        TextView titleTextView;
        @BindView(R.id.descriptionTextView)
        TextView descriptionTextView;
        @BindView(R.id.priceTextView)
        TextView priceTextView;
        @BindView(R.id.buyButton)
        Button buyButton;

        ServiceViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields once per holder, so binds only set values.
            ButterKnife.bind(this, itemView);
        }
    }
}
