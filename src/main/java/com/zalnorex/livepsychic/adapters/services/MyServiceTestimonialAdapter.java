/*
 * Fills service testimonial rows and routes their action buttons to the owning fragment.
 * setDataSource stores the list, the fragment and whether the list is the pending one, and reads
 * once from the app's user preferences whether the session is a client. onBindViewHolder turns
 * those flags into button visibility, and a click passes the row's current position back to the
 * fragment. setDataSource must run before a click has a fragment to call.
 */
package com.zalnorex.livepsychic.adapters.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.Testimonial;
import com.zalnorex.livepsychic.fragments.services.MyServiceTestimonialsFragment;
import com.zalnorex.livepsychic.shared.App;

import java.util.ArrayList;
import java.util.List;

/**
 * Service testimonials. Approved rows only show; pending rows carry their actions, which the
 * fragment runs on the pending list: a client may delete their own, an advisor approves or rejects.
 */
public class MyServiceTestimonialAdapter extends RecyclerView.Adapter<MyServiceTestimonialAdapter.TestimonialViewHolder> {

    private List<Testimonial> dataSource = new ArrayList<>();
    private MyServiceTestimonialsFragment fragment;
    private boolean isPending;
    /**
     * Defaults to true, so the delete button is the one shown when the fragment has no activity at
     * setDataSource time.
     */
    private boolean isUser = true;

    /** The list is kept by reference, so the fragment's removals show after notifyDataSetChanged. */
    public void setDataSource(List<Testimonial> dataSource, MyServiceTestimonialsFragment fragment, boolean isPending) {
        this.dataSource = dataSource;
        this.fragment = fragment;
        this.isPending = isPending;
        // getActivity() is null while the fragment is detached, and the role then keeps its
        // earlier value. A null fragment throws here, so callers must pass one.
        if (fragment.getActivity() != null) {
            isUser = ((App) fragment.getActivity().getApplication()).getAppComponent().userPreferences().isUser();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_service_testimonial, parent, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TestimonialViewHolder holder, int position) {
        Testimonial testimonial = dataSource.get(position);
        holder.nameTextView.setText(testimonial.getName());
        holder.dateTextView.setText(testimonial.getDate());
        holder.ratingBar.setRating(testimonial.getRating());
        holder.testimonialTextView.setText(testimonial.getText());
        // The whole actions row shows only for the pending list. Inside it, the role picks either
        // delete alone or approve and reject together, never both sets.
        holder.actionsLayout.setVisibility(isPending ? View.VISIBLE : View.GONE);
        holder.deleteButton.setVisibility(isUser ? View.VISIBLE : View.GONE);
        holder.approveButton.setVisibility(isUser ? View.GONE : View.VISIBLE);
        holder.rejectButton.setVisibility(isUser ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    /**
     * Not static, so the click handler can reach the adapter's fragment field.
     */
    class TestimonialViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.nameTextView)
        TextView nameTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.ratingBar)
        RatingBar ratingBar;
        @BindView(R.id.testimonialTextView)
        TextView testimonialTextView;
        @BindView(R.id.actionsLayout)
        LinearLayout actionsLayout;
        @BindView(R.id.approveButton)
        Button approveButton;
        @BindView(R.id.rejectButton)
        Button rejectButton;
        @BindView(R.id.deleteButton)
        Button deleteButton;

        TestimonialViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick({R.id.approveButton, R.id.rejectButton, R.id.deleteButton})
        void actionClick(View view) {
            // Read at click time rather than at bind time, so the index stays right after earlier
            // rows are removed. NO_POSITION comes when the row has been removed, or when the data
            // changed and no layout pass has run yet. The click is then dropped, as it is when no
            // fragment was set.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || fragment == null) {
                return;
            }
            if (view.getId() == R.id.approveButton) {
                fragment.approveTestimonial(position);
            } else if (view.getId() == R.id.rejectButton) {
                fragment.rejectTestimonial(position);
            } else {
                // Only the three ids in @OnClick reach this method, so the remaining case is the
                // delete button.
                fragment.deleteTestimonial(position);
            }
        }
    }
}
