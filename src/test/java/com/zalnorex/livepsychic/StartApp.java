/*
 * Starts PsychicActivity against a fresh backend from BackendRule and waits until a visible list
 * has items or 10 s pass. It then lays out the whole window at 360 by 640 dp at xhdpi, which is
 * 720 by 1280 px, draws it into a bitmap and saves it as a PNG. Last it prints the screen's title
 * and the file path. Native graphics mode makes the drawing produce real pixels.
 */
package com.zalnorex.livepsychic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnorex.livepsychic.activities.PsychicActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command, not a test (README): runs the app as its host does, PsychicActivity under
 * Robolectric against the backend replacement, and writes a PNG screenshot of the screen it shows
 * to the file named by the system property "screenshot" (default: livepsychic-screen.png in the
 * temporary directory).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public BackendRule backendRule = new BackendRule();

    @Test
    public void start() throws Exception {
        PsychicActivity activity = Robolectric.buildActivity(PsychicActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The screen loads its data in the background: wait up to 10 s for a list to fill.
        long end = System.currentTimeMillis() + 10000;
        do {
            // idleFor advances Robolectric's clock by 50 ms, and the sleep gives the real request
            // threads the same time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (!hasFilledList(root) && System.currentTimeMillis() < end);
        // Runs another 500 ms of looper time, so tasks posted with short delays after the data
        // arrived have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Measured and laid out explicitly at exactly the display size, so the drawing fills the
        // whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot",
                new File(System.getProperty("java.io.tmpdir"), "livepsychic-screen.png").getPath()));
        // try-with-resources closes the file even when compression throws.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + activity.getTitle() + ": " + file.getAbsolutePath());
    }

    private static boolean hasFilledList(View view) {
        // Only a shown RecyclerView counts, and its children are not searched. A hidden list with
        // items does not end the wait.
        if (view instanceof RecyclerView && view.isShown()) {
            return ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0;
        }
        if (view instanceof ViewGroup) {
            // Searches the children depth first and stops at the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasFilledList(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
