/*
 * Fills testimonial rows in a RecyclerView from a list handed over by setDataSource. Each bind
 * copies a testimonial's name, date, rating and text into its holder. It limits the text's lines
 * by the compact flag fixed at construction, and shows the helpful count only when it is above
 * zero.
 */
package com.zalnorex.livepsychic.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.Testimonial;
import com.zalnorex.livepsychic.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/** Shows an advisor's testimonials: writer, date, rating, text and how many found it helpful. */
public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder> {

    /** true shortens each text to three lines, false shows it whole. */
    private final boolean compact;
    /**
     * Empty until setDataSource, so no rows show before it.
     */
    private List<Testimonial> dataSource = new ArrayList<>();

    public TestimonialAdapter(boolean compact) {
        this.compact = compact;
    }

    /**
     * The list is kept by reference. The fragment and the advisor's id name the screen the list
     * belongs to; the rows need neither.
     */
    public void setDataSource(List<Testimonial> dataSource, BaseFragment fragment, int psychicId) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TestimonialViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_testimonial, parent, false);
        return new TestimonialViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TestimonialViewHolder holder, int position) {
        Testimonial item = dataSource.get(position);
        holder.nameTextView.setText(item.getName());
        holder.dateTextView.setText(item.getDate());
        holder.ratingBar.setRating(item.getRating());
        holder.testimonialTextView.setText(item.getText());
        // Set on every bind because holders are reused between rows. Integer.MAX_VALUE lifts the
        // limit.
        holder.testimonialTextView.setMaxLines(compact ? 3 : Integer.MAX_VALUE);
        if (item.getHelpful() > 0) {
            // The count both picks the plural form and fills in the number, so 1 and 5 can take
            // different forms of found_helpful.
            holder.helpfulTextView.setText(holder.itemView.getContext().getResources()
                    .getQuantityString(R.plurals.found_helpful, item.getHelpful(), item.getHelpful()));
            holder.helpfulTextView.setVisibility(View.VISIBLE);
        } else {
            // GONE must be set here too, because a reused holder may still be VISIBLE from a row
            // that had votes. Zero and any negative count hide the line.
            holder.helpfulTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return dataSource == null ? 0 : dataSource.size();
    }

    static class TestimonialViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.nameTextView)
        TextView nameTextView;
        @BindView(R.id.dateTextView)
        TextView dateTextView;
        @BindView(R.id.ratingBar)
        RatingBar ratingBar;
        @BindView(R.id.testimonialTextView)
        TextView testimonialTextView;
        @BindView(R.id.helpfulTextView)
        TextView helpfulTextView;

        TestimonialViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields from the row's view once, so onBindViewHolder only sets
            // values.
            ButterKnife.bind(this, itemView);
        }
    }
}
