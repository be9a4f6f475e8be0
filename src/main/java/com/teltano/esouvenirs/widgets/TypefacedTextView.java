package com.teltano.esouvenirs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltano.esouvenirs.R;

/**
 * Objective: This class is use to set a specified font in the TextView
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Assets can't be loaded in the layout editor
        if (isInEditMode()) {
            return;
        }
        // Reads the font asset path from the TypefacedTextView styleable; without that attribute
        // the system font is kept.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String fontName = styledAttributes.getString(R.styleable.TypefacedTextView_typeface);
        // The TypedArray must be recycled before leaving; the font name has already been copied
        // out.
        styledAttributes.recycle();

        if (fontName != null) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
        }
    }
}
