/*
 * A TextView that loads its typeface from the app's assets. It uses the bold asset named by
 * R.string.default_typeface_bold when the XML textStyle attribute decodes to Typeface.BOLD, and
 * the regular default_typeface asset otherwise.
 */
package com.teltano.stimart.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.teltano.stimart.R;

/**
 * TextView utilisant la police par défaut de l'application (normale ou grasse selon textStyle).
 */

public class StimartTextView extends TextView {

    public StimartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    public StimartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    /**
     * Built in code with no attribute set, so no asset typeface is applied and the inherited one
     * stays.
     */
    public StimartTextView(Context context) {
        super(context);
    }

    private void parseAttributes(Context context, AttributeSet attrs)
    {
        Log.e("ParseAttributes", "Start");
        // Scans the raw attributes for textStyle; the first match ends the loop whether or not it
        // is bold.
        for (int i = 0; i < attrs.getAttributeCount(); i++)
        {
            if (attrs.getAttributeName(i).equals("textStyle")) {
                try {
                    // Integer.decode accepts decimal or 0x-prefixed hex; a value of 3 (bold plus
                    // italic) is not Typeface.BOLD, so it gets the regular face.
                    int textStyle = Integer.decode(attrs.getAttributeValue(i));
                    if (textStyle == Typeface.BOLD)
                    {
                        super.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.default_typeface_bold)));
                        // Returning here skips the regular-face fallback below.
                        return;
                    }
                } catch (NumberFormatException e) {
                    // An unparsable textStyle value is printed and the regular face is applied.
                    System.err.println(e);
                }
                break;

            }
        }

        super.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.default_typeface)));
    }
}
