/*
 * Stand-in written for this project for the YouTube Android Player API, which is not available
 * from a package registry. Only what the app calls is here; no video is played.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in: why a player could not be set up. The stand-in's initialize always succeeds, so no
 * value is ever handed out; the type exists for OnInitializedListener.onInitializationFailure.
 */
public enum YouTubeInitializationResult {
    /**
     * The library lists many results; this enum has none.
     */
    ;

    /** Whether the user could fix the cause (for instance by installing an app). */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that tells the user what went wrong. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle(name());
        return dialog;
    }
}
