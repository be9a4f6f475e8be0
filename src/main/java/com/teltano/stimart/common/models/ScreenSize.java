package com.teltano.stimart.common.models;

/**
 * Screen measures taken by MainActivity.initializeScreen; 0 means not measured yet.
 */
public class ScreenSize {

    /**
     * Static fields that any screen reads without an instance.
     */
    public static int screenWidth;
    public static int screenHeight;
    // scale against the 1280x800 reference screen
    public static float screenSizeW;
    public static float screenSizeH;
}
