package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageView ({@code com.theartofdev.edmodo.cropper}),
 * which is not served by the registries this build can reach. Public members are those the app
 * calls: {@link #setImageUriAsync(Uri)} and {@link #getCroppedImage()}. The view decodes the image
 * off the main thread (scaled down to at most {@value #MAX_SIZE} px a side, turned upright by its
 * EXIF orientation), shows it fitted to the view with a crop window over it (90% of the image, or
 * the largest window of the fixed aspect ratio), which a drag moves and a drag from a corner
 * resizes. {@link #getCroppedImage()} returns the pixels under the window (an oval cut-out for
 * {@link CropShape#OVAL}), or null while no image is loaded.
 */
public class CropImageView extends View {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    /** Told on the main thread when an image given to setImageUriAsync has loaded or failed. */
    interface OnImageLoadedListener {
        /**
         * The library reports a finished load through OnSetImageUriCompleteListener, which is
         * given the view, the Uri and the error, and is set with a public setter; this stub's
         * listener gets only the error.
         */
        void onImageLoaded(Exception error);
    }

    private static final int MAX_SIZE = 2048;
    private static final float PADDING_RATIO = 0.1f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageToView = new Matrix();
    private final RectF cropRect = new RectF();
    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private int aspectRatioX;
    private int aspectRatioY;
    private OnImageLoadedListener listener;
    private int loadGeneration;

    private int dragMode;
    private float lastX;
    private float lastY;
    private static final int DRAG_NONE = 0, DRAG_MOVE = 1, DRAG_LEFT_TOP = 2, DRAG_RIGHT_TOP = 3,
            DRAG_LEFT_BOTTOM = 4, DRAG_RIGHT_BOTTOM = 5;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /** Loads the image at {@code uri} (file or content) in the background, then shows it. */
    public void setImageUriAsync(Uri uri) {
        final int generation = ++loadGeneration;
        final Context context = getContext().getApplicationContext() != null
                ? getContext().getApplicationContext() : getContext();
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try {
                loaded = decode(context, uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = loaded;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (generation != loadGeneration) {
                    return;
                }
                if (result != null) {
                    setBitmap(result);
                }
                if (listener != null) {
                    listener.onImageLoaded(failure);
                }
            });
        }, "CropImageView-load").start();
    }

    /** The part of the image under the crop window, or null while no image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(cropRect.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(cropRect.height())));
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        // For an oval crop this stub masks the pixels to the oval itself, while the library's
        // getCroppedImage returns the rectangle for an oval too and leaves the masking to
        // CropImage.toOvalBitmap.
        if (cropShape != CropShape.OVAL) {
            return cropped;
        }
        Bitmap oval = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(oval);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(cropped, 0, 0, paint);
        return oval;
    }

    void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape == null ? CropShape.RECTANGLE : cropShape;
        invalidate();
    }

    /** A fixed aspect ratio for the crop window; 0 for either side lets it change freely. */
    void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // In this stub 0 for either side turns the fixed ratio off, whereas the library's
        // setAspectRatio always fixes the ratio, throws IllegalArgumentException for a side of 0
        // or less, and has clearAspectRatio to free it.
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetCropRect();
        invalidate();
    }

    void setOnImageLoadedListener(OnImageLoadedListener listener) {
        this.listener = listener;
    }

    private boolean fixedAspectRatio() {
        return aspectRatioX > 0 && aspectRatioY > 0;
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
        invalidate();
    }

    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth() * (1 - 2 * PADDING_RATIO);
        float height = bitmap.getHeight() * (1 - 2 * PADDING_RATIO);
        if (fixedAspectRatio()) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (bitmap.getWidth() - width) / 2f;
        float top = (bitmap.getHeight() - height) / 2f;
        cropRect.set(left, top, left + width, top + height);
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Can't open " + uri);
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Not an image: " + uri);
        }
        int degrees = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                int orientation = new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException | RuntimeException ignored) {
                // No readable EXIF: the image stays as decoded.
            }
        }
        if (degrees != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(degrees);
            decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotate, true);
        }
        return decoded;
    }

    private void updateMatrix() {
        imageToView.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        imageToView.postScale(scale, scale);
        imageToView.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageToView, bitmapPaint);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageToView.mapRect(image);
        RectF window = new RectF(cropRect);
        imageToView.mapRect(window);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(image, Path.Direction.CW);
        if (cropShape == CropShape.OVAL) {
            shade.addOval(window, Path.Direction.CW);
        } else {
            shade.addRect(window, Path.Direction.CW);
        }
        canvas.drawPath(shade, shadePaint);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(window, borderPaint);
        } else {
            canvas.drawRect(window, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        updateMatrix();
        float scale = imageToView.mapRadius(1f);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF window = new RectF(cropRect);
                imageToView.mapRect(window);
                float touch = 24 * getResources().getDisplayMetrics().density;
                dragMode = near(x, y, window.left, window.top, touch) ? DRAG_LEFT_TOP
                        : near(x, y, window.right, window.top, touch) ? DRAG_RIGHT_TOP
                        : near(x, y, window.left, window.bottom, touch) ? DRAG_LEFT_BOTTOM
                        : near(x, y, window.right, window.bottom, touch) ? DRAG_RIGHT_BOTTOM
                        : window.contains(x, y) ? DRAG_MOVE : DRAG_NONE;
                lastX = x;
                lastY = y;
                if (dragMode != DRAG_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragMode != DRAG_NONE;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = (x - lastX) / scale;
                float dy = (y - lastY) / scale;
                lastX = x;
                lastY = y;
                if (dragMode == DRAG_MOVE) {
                    move(dx, dy);
                } else if (dragMode != DRAG_NONE) {
                    resize(dx, dy);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                return true;
            default:
                return dragMode != DRAG_NONE;
        }
    }

    private static boolean near(float x, float y, float px, float py, float distance) {
        return Math.abs(x - px) <= distance && Math.abs(y - py) <= distance;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
        dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
        cropRect.offset(dx, dy);
    }

    /** Moves the dragged corner; the opposite corner stays, the ratio holds when it is fixed. */
    private void resize(float dx, float dy) {
        boolean left = dragMode == DRAG_LEFT_TOP || dragMode == DRAG_LEFT_BOTTOM;
        boolean top = dragMode == DRAG_LEFT_TOP || dragMode == DRAG_RIGHT_TOP;
        float minSize = Math.max(8, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f);
        float width = cropRect.width() + (left ? -dx : dx);
        float height = cropRect.height() + (top ? -dy : dy);
        float maxWidth = left ? cropRect.right : bitmap.getWidth() - cropRect.left;
        float maxHeight = top ? cropRect.bottom : bitmap.getHeight() - cropRect.top;
        width = Math.max(minSize, Math.min(width, maxWidth));
        height = Math.max(minSize, Math.min(height, maxHeight));
        if (fixedAspectRatio()) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (Math.abs(dx) >= Math.abs(dy)) {
                height = width / ratio;
            } else {
                width = height * ratio;
            }
            if (height > maxHeight) {
                height = maxHeight;
                width = height * ratio;
            }
            if (width > maxWidth) {
                width = maxWidth;
                height = width / ratio;
            }
        }
        float newLeft = left ? cropRect.right - width : cropRect.left;
        float newTop = top ? cropRect.bottom - height : cropRect.top;
        cropRect.set(newLeft, newTop, newLeft + width, newTop + height);
    }
}
