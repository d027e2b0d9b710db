/*
 * Keeps this list and a sibling text view in opposite visibility, based on whether the adapter has
 * items. setAdapter moves one shared observer from the old adapter to the new one. On the first
 * call, while the parent is a LinearLayout, it looks up the empty views by id, then runs the
 * observer at once to set the starting state. The separate empty layout is driven only by
 * toggleEmptyLayout, never by the item count.
 */
package com.zalnorex.livepsychic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnorex.livepsychic.R;

/**
 * A RecyclerView extension that allows you to show an empty view when the recycler view adapter has
 * no items.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    /**
     * Found lazily in setAdapter; while it is null the observer does nothing, so the list keeps
     * whatever visibility it had.
     */
    private TextView emptyView;
    /**
     * Only toggleEmptyLayout reads this; the observer never changes it.
     */
    private LinearLayout emptyLinearLayout;

    /**
     * Shows emptyView and hides this list when the adapter has zero items, and the reverse
     * otherwise. Only full changes, insertions and removals are handled here; other notifications
     * leave visibility as it is.
     */
    final private AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && null != emptyView) {
                // For example, removing the last of one item leaves a count of 0, so the message
                // shows and the list becomes GONE.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    RecyclerViewEmptySupport.this.
                            setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    RecyclerViewEmptySupport.this.
                            setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // An insertion can only turn an empty list non-empty, and the full recheck in
            // onChanged covers that.
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Repeats the onChanged logic exactly, so a change to one branch must be made in both.
            Adapter adapter = getAdapter();
            if (adapter != null && null != emptyView) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    RecyclerViewEmptySupport.this.
                            setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    RecyclerViewEmptySupport.this.
                            setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer leaves the adapter it watched, so it is registered once, on the new one.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        // The lookup runs only while emptyView is still null, so later setAdapter calls keep the
        // views found first. It only works if this list is already attached to a LinearLayout
        // parent.
        if (null == emptyView
                && getParent() instanceof LinearLayout) {
            LinearLayout container = (LinearLayout) getParent();

            emptyView = container.findViewById(R.id.emptyTextView);
            emptyLinearLayout = container.findViewById(R.id.emptyLinearLayout);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }

        // Sets visibility for the new adapter now rather than waiting for its first notification;
        // with a null adapter nothing changes.
        emptyObserver.onChanged();
    }


    /**
     * The message is applied after setAdapter has had the chance to find emptyView; if none was
     * found it is dropped.
     */
    public void setAdapter(Adapter adapter, CharSequence emptyMessage) {
        this.setAdapter(adapter);

        if (null != emptyView) {
            emptyView.setText(emptyMessage);
        }
    }

    /**
     * The id is resolved with getString, so it must be a string resource.
     */
    public void setAdapter(Adapter adapter, int emptyTextViewId) {
        this.setAdapter(adapter, getResources().getString(emptyTextViewId));
    }

    /**
     * Works independently of the item count and does nothing if the layout was not found.
     */
    public void toggleEmptyLayout(boolean show){
        if (emptyLinearLayout!=null){
            emptyLinearLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

}
