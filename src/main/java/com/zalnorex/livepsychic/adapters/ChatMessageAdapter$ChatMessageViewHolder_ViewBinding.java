package com.zalnorex.livepsychic.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.makeramen.roundedimageview.RoundedImageView;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.view.SimpleAudioPlayerView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatMessageAdapter$ChatMessageViewHolder_ViewBinding implements Unbinder {
  private ChatMessageAdapter.ChatMessageViewHolder target;

  public ChatMessageAdapter$ChatMessageViewHolder_ViewBinding(
      ChatMessageAdapter.ChatMessageViewHolder target, View source) {
    this.target = target;

    target.messageTextView = Utils.findOptionalViewAsType(source, R.id.messageTextView, "field 'messageTextView'", TextView.class);
    target.sentTimeTextView = Utils.findOptionalViewAsType(source, R.id.sentTimeTextView, "field 'sentTimeTextView'", TextView.class);
    target.deleteMessageImageView = Utils.findOptionalViewAsType(source, R.id.deleteMessageImageView, "field 'deleteMessageImageView'", ImageView.class);
    target.bubbleLinearLayout = Utils.findOptionalViewAsType(source, R.id.bubbleLinearLayout, "field 'bubbleLinearLayout'", LinearLayout.class);
    target.introTextView = Utils.findOptionalViewAsType(source, R.id.introTextView, "field 'introTextView'", TextView.class);
    target.photoCircleImageView = Utils.findOptionalViewAsType(source, R.id.photoCircleImageView, "field 'photoCircleImageView'", CircleImageView.class);
    target.audioPlayerView = Utils.findOptionalViewAsType(source, R.id.audioPlayerView, "field 'audioPlayerView'", SimpleAudioPlayerView.class);
    target.attachmentImageView = Utils.findOptionalViewAsType(source, R.id.attachmentImageView, "field 'attachmentImageView'", RoundedImageView.class);
    target.emojiImageView = Utils.findOptionalViewAsType(source, R.id.emojiImageView, "field 'emojiImageView'", ImageView.class);
  }

  /**
   * Clears every bound field. A second call throws IllegalStateException because the target is
   * already null.
   */
  @Override
  public void unbind() {
    ChatMessageAdapter.ChatMessageViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is nulled before the fields are cleared so that a repeated unbind is caught by
    // the check above.
    this.target = null;

    target.messageTextView = null;
    target.sentTimeTextView = null;
    target.deleteMessageImageView = null;
    target.bubbleLinearLayout = null;
    target.introTextView = null;
    target.photoCircleImageView = null;
    target.audioPlayerView = null;
    target.attachmentImageView = null;
    target.emojiImageView = null;
  }
}
