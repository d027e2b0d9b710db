package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for Android Simple Tooltip ({@code io.github.douglasjunior.androidSimpleTooltip}),
 * which is not served by the registries this build can reach. It has only the Builder members the
 * app calls. {@link #show()} opens a popup window with the text (in the given content layout's
 * text view, or a plain dark bubble) beside the anchor view on the side {@code gravity} names,
 * kept on screen. A touch on the tooltip or anywhere outside it dismisses it; a modal tooltip
 * takes the focus, so that first touch reaches nothing below. Without a transparent overlay the
 * screen behind is dimmed. It draws no arrow and no animation.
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
        if (anchor == null) {
            throw new IllegalArgumentException("SimpleTooltip needs an anchor view");
        }
        View content;
        TextView textView;
        if (builder.contentLayout != 0) {
            content = LayoutInflater.from(context).inflate(builder.contentLayout, null, false);
            textView = builder.textViewId != 0 ? content.findViewById(builder.textViewId) : null;
            if (textView == null && content instanceof TextView) {
                textView = (TextView) content;
            }
        } else {
            textView = new TextView(context);
            int padding = dp(context, 8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextColor(Color.WHITE);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(0xE6212121);
            bubble.setCornerRadius(dp(context, 4));
            textView.setBackground(bubble);
            content = textView;
        }
        if (textView != null) {
            textView.setText(builder.text);
        }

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
        int margin = dp(context, 4);
        int gravity = Gravity.getAbsoluteGravity(builder.gravity, anchor.getLayoutDirection());
        int x = location[0] + (anchor.getWidth() - width) / 2;
        int y = location[1] + (anchor.getHeight() - height) / 2;
        switch (gravity) {
            case Gravity.TOP:
                y = location[1] - height - margin;
                break;
            case Gravity.LEFT:
                x = location[0] - width - margin;
                break;
            case Gravity.RIGHT:
                x = location[0] + anchor.getWidth() + margin;
                break;
            case Gravity.CENTER:
                break;
            default: // Gravity.BOTTOM, the library's default
                y = location[1] + anchor.getHeight() + margin;
                break;
        }
        Rect screen = new Rect();
        anchor.getRootView().getWindowVisibleDisplayFrame(screen);
        if (screen.width() > 0 && screen.height() > 0) {
            x = Math.max(screen.left, Math.min(x, screen.right - width));
            y = Math.max(screen.top, Math.min(y, screen.bottom - height));
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        if (!builder.transparentOverlay) {
            View decor = popupWindow.getContentView().getRootView();
            if (decor.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) decor.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.dimAmount = 0.5f;
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(decor, params);
            }
        }
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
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
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private boolean showArrow = true;
        private boolean transparentOverlay = true;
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

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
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
