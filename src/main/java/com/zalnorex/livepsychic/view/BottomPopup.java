/*
 * Subclasses pass the root view, the text field and the panel content. show hides the keyboard,
 * pads the root's bottom by the panel height and places a PopupWindow over that space. A layout
 * listener keeps the panel on the root's bottom edge as the root moves or resizes. Every
 * dismissal, by any route, removes that listener and restores the saved padding before calling
 * onDismissed.
 */
package com.zalnorex.livepsychic.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zalnorex.livepsychic.util.Utils;

/**
 * A panel that takes the keyboard's place at the bottom of a screen's root view: while it shows,
 * the root view's content is lifted by the panel's height, so the input row stays above it.
 */
public abstract class BottomPopup {

    protected final View rootView;
    protected final EditText editText;
    private final PopupWindow window;
    private final int height;
    /**
     * The root's own bottom padding from before show, which dismissal restores. It only holds a
     * meaningful value while the panel shows.
     */
    private int paddingBottom;

    /**
     * Repositions the panel on every layout of the root. It is added in show and removed in the
     * dismiss listener.
     */
    private final View.OnLayoutChangeListener followRoot =
            (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place(false);

    protected BottomPopup(View rootView, EditText editText, View content, int heightDp) {
        this.rootView = rootView;
        this.editText = editText;
        this.height = Utils.dpToPx(heightDp);
        // Not focusable (the last argument), so the text field keeps focus while the panel shows.
        window = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, height, false);
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        window.setOutsideTouchable(false);
        // Runs for dismiss() and for any other dismissal, which is why the cleanup lives here
        // rather than in dismiss.
        window.setOnDismissListener(() -> {
            rootView.removeOnLayoutChangeListener(followRoot);
            rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                    rootView.getPaddingRight(), paddingBottom);
            onDismissed();
        });
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void toggle() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    public void show() {
        // Without a window token the root is not attached to a window, and the popup has nothing
        // to show over.
        if (isShowing() || rootView.getWindowToken() == null) {
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) rootView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Saved before padding is added. Because show returns early when the panel already shows,
        // the padded value is never saved in place of the original.
        paddingBottom = rootView.getPaddingBottom();
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(),
                rootView.getPaddingRight(), paddingBottom + height);
        // The panel is shown before the listener is added, so only later layouts go through
        // update.
        place(true);
        rootView.addOnLayoutChangeListener(followRoot);
        onShown();
    }

    public void dismiss() {
        if (isShowing()) {
            window.dismiss();
        }
    }

    /** Puts the panel over the bottom of the root view, where the lifted content left room. */
    private void place(boolean first) {
        int[] location = new int[2];
        rootView.getLocationInWindow(location);
        // The root's bottom edge in window coordinates minus the panel height. For example, a root
        // at y 100 that is 1600 px tall, with a 300 px panel, puts the panel at y 1400.
        int y = location[1] + rootView.getHeight() - height;
        if (first) {
            window.setWidth(width());
            window.showAtLocation(rootView, Gravity.TOP | Gravity.START, location[0], y);
        } else if (isShowing()) {
            window.update(location[0], y, width(), height);
        }
    }

    private int width() {
        // Before the root is measured its width is 0, so MATCH_PARENT is used instead.
        return rootView.getWidth() > 0 ? rootView.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Hooks for subclasses. onShown runs at the end of show, and onDismissed runs after the
     * dismissal cleanup.
     */
    protected void onShown() {
    }

    protected void onDismissed() {
    }
}
