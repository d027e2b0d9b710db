/*
 * Plays a YouTube link inside a WebView by rewriting it to the embedded player's address.
 * getInstance puts the title and link into the intent, and onCreate reads them, passes the link
 * through embedUrl and loads the result. JavaScript and playback without a user gesture are
 * enabled so the embed page can run and honour autoplay. onDestroy releases the WebView, and the
 * up arrow finishes the activity.
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;

/** Plays a YouTube video (an advisor's introduction) in YouTube's embedded web player. */
public class YoutubePlayerActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_YOUTUBE_URL = "youtube_url";

    @BindView(R.id.webView)
    protected WebView webView;

    public static Intent getInstance(Context context, String title, String youtubeUrl) {
        Intent intent = new Intent(context, YoutubePlayerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_YOUTUBE_URL, youtubeUrl);
        return intent;
    }

    /**
     * The embedded player's address for a watch, short (youtu.be), embed or shorts link; any other
     * link is returned as it is.
     */
    public static String embedUrl(String youtubeUrl) {
        Uri uri = Uri.parse(youtubeUrl);
        String videoId = null;
        // A link without a host becomes a host that matches neither branch, so endsWith is never
        // called on null.
        String host = uri.getHost() == null ? "" : uri.getHost();
        if (host.endsWith("youtu.be")) {
            videoId = uri.getLastPathSegment();
        } else if (host.endsWith("youtube.com")) {
            videoId = uri.getQueryParameter("v");
            // The v parameter wins; path segments are read only when it is absent or empty, and
            // the size check keeps get(1) within bounds.
            if (Strings.isNullOrEmpty(videoId) && uri.getPathSegments().size() >= 2
                    && ("embed".equals(uri.getPathSegments().get(0)) || "shorts".equals(uri.getPathSegments().get(0)))) {
                videoId = uri.getPathSegments().get(1);
            }
        }
        // Only the id and autoplay=1 are carried over; other query parameters of the original link
        // are dropped.
        return Strings.isNullOrEmpty(videoId) ? youtubeUrl : "https://www.youtube.com/embed/" + videoId + "?autoplay=1";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        ButterKnife.bind(this);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The embedded player page needs JavaScript, and lifting the user-gesture requirement lets
        // autoplay=1 start the video without a tap.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(embedUrl(getIntent().getStringExtra(EXTRA_YOUTUBE_URL)));
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so playback and its resources end with
        // the screen; it must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
