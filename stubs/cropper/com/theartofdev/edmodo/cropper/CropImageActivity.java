package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for Android-Image-Cropper's CropImageActivity ({@code com.theartofdev.edmodo.cropper}),
 * which is not served by the registries this build can reach; {@link CropImage#activity} opens it.
 * It shows the source image in a {@link CropImageView} with the requested shape and aspect ratio,
 * and Cancel and Crop buttons. Crop writes the image under the crop window to a new JPEG file
 * (PNG for an oval, to keep its transparent corners) in the cache directory and returns that
 * file's Uri; Cancel or Back returns RESULT_CANCELED; an image that can't be read or written
 * returns {@link CropImage#CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} with the error.
 */
public class CropImageActivity extends Activity {

    private CropImageView cropImageView;
    private Uri source;
    private CropImageView.CropShape cropShape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        String shape = intent.getStringExtra(CropImage.EXTRA_SHAPE);

        cropImageView = new CropImageView(this);
        cropImageView.setBackgroundColor(Color.BLACK);
        cropShape = shape == null ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.valueOf(shape);
        cropImageView.setCropShape(cropShape);
        cropImageView.setAspectRatio(intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));
        cropImageView.setOnImageLoadedListener(error -> {
            if (error != null) {
                finishWithError(error);
            }
        });

        // Two plain buttons replace the library's toolbar menu. That menu also offers rotate and
        // flip, which this stub cannot do, so the crop always keeps the source image's
        // orientation.
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> cropAndFinish());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // With no source Uri this stub answers at once with an error. The library's activity
        // instead starts an image picker when it has no source, so the user can choose an image
        // first.
        if (source == null) {
            finishWithError(new IllegalArgumentException("No image to crop"));
        } else {
            cropImageView.setImageUriAsync(source);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void cropAndFinish() {
        // Cutting and encoding happen synchronously on the main thread here, so a large image
        // delays the reply. The library's activity saves the cropped image in a background task
        // and sets its result only after that finishes.
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) {
            return; // the image is still loading
        }
        boolean oval = cropShape == CropImageView.CropShape.OVAL;
        try {
            File file = File.createTempFile("cropped", oval ? ".png" : ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!cropped.compress(oval ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Can't encode the cropped image");
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT,
                    new CropImage.ActivityResult(source, Uri.fromFile(file), null)));
            finish();
        } catch (IOException e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(
                CropImage.EXTRA_RESULT, new CropImage.ActivityResult(source, null, error)));
        finish();
    }
}
