/*
 * Stand-in written for this project for the YouTube Android Player API, which is not available
 * from a package registry. Only what the app calls is here; no video is played.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in: base class of the activities that hold a YouTubePlayerView; here a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}
