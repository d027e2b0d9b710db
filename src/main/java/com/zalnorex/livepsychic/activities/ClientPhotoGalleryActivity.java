/*
 * Fetches the stock photo list once when the screen opens and shows it as a grid; a tap returns
 * that photo to the caller. loadPhotos requests the list on a new thread and delivers the answer
 * on the main thread. There it fills the shared photos list and refreshes the adapter, which reads
 * the same list and calls choose on a tap. The single subscription is cancelled in onDestroy, so a
 * late answer never reaches a finished screen.
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.model.GalleryPhoto;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The stock photos a client may send in a conversation. A tap returns the photo: extras
 * "thumbnailUrl", "imageName" and "imageId" (all text).
 */
public class ClientPhotoGalleryActivity extends AppCompatActivity {

    public static final String EXTRA_THUMBNAIL_URL = "thumbnailUrl";
    public static final String EXTRA_IMAGE_NAME = "imageName";
    public static final String EXTRA_IMAGE_ID = "imageId";
    private static final int COLUMNS = 3;

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    protected ProgressBar progressBar;
    @BindView(R.id.emptyTextView)
    protected TextView emptyTextView;

    /**
     * The list the adapter shows. It changes only in the main-thread answer callback, followed by
     * notifyDataSetChanged.
     */
    private final List<GalleryPhoto> photos = new ArrayList<>();
    private Subscription subscription;

    public static Intent getInstance(Context context) {
        return new Intent(context, ClientPhotoGalleryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_photo_gallery);
        ButterKnife.bind(this);
        setTitle(R.string.photo_gallery);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(new PhotoAdapter());
        loadPhotos();
    }

    private void loadPhotos() {
        ApiClient apiClient = ((App) getApplication()).getAppComponent().apiClient();
        UserPreferences userPreferences = ((App) getApplication()).getAppComponent().userPreferences();
        // Loading state: spinner visible, message hidden until an answer arrives.
        progressBar.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.GONE);
        subscription = apiClient.getPhotoGallery(ApiClient.apiKey, ApiClient.version, userPreferences.restoreAccessToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    progressBar.setVisibility(View.GONE);
                    // Cleared first, so an answer replaces the list rather than adding to it.
                    photos.clear();
                    if (response.getSuccess() && response.getData() != null) {
                        photos.addAll(response.getData());
                        // The empty-list text is set here but shown only if the list turns out
                        // empty.
                        emptyTextView.setText(R.string.no_gallery_photos);
                    } else {
                        // On a refused request the server's error text is shown and the grid stays
                        // empty.
                        emptyTextView.setText(response.getErrorMessage());
                    }
                    // The message shows whenever the grid has nothing, whether from an empty list
                    // or a refusal.
                    emptyTextView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }, throwable -> {
                    // On a network failure the connection error is shown and the list is left as
                    // it was.
                    progressBar.setVisibility(View.GONE);
                    emptyTextView.setText(R.string.error_connection);
                    emptyTextView.setVisibility(View.VISIBLE);
                });
    }

    private void choose(GalleryPhoto photo) {
        Intent result = new Intent();
        result.putExtra(EXTRA_THUMBNAIL_URL, photo.getThumbnailUrl());
        result.putExtra(EXTRA_IMAGE_NAME, photo.getName());
        // The id is returned as text: id 42 becomes "42".
        result.putExtra(EXTRA_IMAGE_ID, String.valueOf(photo.getId()));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * An inner, non-static class, so it can read the activity's photos list and call choose.
     */
    class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_client_gallery_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            GalleryPhoto photo = photos.get(position);
            Glide.with(holder.itemView.getContext()).load(photo.getThumbnailUrl()).into(holder.photoImageView);
            holder.nameTextView.setText(photo.getName());
            // The listener is set on every bind because holders are reused for other positions; it
            // captures the photo bound this time.
            holder.itemView.setOnClickListener(v -> choose(photo));
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }

    /**
     * Finds its views in the item layout through ButterKnife.
     */
    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.photoImageView)
        ImageView photoImageView;
        @BindView(R.id.nameTextView)
        TextView nameTextView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
