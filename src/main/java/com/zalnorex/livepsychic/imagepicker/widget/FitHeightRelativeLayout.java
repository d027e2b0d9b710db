/*
 * A RelativeLayout that, when the XML attribute aspectRatio is above zero, measures to the
 * parent's offered width and a height of that width divided by the ratio. With no ratio it
 * measures like a plain RelativeLayout.
 */
package com.zalnorex.livepsychic.imagepicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.zalnorex.livepsychic.R;

public class FitHeightRelativeLayout extends RelativeLayout {
    protected float aspectRatio;

    public FitHeightRelativeLayout(Context context) {
        super(context);
    }

    public FitHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectRatioView, 0, 0);
        try {
            // The attribute defaults to 0 when absent, which turns the ratio logic off.
            aspectRatio = typedArray.getFloat(R.styleable.AspectRatioView_aspectRatio, 0);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * This constructor does not read the attribute, so aspectRatio stays 0 and the layout measures
     * normally.
     */
    public FitHeightRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        if (aspectRatio > 0) {
            int newWidth = MeasureSpec.getSize(w);
            // For example, a width of 600 and a ratio of 1.5 gives a height of 400, and both are
            // then forced with EXACTLY specs.
            int newHeight = Math.round(MeasureSpec.getSize(w) / aspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(w, h);
        }
    }
}
