/*
 * Shows a chat thread in a RecyclerView, with each message drawn as an outgoing or incoming
 * bubble, or a single blank-page row when the list is empty. setDataSource supplies the list, the
 * hosting fragment and whether deletion is allowed, and onAttachedToRecyclerView supplies the
 * Context that inflation and click handlers use. Binding picks text, audio, image or emoji content
 * and the read ticks. It also offers a delete action for the user or a refund action for the
 * advisor on the last unanswered message, and both lead to deleteMessage, which calls the API and
 * removes the row. Refund reasons are fetched lazily, cached in refundReasonList and offered in a
 * popup menu.
 */
package com.zalnorex.livepsychic.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Strings;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.FullScreenImageViewActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.model.ChatMessage;
import com.zalnorex.livepsychic.api.model.RefundReason;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.util.Utils;
import com.zalnorex.livepsychic.view.SimpleAudioPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageViewHolder> {

    /**
     * View-type codes returned by getItemViewType. Which message type counts as OUTGOING depends
     * on the viewer's role.
     */
    private final int OUTGOING = 0;
    private final int INCOMING = 1;
    private final int EMPTY = 2;

    /**
     * Held by reference: deleteMessage removes entries from this same list, so the caller's list
     * shrinks too.
     */
    private List<ChatMessage> dataSource = null;

    /**
     * Null until the adapter is attached to a RecyclerView, and inflation and the image click
     * handler rely on it being set by then.
     */
    private Context context = null;

    /**
     * Captured in setDataSource and used for layout and time-label choices, while the delete click
     * re-reads the role from preferences at click time.
     */
    private boolean mIsUser = true;
    private boolean allowDelete = true;

    private BaseFragment baseFragment;

    /**
     * Cache of refund reasons, where empty means not loaded yet. A successful fetch replaces it
     * with the response list.
     */
    private List<RefundReason> refundReasonList = new ArrayList<>();
    /**
     * The most recently opened refund dialog, whose custom view is wired up right after show().
     */
    MaterialDialog refundDialog;

    public ChatMessageAdapter() {
    }

    /**
     * baseFragment must be non-null, because its userPreferences is read here and its apiClient,
     * dialogs and activity are used later by click handlers. The whole list is redrawn.
     */
    public void setDataSource(List<ChatMessage> dataSource, BaseFragment baseFragment, boolean allowDelete) {
        this.dataSource = dataSource;
        this.baseFragment = baseFragment;
        mIsUser = baseFragment.userPreferences.isUser();
        this.allowDelete = allowDelete;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == EMPTY) {
            view = LayoutInflater.from(context).inflate(R.layout.view_chat_blank_page, parent, false);
            return new ChatMessageViewHolder(view);
        }

        if (viewType == OUTGOING) {
            view = LayoutInflater.from(context).inflate(R.layout.outgoing_chat_message_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.incoming_chat_message_item, parent, false);
        }

        return new ChatMessageViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        if (dataSource.isEmpty()) {
            return EMPTY;
        }

        ChatMessage item = dataSource.get(position);
        if (mIsUser && item != null && dataSource.get(position).getType().equals(ChatMessage.TYPE_QUESTION)) {
            return OUTGOING;
        } else if (!mIsUser && item != null && dataSource.get(position).getType().equals(ChatMessage.TYPE_ANSWER)) {
            return OUTGOING;
        } else {
            return INCOMING;
        }
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        if (!dataSource.isEmpty()) {
            ChatMessage item = dataSource.get(position);

            // A user sees only the sent time. An advisor sees cost and earnings too, in HTML, when
            // both are non-empty, e.g. "10:02, Cost: 3.00, Earnings: 1.80" with cost in red and
            // earnings in green. If either is missing, only the time is shown.
            if (mIsUser) {
                holder.sentTimeTextView.setText(item.getSentTime());
            } else {
                if (!Strings.isNullOrEmpty(item.getMessageCost()) && !Strings.isNullOrEmpty(item.getAdvisorEarnings())) {
                    String time = String.format("%s, Cost: <span style=\"color: #f44336\"><strong>%s</strong></span>, Earnings: <span style=\"color: #71D0B3\"><strong>%s</strong></span>", item.getSentTime(), item.getMessageCost(), item.getAdvisorEarnings());
                    holder.sentTimeTextView.setText(Html.fromHtml(time));
                } else {
                    holder.sentTimeTextView.setText(item.getSentTime());
                }

            }
            holder.messageTextView.setText(item.getMessageText());

            // Holders are recycled, so every optional view is reset to the plain-text state first.
            // Without this an image, emoji or player from a previous message could reappear on a
            // text message.
            holder.attachmentImageView.setVisibility(View.GONE);
            holder.emojiImageView.setVisibility(View.GONE);
            holder.bubbleLinearLayout.setVisibility(View.VISIBLE);
            holder.messageTextView.setVisibility(View.VISIBLE);
            holder.audioPlayerView.setVisibility(View.GONE);

            // Media is shown only when both the URL and the message type are non-empty and the
            // type is audio, image or emoji. Anything else falls back to the text bubble.
            if (!Strings.isNullOrEmpty(item.getMediaUrl()) && !Strings.isNullOrEmpty(item.getMessageType())
                    && (item.getMessageType().equals("audio") || item.getMessageType().equals("image")
                    || item.getMessageType().equals("emoji"))) {
                if (item.getMessageType().equals("audio")) {
                    holder.audioPlayerView.setUrl(item.getMediaUrl());
                    holder.messageTextView.setVisibility(View.GONE);
                    holder.audioPlayerView.setVisibility(View.VISIBLE);
                    holder.bubbleLinearLayout.invalidate();
                } else if (item.getMessageType().equals("image") || item.getMessageType().equals("emoji")) {
                    // Corners are 4dp. With no caption the bubble is hidden and all four corners
                    // are rounded. With a caption, the corner next to the bubble stays square:
                    // top-right for outgoing, top-left for incoming, in RoundedImageView's
                    // topLeft, topRight, bottomLeft, bottomRight order.
                    float corners = Utils.dpToPx(4);
                    if (Strings.isNullOrEmpty(item.getMessageText())) {
                        holder.bubbleLinearLayout.setVisibility(View.GONE);
                        holder.attachmentImageView.setCornerRadius(corners, corners, corners, corners);
                    } else {
                        holder.bubbleLinearLayout.setVisibility(View.VISIBLE);
                        int itemType = getItemViewType(position);
                        if (itemType == OUTGOING) {
                            holder.attachmentImageView.setCornerRadius(corners, 0, corners, corners);
                        } else if (itemType == INCOMING) {
                            holder.attachmentImageView.setCornerRadius(0, corners, corners, corners);
                        }
                    }

                    if (item.getMessageType().equals("image")) {
                        holder.attachmentImageView.setVisibility(View.VISIBLE);
                        // Returning false from both callbacks lets Glide handle the result itself,
                        // and the ready callback only forces a redraw.
                        Glide.with(holder.itemView.getContext()).load(item.getMediaUrl()).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.attachmentImageView.invalidate();
                                return false;
                            }
                        }).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.attachmentImageView);
                        // The message id is stored as the view id so the click handler can read it
                        // back from v.getId(). The full-screen activity gets the whole list plus
                        // that id.
                        holder.attachmentImageView.setId(item.getId());
                        holder.attachmentImageView.setOnClickListener((v) -> {
                            context.startActivity(FullScreenImageViewActivity.getInstance(context, dataSource, v.getId()));
                        });
                    } else {
                        holder.emojiImageView.setVisibility(View.VISIBLE);
                        // The circle crop is applied through WebpDrawableTransformation so
                        // animated WebP emoji are cropped frame by frame. The memory cache is
                        // skipped and the transformed resource is cached on disk.
                        CircleCrop circleCrop = new CircleCrop();
                        Glide.with(holder.itemView.getContext()).load(item.getMediaUrl())
                                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(circleCrop))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .skipMemoryCache(true)
                                .into(holder.emojiImageView);
                    }
                }

            } else {
                holder.messageTextView.setVisibility(View.VISIBLE);
                holder.audioPlayerView.setVisibility(View.GONE);
                holder.bubbleLinearLayout.invalidate();
            }
            // Only the last unanswered message can be deleted (or refunded by the advisor)
            if (item.getStatus() != null && item.getStatus().equalsIgnoreCase("unanswered") && allowDelete) {
                // The adapter position is stored as the view tag at bind time and read back on
                // click as the index to delete.
                if (position == dataSource.size() - 1) {
                    holder.deleteMessageImageView.setVisibility(View.VISIBLE);
                    holder.deleteMessageImageView.setTag(position);
                    holder.deleteMessageImageView.setOnClickListener((view) -> {
                        int pos = (int) view.getTag();
                        // A user gets a yes/no confirmation and deletes with an empty reason. An
                        // advisor gets a refund dialog that requires a reason.
                        if (baseFragment.userPreferences.isUser()) {
                            new AlertDialog.Builder(baseFragment.getActivity(), R.style.AlertDialogStyle)
                                    .setTitle(R.string.delete_message)
                                    .setMessage(R.string.delete_message_confirm)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteMessage(pos, "");
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).create().show();
                        } else {
                            // autoDismiss is off so that pressing Refund with an empty reason
                            // keeps the dialog open and shows the error, and every button
                            // dismisses it explicitly.
                            refundDialog = new MaterialDialog.Builder(baseFragment.getActivity()).title(R.string.refund)
                                    .positiveText(R.string.refund)
                                    .negativeText(R.string.cancel)
                                    .customView(R.layout.view_refund, true)
                                    .autoDismiss(false)
                                    .onPositive((dialog, which) -> {
                                        TextInputEditText et = dialog.getCustomView().findViewById(R.id.inputEditText);
                                        TextInputLayout til = dialog.getCustomView().findViewById(R.id.inputLayout);

                                        if (et.getText().toString().equals("")) {
                                            til.setError("Reason is required");
                                            til.setErrorEnabled(true);
                                        } else {
                                            til.setErrorEnabled(false);
                                            deleteMessage(pos, et.getText().toString());
                                            dialog.dismiss();
                                        }

                                    })
                                    .onNegative((dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();

                            // The dialog opens in select mode, with the hint asking the advisor to
                            // pick a reason.
                            TextInputEditText etInput = refundDialog.getCustomView().findViewById(R.id.inputEditText);
                            etInput.setHint(context.getString(R.string.select_reason));

                            RadioGroup reasonRadioGroup = refundDialog.getCustomView().findViewById(R.id.reasonRadioGroup);
                            // Switching radio buttons clears any typed or picked reason. Select
                            // mode makes the field non-focusable with a drop-down arrow and hides
                            // the keyboard. Any other choice makes it an editable free-text field
                            // and shows the keyboard.
                            reasonRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                                etInput.setText("");

                                if (checkedId == R.id.selectReasonRadioButton) {
                                    baseFragment.getPsychicActivity().runOnUiThread(() -> {
                                        baseFragment.getPsychicActivity().hideKeyBoard();
                                        etInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                                        etInput.setHint(context.getString(R.string.select_reason));
                                        etInput.setFocusable(false);
                                        etInput.setFocusableInTouchMode(false);
                                    });


                                } else {
                                    baseFragment.getPsychicActivity().runOnUiThread(() -> {
                                        etInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                        etInput.setHint(context.getString(R.string.enter_reason));
                                        etInput.setFocusable(true);
                                        etInput.setFocusableInTouchMode(true);
                                        etInput.requestFocus();
                                        baseFragment.getPsychicActivity().showKeyBoard();
                                    });


                                }
                            });

                            // The popup opens only while the field is non-focusable, i.e. in
                            // select mode. getFocusable() needs API 26, so on older devices a
                            // click does nothing. If the reasons are not cached yet they are
                            // fetched first and the popup opens when they arrive.
                            etInput.setOnClickListener(v -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (v.getFocusable() == View.NOT_FOCUSABLE) {
                                        if (!refundReasonList.isEmpty()) {
                                            initPopupMenu(v);
                                        } else {
                                            getRefundReasonList(v);
                                        }
                                    }
                                }
                            });

                            // Prefetches reasons with a null view so no popup is shown now. A
                            // later click can then use the cache.
                            getRefundReasonList(null);
                        }
                    });
                } else {
                    holder.deleteMessageImageView.setVisibility(View.GONE);
                }
            } else {
                holder.deleteMessageImageView.setVisibility(View.GONE);
            }

            if (holder.photoCircleImageView != null) {
                // Read ticks appear only on a user's own outgoing messages. An unread message
                // shows a single tick. A read message shows a double tick, and only on the last
                // row, so earlier read messages show no tick.
                if (getItemViewType(position) == OUTGOING && mIsUser) {
                    holder.photoCircleImageView.setVisibility(View.VISIBLE);
                    if (item.isRead()) {
                        holder.photoCircleImageView.setVisibility(position == dataSource.size() - 1 ? View.VISIBLE : View.GONE);
                        Glide.with(holder.itemView.getContext()).load(R.drawable.ic_double_done).into(holder.photoCircleImageView);
                    } else {
                        Glide.with(holder.itemView.getContext()).load(R.drawable.ic_done).into(holder.photoCircleImageView);
                    }
                } else {
                    holder.photoCircleImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Positions can go stale between binding and the click, so an index past the end is ignored.
     * The request runs on a new thread and its result is handled on the main thread, where the
     * list and adapter can be changed.
     */
    private void deleteMessage(int pos, String reason) {

        if (pos >= dataSource.size()) {
            return;
        }
        ChatMessage item = dataSource.get(pos);

        baseFragment.apiClient.deleteMessage("YOUR_API_KEY", ApiClient.version, baseFragment.userPreferences.restoreAccessToken(), item.getId(), reason)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // On success the row is removed (size checked again, since the list may have
                    // changed meanwhile) and the list redrawn. The server message is shown unless
                    // it is null or the literal "true". Badges are refreshed if the activity is
                    // still available.
                    if (response.getSuccess()) {
                        if (dataSource.size() > pos) {
                            dataSource.remove(pos);
                        }
                        notifyDataSetChanged();
                        if (response.getMessage() != null && !response.getMessage().equals("true")) {
                            baseFragment.showMessageOK("Message Deleted", response.getMessage(), null);
                        }
                        PsychicActivity activity = baseFragment.getPsychicActivity();
                        if (activity != null) {
                            activity.updateBadges();
                        }
                    } else {
                        // A response with success false shows its error text, and a failed request
                        // goes to the fragment's shared error handling.
                        baseFragment.showMessageOK(response.getErrorMessage(), null);
                    }
                }, (error) -> {
                    baseFragment.handleErrorResponse(error);
                });

    }

    /**
     * Builds a new menu from the cached reasons on each call and does nothing if the cache is
     * empty. The view must be the reason TextInputEditText, since the picked title is written into
     * it and becomes the refund reason.
     */
    private void initPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(baseFragment.getActivity(), view);
        if (!refundReasonList.isEmpty()) {
            for (RefundReason refundReason : refundReasonList) {
                popupMenu.getMenu().add(refundReason.getReason());
            }
            popupMenu.setOnMenuItemClickListener((menuItem) -> {
                TextInputEditText etInput = (TextInputEditText) view;
                etInput.setText(menuItem.getTitle().toString());
                return true;
            });
            popupMenu.show();
        }
    }

    /**
     * Does nothing if reasons are already cached. The progress dialog is dismissed when the
     * request completes or fails. A response with success false leaves the cache empty, so the
     * next click fetches again. The popup opens only when a view was passed in.
     */
    private void getRefundReasonList(View view) {
        if (refundReasonList.isEmpty()) {
            baseFragment.progressDialog.show();
            baseFragment.apiClient.getRefundReasonList("YOUR_API_KEY", ApiClient.version)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                        baseFragment.progressDialog.dismiss();
                    })
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            refundReasonList = response.getData();
                            if (view != null) {
                                initPopupMenu(view);
                            }
                        }
                    }, (error) -> {
                        baseFragment.progressDialog.dismiss();
                    });
        }
    }

    @Override
    public int getItemCount() {
        if (dataSource == null) {
            return 0;
        } else if (dataSource.isEmpty()) {
            return 1;
        }
        return dataSource.size();
    }

    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        @BindView(R.id.messageTextView)
        protected TextView messageTextView;

        @Nullable
        @BindView(R.id.sentTimeTextView)
        protected TextView sentTimeTextView;

        @Nullable
        @BindView(R.id.deleteMessageImageView)
        protected ImageView deleteMessageImageView;

        @Nullable
        @BindView(R.id.bubbleLinearLayout)
        protected LinearLayout bubbleLinearLayout;

        @Nullable
        @BindView(R.id.introTextView)
        protected TextView introTextView;

        @Nullable
        @BindView(R.id.photoCircleImageView)
        protected CircleImageView photoCircleImageView;

        @Nullable
        @BindView(R.id.audioPlayerView)
        protected SimpleAudioPlayerView audioPlayerView;

        @Nullable
        @BindView(R.id.attachmentImageView)
        protected RoundedImageView attachmentImageView;

        @Nullable
        @BindView(R.id.emojiImageView)
        protected ImageView emojiImageView;

        public ChatMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
