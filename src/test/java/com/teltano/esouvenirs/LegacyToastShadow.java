package com.teltano.esouvenirs;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Toasts as the platform makes them for the app's targetSdk 29: with their view (the system
 * transient_notification layout), which the app's toast helpers style. Robolectric's own ShadowToast
 * never builds that view, so getView() would be null.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource overload resolves the text and delegates, so both makeText paths get a
        // view.
        return makeText(context, context.getResources().getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Robolectric's toast is made first so ShadowToast still records it for
        // getTextOfLatestToast.
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The system layout is looked up by name because its id is not public in android.R.
        int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        // android.R.id.message is the text view of that layout, so toast helpers that style the
        // view find the text.
        toast.setView(view);
        return toast;
    }
}
