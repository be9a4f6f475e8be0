package com.teltano.esouvenirs.showCase;

import android.app.Activity;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Guided tour of a screen: the steps added are shown one after the other, in the order they were
 * added, each one when the previous one is dismissed.
 *
 * mShowcaseQueue holds the steps not shown yet and mShowcaseView the step on screen (null before
 * start and after the last step). To stop the tour, empty the queue and hide mShowcaseView.
 */
public class MaterialShowcaseSequence {

    /**
     * Steps leave the queue as they are shown, in the order they were added.
     */
    public Queue<MaterialShowcaseView> mShowcaseQueue = new LinkedList<>();
    /**
     * Hide this view only after emptying the queue, since hiding it shows the next step.
     */
    public MaterialShowcaseView mShowcaseView;

    private Activity activity;
    private ShowcaseConfig config;

    /**
     * @param sequenceId the screens always pass "": the tour is not remembered as seen, so it is
     *                   shown again each time it is started
     */
    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /**
     * Adds a step that highlights target (if it is shown on screen) with contentText, closed by a
     * button reading dismissText.
     */
    public MaterialShowcaseSequence addSequenceItem(View target, String contentText, String dismissText) {
        MaterialShowcaseView view = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(contentText)
                .setDismissText(dismissText)
                .build();
        // The config must be set before the steps are added: steps added earlier keep a delay of
        // 0.
        if (config != null) {
            view.setDelay(config.getDelay());
        }
        // Hiding a step, by its button or from code, is what starts the next one.
        view.setOnHiddenListener(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
        mShowcaseQueue.add(view);
        return this;
    }

    public void start() {
        showNext();
    }

    private void showNext() {
        // An empty queue ends the tour; start() with no step shows nothing.
        if (mShowcaseQueue.size() > 0) {
            // Removed before it is shown, so the queue holds only steps not shown yet.
            mShowcaseView = mShowcaseQueue.remove();
            mShowcaseView.show(activity);
        } else {
            mShowcaseView = null;
        }
    }
}
