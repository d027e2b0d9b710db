/*
 * Shows one video from a URL passed in the launching intent, with a progress bar until playback
 * can start and an error text if it fails. Callers build the intent with getInstance, which stores
 * the title and URL under the two extra keys that onCreate reads back. The VideoView then loads
 * the URI, and its prepared and error listeners hide the progress bar and either start playback or
 * show the error text. The action bar's up arrow finishes the activity.
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;

/** Plays a hosted video (an advisor's introduction) with the system's player controls. */
public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * getInstance and onCreate both use these keys, so renaming one without the other leaves the
     * title or URL null at launch.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_VIDEO_URL = "video_url";

    @BindView(R.id.videoView)
    protected VideoView videoView;
    @BindView(R.id.progressBar)
    protected ProgressBar progressBar;
    @BindView(R.id.errorTextView)
    protected TextView errorTextView;

    public static Intent getInstance(Context context, String title, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Binding must follow setContentView because the views are looked up in the inflated
        // layout; before it, videoView, progressBar and errorTextView are null.
        ButterKnife.bind(this);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        MediaController mediaController = new MediaController(this);
        // Anchoring to the VideoView places the playback controls over the video itself.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Playback starts only once the stream is prepared, which is also when the progress bar is
        // hidden.
        videoView.setOnPreparedListener(player -> {
            progressBar.setVisibility(View.GONE);
            videoView.start();
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // the layout's error text is shown in its place.
        videoView.setOnErrorListener((player, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
            return true;
        });
        // Both listeners are registered before the URI is set, so neither the prepared nor the
        // error callback can fire before it exists.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to whatever
        // screen launched this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
