/*
 * Walks the app from WelcomeActivity on a 1280x800 landscape tablet configuration. It keeps a
 * stack of paused ActivityControllers and, alongside it, the request code each child was started
 * with, -1 for a plain start. Each of at most 30 steps first lets the looper and tasks run for
 * about three seconds. Then it does one of three things: returns from a finishing activity to its
 * parent with the result, taps identify on the device verification screen, or builds the next
 * activity that was started. The walk stops when no started intent names a component. Screenshots
 * are numbered with the shared counter shot, so the file names sort in the order of capture.
 */
package com.teltano.esouvenirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teltano.esouvenirs.activities.WelcomeActivity;
import com.teltano.stimart.common.activities.DeviceVerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app from its launcher, WelcomeActivity, against the replacement server, follows each
 * activity the app starts (and hands results back to the one that asked for them), taps "identify"
 * on the device verification of a first start, and saves a screenshot of each screen and open
 * dialog to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class StartApp {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each write, so the first file starts with 01.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        LocalServer.start();
        screens.mkdirs();
        // Removes the screens of an earlier run so that the numbering starts over in an empty
        // folder.
        for (File old : screens.listFiles()) {
            old.delete();
        }
        // stack and requests are always pushed and popped together, so their tops belong to the
        // same parent.
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Deque<Integer> requests = new ArrayDeque<>();
        ActivityController<? extends Activity> current = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The cap of 30 steps ends a walk that keeps moving between screens.
        for (int step = 0; step < 30; step++) {
            settle();
            Activity activity = current.get();
            // A finishing activity with nothing below it is not popped; it falls through and is
            // saved like any other screen.
            if (activity.isFinishing() && !stack.isEmpty()) {
                // back to the screen below: it gets the result it asked for, then resumes
                ShadowActivity finished = shadowOf(activity);
                ActivityController<? extends Activity> parent = stack.pop();
                // -1 marks a plain startActivity, which hands back no result.
                if (requests.pop() >= 0) {
                    shadowOf(parent.get()).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
                }
                // The finished child is torn down before the parent resumes, in the order of a
                // back navigation.
                current.pause().stop().destroy();
                // continue skips saving here, so the parent is settled again before its screenshot
                // is taken.
                current = parent.resume();
                continue;
            }
            save(activity);
            if (activity instanceof DeviceVerificationActivity) {
                // the one tap a first start waits for: identify this device
                ShadowDialog.getLatestDialog().findViewById(R.id.identifier).performClick();
                continue;
            }
            // A start for result takes precedence over a plain start. The application's record of
            // started activities is then cleared, so a later step does not pick up the same intent
            // again.
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            Intent next = forResult != null ? forResult.intent : shadowOf(activity).getNextStartedActivity();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // An intent with no component, such as an implicit one, cannot be built here, so the
            // walk ends.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The parent is only paused, not stopped, so it stays alive to receive a result and
            // resume.
            stack.push(current.pause());
            requests.push(forResult != null ? forResult.requestCode : -1);
            // The activity class is loaded from the component's class name and built with the same
            // intent, so it receives the extras it was started with.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup();
        }
    }

    /** Lets the main looper and the app's background tasks run for a few seconds. */
    private void settle() throws InterruptedException {
        // 30 rounds of 100 ms give about 3 s, letting background tasks post their results to the
        // main looper.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private void save(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        write(activity.getWindow().getDecorView(), name);
        // Only the latest dialog is saved, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private void write(View view, String name) throws Exception {
        // A view that has not been laid out has zero size; its root is measured within at most
        // 1280x800 and laid out so that the drawing has a size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            View root = view.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // Math.max(1, ...) keeps createBitmap from throwing if a width or height is still zero
        // after layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // %02d pads the counter to two digits, giving names such as 01-WelcomeActivity.png and
        // 02-WelcomeActivity-dialog.png.
        try (FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
