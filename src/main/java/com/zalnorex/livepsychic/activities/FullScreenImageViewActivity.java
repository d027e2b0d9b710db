/*
 * Pages full-screen photos from a list of URLs carried in the intent. All three getInstance forms
 * reduce to that list plus the index to open on. onCreate reads both back, binds one page per URL
 * and keeps the title in step with the current page.
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/** Shows photos full screen, one page each, swiping between them; the title counts the pages. */
public class FullScreenImageViewActivity extends AppCompatActivity {

    private static final String EXTRA_IMAGE_URLS = "image_urls";
    private static final String EXTRA_SELECTED_INDEX = "selected_index";

    @BindView(R.id.viewPager)
    protected ViewPager2 viewPager;

    /**
     * Replaced by the intent's list when there is one; otherwise the pager has no pages.
     */
    private List<String> imageUrls = new ArrayList<>();

    /** One photo. */
    public static Intent getInstance(Context context, String imageUrl) {
        List<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        return getInstance(context, imageUrls, imageUrl);
    }

    /** A gallery of photos that opens on the selected one (the first if it is not among them). */
    public static Intent getInstance(Context context, List<String> imageUrls, String selectedUrl) {
        Intent intent = new Intent(context, FullScreenImageViewActivity.class);
        // Copied into an ArrayList, the type the string-list extra takes.
        intent.putStringArrayListExtra(EXTRA_IMAGE_URLS, new ArrayList<>(imageUrls));
        // indexOf gives -1 when the selection is absent or null, and that is clamped to 0. With
        // [a, b, c], selecting "c" opens at 2 and "d" opens at 0. A URL listed twice opens at its
        // first place.
        intent.putExtra(EXTRA_SELECTED_INDEX, Math.max(0, imageUrls.indexOf(selectedUrl)));
        return intent;
    }

    /** The photos of a conversation's image messages, opening on the message with the given id. */
    public static Intent getInstance(Context context, List<ChatMessage> messages, int selectedMessageId) {
        List<String> imageUrls = new ArrayList<>();
        String selectedUrl = null;
        for (ChatMessage message : messages) {
            // Only image messages with a non-empty media URL become pages, in message order.
            if ("image".equals(message.getMessageType()) && !Strings.isNullOrEmpty(message.getMediaUrl())) {
                imageUrls.add(message.getMediaUrl());
                // A boxed comparison, so a null message id simply doesn't match.
                if (Integer.valueOf(selectedMessageId).equals(message.getId())) {
                    selectedUrl = message.getMediaUrl();
                }
            }
        }
        // With no match selectedUrl stays null, and the gallery opens on the first photo.
        return getInstance(context, imageUrls, selectedUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_view);
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        List<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        if (urls != null) {
            imageUrls = urls;
        }
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based but shown 1-based: the second of five pages passes 2 and
                // 5.
                setTitle(getString(R.string.image_position, position + 1, imageUrls.size()));
            }
        });
        int selected = getIntent().getIntExtra(EXTRA_SELECTED_INDEX, 0);
        // Jumps straight to the page without animating through the ones before it.
        viewPager.setCurrentItem(selected, false);
        setTitle(getString(R.string.image_position, selected + 1, imageUrls.size()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The item layout's root is itself an ImageView, so it is cast directly.
            return new ImageViewHolder((ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_full_screen_image, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            // Glide is tied to the activity, so loads end with its lifecycle.
            Glide.with(FullScreenImageViewActivity.this).load(imageUrls.get(position)).into(holder.imageView);
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;

            ImageViewHolder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }
    }
}
