/*
 * A bottom panel that shows the animated emoji in a grid; a tap inserts the emoji into the target
 * EditText at its selection. The Builder gathers the fragment manager, root view and optional
 * listeners, and build inflates the panel's content. The constructor binds the views, sets up the
 * grid and registers a host fragment whose stop closes the panel. onShown and onDismissed,
 * overrides of BottomPopup hooks, forward to the listeners.
 */
package com.zalnorex.livepsychic.animatedemoji;

import android.content.Intent;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.view.BottomPopup;
import com.zalnorex.livepsychic.view.PopupHostFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * A panel in the keyboard's place with the animated emoji (EmojiChecker.ANIMATED_EMOJI). A tap
 * writes the emoji into the message field at the cursor; a message that is that one emoji alone
 * is sent as the animation.
 */
public class AnimatedEmojiPopup extends BottomPopup {

    private static final int HEIGHT_DP = 250;
    /**
     * Six columns over the sixteen entries of EmojiChecker.ANIMATED_EMOJI give three rows of six,
     * six and four.
     */
    private static final int COLUMNS = 6;

    @BindView(R.id.emojiRecyclerView)
    RecyclerView emojiRecyclerView;

    private final OnEmojiPopupShownListener onShownListener;
    private final OnEmojiPopupDismissListener onDismissListener;

    /**
     * Private, so instances come only from Builder.build, which supplies the inflated content.
     */
    private AnimatedEmojiPopup(Builder builder, View content, EditText editText) {
        super(builder.rootView, editText, content, HEIGHT_DP);
        onShownListener = builder.onShownListener;
        onDismissListener = builder.onDismissListener;
        // Must come before the grid setup on the next two lines, because emojiRecyclerView stays
        // null until this bind.
        ButterKnife.bind(this, content);
        emojiRecyclerView.setLayoutManager(new GridLayoutManager(content.getContext(), COLUMNS));
        emojiRecyclerView.setAdapter(new EmojiAdapter());
        // The panel closes when the screen that holds it stops.
        PopupHostFragment.attach(builder.fragmentManager, "AnimatedEmojiPopup", new PopupHostFragment.Callbacks() {
            @Override
            public void onHostStop() {
                dismiss();
            }

            // This method and onActivityResult are left empty. The callbacks interface requires
            // them, and the panel reacts only to the host stopping.
            @Override
            public void onPermissionsResult(int requestCode, @NonNull int[] grantResults) {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            }
        });
    }

    /**
     * Replaces the field's current selection with the emoji, or inserts the emoji at the cursor
     * when nothing is selected.
     */
    private void insert(String emoji) {
        Editable text = editText.getText();
        if (text == null) {
            editText.setText(emoji);
            return;
        }
        // Taking the min and max handles a selection made backwards, where the start is past the
        // end. Clamping to 0 handles -1, which TextView returns when there is no cursor. For
        // example, a selection from 7 back to 3 is replaced over 3..7, and with no cursor the
        // emoji goes in at 0.
        int start = Math.max(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()), 0);
        int end = Math.max(Math.max(editText.getSelectionStart(), editText.getSelectionEnd()), 0);
        // An out-of-range position falls back to appending at the end, so replace never gets an
        // index past the text.
        if (start > text.length() || end > text.length()) {
            start = end = text.length();
        }
        // Edits the existing Editable in place rather than calling setText, so text watchers on
        // the field are told of the change.
        text.replace(start, end, emoji);
    }

    @Override
    protected void onShown() {
        // Both listeners are optional in the Builder, so each is checked for null before use.
        if (onShownListener != null) {
            onShownListener.onEmojiPopupShown();
        }
    }

    @Override
    protected void onDismissed() {
        if (onDismissListener != null) {
            onDismissListener.onEmojiPopupDismiss();
        }
    }

    public static final class Builder {

        private final FragmentManager fragmentManager;
        private final View rootView;
        private OnEmojiPopupShownListener onShownListener;
        private OnEmojiPopupDismissListener onDismissListener;

        private Builder(FragmentManager fragmentManager, View rootView) {
            this.fragmentManager = fragmentManager;
            this.rootView = rootView;
        }

        /**
         * fragmentManager: the screen's (child) fragment manager; rootView: the screen's root,
         * whose bottom the panel covers.
         */
        public static Builder fromRootView(FragmentManager fragmentManager, View rootView) {
            return new Builder(fragmentManager, rootView);
        }

        public Builder setOnEmojiPopupShownListener(OnEmojiPopupShownListener listener) {
            onShownListener = listener;
            return this;
        }

        public Builder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public AnimatedEmojiPopup build(EditText editText) {
            // Inflated with no parent, so the root element's layout_ attributes are not applied.
            // rootView's context supplies the theme.
            View content = LayoutInflater.from(rootView.getContext())
                    .inflate(R.layout.view_animated_emoji_popup, null, false);
            return new AnimatedEmojiPopup(this, content, editText);
        }
    }

    /**
     * An inner class, not static, so taps can call the popup's insert.
     */
    class EmojiAdapter extends RecyclerView.Adapter<EmojiViewHolder> {

        @NonNull
        @Override
        public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EmojiViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_animated_emoji, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EmojiViewHolder holder, int position) {
            String emoji = EmojiChecker.ANIMATED_EMOJI.get(position);
            holder.emojiTextView.setText(emoji);
            // Set on each bind with this position's emoji captured, so a reused cell inserts the
            // emoji it shows.
            holder.emojiTextView.setOnClickListener(v -> insert(emoji));
        }

        @Override
        public int getItemCount() {
            // One cell per entry, in the list's order.
            return EmojiChecker.ANIMATED_EMOJI.size();
        }
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.emojiTextView)
        TextView emojiTextView;

        EmojiViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
