/*
 * Fills the profile's media grid from a list of photos in which one placeholder item stands for
 * the advisor's video. setDataSource hands in the list and the fragment whose videoViewerClick
 * handles video taps. Each bind asks isVideo whether to show the video tile or load the photo with
 * Glide. Tapping a photo collects the URLs of all non-video items and opens
 * FullScreenImageViewActivity at the tapped photo's URL.
 */
package com.zalnorex.livepsychic.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.FullScreenImageViewActivity;
import com.zalnorex.livepsychic.api.model.PsychicProfilePhoto;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid of an advisor's profile. An item without id and URL stands for the advisor's
 * video (the profile puts it first) and plays it; a photo opens the full-screen gallery of all
 * photos at that photo.
 */
public class AdvisorProfileMediaAdapter extends RecyclerView.Adapter<AdvisorProfileMediaAdapter.MediaViewHolder> {

    private List<PsychicProfilePhoto> dataSource = new ArrayList<>();
    private PsychicProfileFragment fragment;

    /**
     * The list is kept by reference, not copied, so later changes by the caller appear only after
     * another notify; a null list makes getItemCount report zero.
     */
    public void setDataSource(List<PsychicProfilePhoto> dataSource, PsychicProfileFragment fragment) {
        this.dataSource = dataSource;
        this.fragment = fragment;
        notifyDataSetChanged();
    }

    /**
     * Both conditions must hold: an item with id 0 but a URL, or with no URL but a non-zero id,
     * counts as a photo.
     */
    private static boolean isVideo(PsychicProfilePhoto item) {
        return item.getId() == 0 && Strings.isNullOrEmpty(item.getImageUrl());
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_advisor_profile_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        PsychicProfilePhoto item = dataSource.get(position);
        if (isVideo(item)) {
            // Clearing cancels any Glide load still pending on a recycled holder, so a photo
            // fetched for an earlier position cannot replace the video background.
            Glide.with(holder.itemView.getContext()).clear(holder.photoImageView);
            holder.photoImageView.setImageResource(R.drawable.media_video_background);
            // Holders are recycled, so each branch sets the label's visibility and the click
            // listener itself; leaving either out would carry over the previous row's state.
            holder.videoTextView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(fragment::videoViewerClick);
        } else {
            holder.videoTextView.setVisibility(View.GONE);
            Glide.with(holder.itemView.getContext()).load(item.getImageUrl()).into(holder.photoImageView);
            holder.itemView.setOnClickListener(v -> {
                // The gallery list is built at tap time from the current dataSource: items [video,
                // A, B] give photos [A, B], and tapping B opens the gallery at B's URL.
                List<String> photos = new ArrayList<>();
                for (PsychicProfilePhoto photo : dataSource) {
                    if (!isVideo(photo)) {
                        photos.add(photo.getImageUrl());
                    }
                }
                v.getContext().startActivity(FullScreenImageViewActivity.getInstance(v.getContext(), photos, item.getImageUrl()));
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.photoImageView)
        ImageView photoImageView;
        @BindView(R.id.videoTextView)
        TextView videoTextView;

        MediaViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
