/*
 * Stand-in written for this project for the YouTube Android Player API, which is not available
 * from a package registry. Only what the app calls is here; no video is played.
 */
package com.google.android.youtube.player;

/**
 * Stand-in: the player handed to the listener of YouTubePlayerView.initialize.
 */
public interface YouTubePlayer {

    /** Lets go of the view: later calls no longer change it. */
    void release();

    /** Prepares the video with this id without playing it; the stand-in shows the id in the view. */
    void cueVideo(String videoId);

    /** What hands out players (the YouTubePlayerView). */
    interface Provider {
    }

    /** Told the outcome of YouTubePlayerView.initialize. */
    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
