/*
 * Stand-in written for this project for the YouTube Android Player API, which is not available
 * from a package registry. Only what the app calls is here; no video is played.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in: the area where the video would play. initialize hands a player to the listener at
 * once; the video id cued on that player is written in the middle of the area.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView videoIdView;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        }
        videoIdView = new TextView(context);
        videoIdView.setTextColor(Color.WHITE);
        videoIdView.setGravity(Gravity.CENTER);
        addView(videoIdView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Hands a new player bound to this view to the listener (never a restored one).
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Succeeds at once here; the library answers later and can fail, for instance without the
        // YouTube app.
        listener.onInitializationSuccess(this, new Player(this), false);
    }

    /** The player of the stand-in: it writes the cued id in its view until it is released. */
    private static class Player implements YouTubePlayer {

        private YouTubePlayerView view;

        Player(YouTubePlayerView view) {
            this.view = view;
        }

        @Override
        public void release() {
            view = null;
        }

        @Override
        public void cueVideo(String videoId) {
            if (view != null) {
                view.videoIdView.setText(videoId);
            }
        }
    }
}
