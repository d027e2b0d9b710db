/*
 * An AppCompatEditText whose context-menu paste notifies a single listener, after the framework's
 * own handling has run.
 */
package com.zalnorex.livepsychic.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The chat's message field: tells a listener after text was pasted into it. */
public class MyEmojiEditText extends AppCompatEditText {

    public interface OnPasteListener {
        void onPaste();
    }

    /**
     * Set through setOnPasteListener. While it is null, pastes notify no one.
     */
    private OnPasteListener onPasteListener;

    public MyEmojiEditText(Context context) {
        super(context);
    }

    public MyEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPasteListener(OnPasteListener onPasteListener) {
        this.onPasteListener = onPasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The framework pastes first, and its result is returned unchanged, so the menu behaves as
        // usual.
        boolean handled = super.onTextContextMenuItem(id);
        // The listener runs after the paste, so it sees the field as the length filter left it.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && onPasteListener != null) {
            onPasteListener.onPaste();
        }
        return handled;
    }
}
