/*
 * An AppCompatImageView that, when the XML attribute aspectRatio is above zero, takes the offered
 * width and sets its height to width divided by that ratio. With no ratio it keeps the normal
 * image measurement.
 */
package com.zalnorex.livepsychic.imagepicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalnorex.livepsychic.R;

public class FitWidthImageView extends AppCompatImageView {
    protected float aspectRatio;

    public FitWidthImageView(Context context) {
        super(context);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioView, 0, 0);
        try {
            // If the attribute is missing, getFloat returns 0, so the view keeps its normal
            // measurement.
            aspectRatio = typedArray.getFloat(R.styleable.AspectRatioView_aspectRatio, 0);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Views built with this constructor or the one-argument one keep aspectRatio at 0.
     */
    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        if (aspectRatio > 0.0f) {
            int newWidth = MeasureSpec.getSize(w);
            // For example, a width of 1080 and a ratio of 1.777 gives 1080 / 1.777 ≈ 607.8, which
            // rounds to a height of 608.
            int newHeight = Math.round(MeasureSpec.getSize(w) / aspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            // The early return skips the plain measurement below, so the EXACTLY specs decide the
            // final size.
            return;
        }
        super.onMeasure(w, h);
    }
}
