/*
 * Always shows the text in a plain PopupWindow centred under the anchor and kept within the
 * visible display frame, whereas the library places and decorates the tooltip as the Builder
 * options ask.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for Android Simple Tooltip ({@code io.github.douglasjunior.androidSimpleTooltip}),
 * which is not served by the registries this build can reach. It has only the Builder members the
 * app calls, and only the way it calls them (a content view, BOTTOM gravity, a transparent
 * overlay; gravity, animated, showArrow and transparentOverlay are taken and ignored).
 * {@link #show()} opens a popup window with the text in the given content layout's text view below
 * the anchor view, kept on screen. A touch on the tooltip or anywhere outside it dismisses it; a
 * modal tooltip takes the focus, so that first touch reaches nothing below. It draws no arrow and
 * no animation.
 */
public class SimpleTooltip {

    private final Builder builder;
    private PopupWindow popupWindow;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Context context = builder.context;
        View anchor = builder.anchorView;
        View content = LayoutInflater.from(context).inflate(builder.contentLayout, null, false);
        ((TextView) content.findViewById(builder.textViewId)).setText(builder.text);

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.modal);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        });

        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0] + (anchor.getWidth() - width) / 2;
        int y = location[1] + anchor.getHeight() + dp(context, 4);
        Rect screen = new Rect();
        anchor.getRootView().getWindowVisibleDisplayFrame(screen);
        if (screen.width() > 0 && screen.height() > 0) {
            x = Math.max(screen.left, Math.min(x, screen.right - width));
            y = Math.max(screen.top, Math.min(y, screen.bottom - height));
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int contentLayout;
        private int textViewId;
        private boolean modal;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * The gravity is dropped and show() always places the tooltip below the anchor; the
         * library puts it on the side of the anchor that the gravity names.
         */
        public Builder gravity(int gravity) {
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        /**
         * No arrow is ever drawn here; the library draws one pointing at the anchor when this is
         * true.
         */
        public Builder showArrow(boolean showArrow) {
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /** The tooltip's layout and the id of the TextView in it that shows the text. */
        public Builder contentView(int layoutRes, int textViewId) {
            this.contentLayout = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
