package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for 500px's BlurringView ({@code com.fivehundredpx:blurringview}), which is not served
 * by the registries this build can reach and blurred with RenderScript. It has only the members
 * the app calls ({@link #setBlurredView(View)}; {@code invalidate()} is View's). Each draw paints
 * the part of the blurred view that lies under this view into a bitmap at 1/8 size, blurs it with
 * a box blur in plain Java (three passes, close to a Gaussian), scales it back up and darkens it
 * with a half-transparent black. Like the original it redraws only when invalidated.
 */
public class BlurringView extends View {

    /**
     * The downsample factor, blur radius and overlay color are fixed here, and the constructors
     * pass their AttributeSet only on to View; the library reads all three from the XML attributes
     * blurRadius, downsampleFactor and overlayColor and has a setter for each, so layouts or code
     * that set them will have no effect on this stub.
     */
    private static final int DOWNSAMPLE_FACTOR = 8;
    private static final int BLUR_RADIUS = 2;
    private static final int BLUR_PASSES = 3;
    private static final int OVERLAY_COLOR = 0x80000000;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;
    private Bitmap bitmap;
    private int[] pixels;
    private int[] scratch;
    private boolean drawing;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The view whose blurred copy this view shows (usually one it lies over). */
    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawing: the blurred view may contain this view; it is not drawn into its own source.
        if (blurredView == null || drawing || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = Math.max(1, getWidth() / DOWNSAMPLE_FACTOR);
        int height = Math.max(1, getHeight() / DOWNSAMPLE_FACTOR);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
            scratch = new int[width * height];
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas small = new Canvas(bitmap);
        small.scale(width / (float) getWidth(), height / (float) getHeight());
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        blurredView.getLocationInWindow(theirs);
        small.translate(theirs[0] - mine[0], theirs[1] - mine[1]);
        drawing = true;
        try {
            blurredView.draw(small);
        } finally {
            drawing = false;
        }

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < BLUR_PASSES; i++) {
            // Each call blurs along rows and writes the result transposed, so two calls blur both ways.
            boxBlur(pixels, scratch, width, height, BLUR_RADIUS);
            boxBlur(scratch, pixels, height, width, BLUR_RADIUS);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        canvas.save();
        canvas.scale(getWidth() / (float) width, getHeight() / (float) height);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();
        canvas.drawColor(OVERLAY_COLOR);
    }

    /**
     * Blurs each row of {@code in} (width x height) with a box of 2 * radius + 1 pixels (edges
     * repeated) and writes it as a column of {@code out} (height x width).
     */
    static void boxBlur(int[] in, int[] out, int width, int height, int radius) {
        int size = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[row + clamp(i, width)];
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int added = in[row + clamp(x + radius + 1, width)];
                int removed = in[row + clamp(x - radius, width)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
