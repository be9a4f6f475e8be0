package com.teltano.esouvenirs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.brimevel.tools.BitmapUtils;

import java.util.Random;

public class EsouvenirsTools {

    private static final String TAG = "EsouvenirsTools";
    private static boolean retrying;

    /**
     * loads an image from the save path into the view, retrying once when out of memory
     * @param imageName name of the image file
     */
    public static void loadImageSource(String imageName, ImageView view, Context context){
        try{
            Bitmap bitmap = BitmapUtils.loadToViewFromFile(Constants.SAVE_PATH + imageName, view);
            // The null check only logs a message. A null view still throws on the next line.
            if (view == null)
                Log.d("viewnull", "viewnull");
            view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }catch(OutOfMemoryError e){
            Log.e(TAG, "out of memory");
            // One retry; if memory is still short, the view is left without the image.
            if (!retrying) {
                retrying = true;
                loadImageSource(imageName, view, context);
                retrying = false;
            }
        }
    }

    /**
     * chose a random array of unique values
     * @param min minimal possible integer
     * @param max maximal possible integer
     * @param nbValues number of values to choose
     * @return the chosen values
     */
    public static int[] chooseUniqueRandomArray(int min, int max, int nbValues) {
        Random random = new Random();
        int[] intArray = new int[nbValues];
        for (int i = 0; i < nbValues; i++) {
            // set the value between min and max integers
            while(true) {
                // add 1 for max value calculation
                int value = random.nextInt(max + 1 - min) + min;
                boolean doublon = false;

                // only the values already chosen are compared
                for (int j = 0; j < i; j++) {
                    if (intArray[j] == value)
                        doublon = true;
                }
                if (!doublon) {
                    intArray[i] = value;
                    break;
                }
            }
        }
        return intArray;
    }
}
