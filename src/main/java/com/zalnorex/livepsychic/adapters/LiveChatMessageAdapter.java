/*
 * Shows a live chat as rows of sender name and message text, with the row's side and bubble colour
 * both chosen by isFromPsychic. The adapter reads the list it was given at construction and never
 * copies it, so the owner of the list adds messages and notifies this adapter; counting and
 * binding always see the list as it is then.
 */
package com.zalnorex.livepsychic.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.livechat.LiveChatMessage;

import java.util.List;

/** The messages of a live chat: the client's own at the end, the advisor's at the start. */
public class LiveChatMessageAdapter extends RecyclerView.Adapter<LiveChatMessageAdapter.ViewHolder> {

    /**
     * Shared with the caller and must not be null, since getItemCount reads its size directly;
     * pass an empty list when there are no messages yet.
     */
    private final List<LiveChatMessage> messages;

    public LiveChatMessageAdapter(List<LiveChatMessage> messages) {
        this.messages = messages;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LiveChatMessage message = messages.get(position);
        // Gravity and colour are set on every bind because a recycled row keeps what the previous
        // message set; START and END follow the layout direction, so the sides swap in
        // right-to-left locales.
        holder.messageRowLayout.setGravity(message.isFromPsychic() ? Gravity.START : Gravity.END);
        holder.bubbleLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                message.isFromPsychic() ? R.color.liveChatTheirs : R.color.liveChatMine));
        // Sender and text are shown exactly as the message holds them.
        holder.senderTextView.setText(message.getSenderName());
        holder.messageTextView.setText(message.getMessage());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.messageRowLayout)
        LinearLayout messageRowLayout;
        @BindView(R.id.bubbleLayout)
        LinearLayout bubbleLayout;
        @BindView(R.id.senderTextView)
        TextView senderTextView;
        @BindView(R.id.messageTextView)
        TextView messageTextView;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
