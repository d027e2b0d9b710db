/*
 * Binds a list of live chat messages to rows, colouring each name by whether the operator wrote
 * it. The list is held by reference, so whoever adds messages must also notify the adapter. The
 * fragment only supplies a context for the colours.
 */
package com.zalnorex.livepsychic.livestream.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.livestream.LiveStreamingChatMessage;

import java.util.ArrayList;
import java.util.List;

/** The public chat of a live stream: the writer's name, then the text; the advisor's name stands out. */
public class LiveStreamingChatAdapter extends RecyclerView.Adapter<LiveStreamingChatAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount works before setDataSource is called.
     */
    private List<LiveStreamingChatMessage> dataSource = new ArrayList<>();
    private Fragment fragment;

    public void setDataSource(List<LiveStreamingChatMessage> dataSource, Fragment fragment) {
        // Keeps the caller's list itself, not a copy; later changes to it show only after the
        // caller notifies the adapter.
        this.dataSource = dataSource;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_streaming_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveStreamingChatMessage message = dataSource.get(position);
        holder.nameTextView.setText(message.getName());
        // Uses the fragment's context while it has one, otherwise the row's own context. Operator
        // names get liveChatOperatorName, and all others get liveChatUserName.
        holder.nameTextView.setTextColor(ContextCompat.getColor(fragment != null && fragment.getContext() != null
                        ? fragment.getContext() : holder.itemView.getContext(),
                message.isOperator() ? R.color.liveChatOperatorName : R.color.liveChatUserName));
        holder.messageTextView.setText(message.getMessage());
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.nameTextView)
        TextView nameTextView;
        @BindView(R.id.messageTextView)
        TextView messageTextView;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
