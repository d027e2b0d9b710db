/*
 * Lists services from many advisors and, on a tap, opens the tapped service's advisor in a
 * ServiceInAppFragment. setDataSource copies the list and stores the fragment, whose context,
 * strings and navigation every bind uses. It must therefore be called before any row can appear.
 */
package com.zalnorex.livepsychic.adapters.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.PsychicService;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.fragments.services.ServiceInAppFragment;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

/** The Services tab: each service with its price and advisor; a tap opens that advisor's services to buy. */
public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> {

    private List<PsychicService> dataSource = new ArrayList<>();
    private BaseFragment baseFragment;

    public void setDataSource(List<PsychicService> dataSource, BaseFragment baseFragment) {
        // Copies the list, so later changes to the caller's list do not show until the next call.
        // A null list throws here, which keeps dataSource non-null for getItemCount.
        this.dataSource = new ArrayList<>(dataSource);
        this.baseFragment = baseFragment;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service, parent, false));
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        PsychicService service = dataSource.get(position);
        holder.serviceTitleTextView.setText(service.getTitle());
        holder.servicePriceTextView.setText(Utils.formatCurrency(baseFragment.getContext(), service.getPrice()));
        // service_by is a format string, and the advisor's name fills its placeholder.
        holder.servicePsychicNameTextView.setText(baseFragment.getString(R.string.service_by, service.getPsychicName()));
        holder.serviceDescriptionTextView.setText(service.getDescription());
        // Replaced on every bind, so a reused row opens the advisor it now shows. It passes the
        // advisor's id and name to ServiceInAppFragment.newInstance and pushes the result under
        // ServiceInAppFragment.TAG.
        holder.itemView.setOnClickListener(v -> baseFragment.navigateToFragment(
                ServiceInAppFragment.newInstance(service.getPsychicId(), service.getPsychicName()), true, ServiceInAppFragment.TAG));
    }

    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.serviceTitleTextView)
        TextView serviceTitleTextView;
        @BindView(R.id.servicePriceTextView)
        TextView servicePriceTextView;
        @BindView(R.id.servicePsychicNameTextView)
        TextView servicePsychicNameTextView;
        @BindView(R.id.serviceDescriptionTextView)
        TextView serviceDescriptionTextView;

        ServiceViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields once per holder, so binds only set values.
            ButterKnife.bind(this, itemView);
        }
    }
}
