/*
 * Runs a guided tour of the sheet viewer in which taps only explain a control and never play or
 * rate anything. onCreate reads the sheet id from the intent and looks up the sheet's resource
 * type in the database. It then lays out the audio, video or image variant of the screen with a
 * tooltip on each control. presentSlideSheetSequence queues one step per control and starts it.
 * The last tooltip opened by a tap is kept in materialView and the running tour in sequence;
 * onBackPressed reads both, first cancelling the tour and afterwards closing tooltips or leaving.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.MaterialShowcaseView;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;

/**
 * TutoScreenSlideSheet is the Activity responsible for showing the tutorial on the image screen.
 *
 */
public class TutoScreenSlideSheet extends Activity {

    /**
     * Both fields are shared by every instance of this activity and overwritten on each onCreate.
     * The context stored is the application context, not the activity.
     */
    static Context context;
    static ExtractorEsouvenirs extractorEsouvenirs;

    private ImageButton audio_pause, audio_play;
    private ImageView imageSheet, videoImage;
    private Button like_btn, notLike_btn, questions_btn, exit_btn, back_btn, legend_btn;
    private Button btnLikeVideo, btnNotLikeVideo;
    private SeekBar audio_slider;
    /**
     * Holds the name of the sheet's resource type enum value, compared case-insensitively with
     * "audio" and "video". Any other value gets the image layout and the image steps.
     */
    private String fileType;
    private int idSheet;
    private MaterialShowcaseSequence sequence;
    /**
     * Stays true until the first back press cancels the tour. It is never set back, so from then
     * on back presses only close a tooltip or finish.
     */
    private boolean tutoBtnClicked = true;
    /**
     * Only the most recent tap tooltip is kept; opening another one replaces the reference held
     * here.
     */
    private MaterialShowcaseView materialView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.slide_sheet_tuto_image);

        // The id arrives as a string extra and is parsed. A missing value falls back to sheet 0,
        // and a non-numeric one makes parseInt throw NumberFormatException.
        if(getIntent().getExtras().getString("currentSheetId") != null){
            idSheet = Integer.parseInt(getIntent().getExtras().getString("currentSheetId"));
        }
        else{
            idSheet = 0;
        }

        // Initialisation de la bdd
        context = TutoScreenSlideSheet.this.getApplicationContext();
        // The database is opened for this single lookup and closed right after it. The type read
        // here picks every branch below and in presentSlideSheetSequence.
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
        extractorEsouvenirs.open();
        fileType = extractorEsouvenirs.getNameSheetByIdSheet(idSheet).getResourceTypeSimple().name();
        extractorEsouvenirs.close();

        // Button responsables de montrer le tutoriel des boutons
        imageSheet = (ImageView) findViewById(R.id.img_view_sheet);
        notLike_btn = (Button) findViewById(R.id.btnNotLike);
        like_btn = (Button) findViewById(R.id.btnLike);


        // This is the default tooltip for an image sheet. The audio branch replaces this listener,
        // since a view keeps only one click listener.
        imageSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_image_sheet))
                        .show();
            }
        });


        // Initialisation layout pour le audio/video
        if (fileType.equalsIgnoreCase("audio")) {
            // The audio controls are made visible and assigned only in this branch, so
            // audio_pause, audio_play and audio_slider stay null for video and image sheets.
            audio_pause = (ImageButton) findViewById(R.id.media_pause);
            audio_pause.setVisibility(View.VISIBLE);
            audio_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_audio_pause))
                            .show();
                }
            });

            audio_play = (ImageButton) findViewById(R.id.media_play);
            audio_play.setVisibility(View.VISIBLE);
            audio_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_audio_play))
                            .show();
                }
            });

            audio_slider = (SeekBar) findViewById(R.id.seekBar);
            audio_slider.setVisibility(View.VISIBLE);
            audio_slider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_audio_slider))
                            .show();
                }
            });
            // A seek bar takes its touches for dragging and never clicks itself: a lifted finger
            // clicks it, so the tooltip above shows.
            audio_slider.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) v.performClick();
                // Returning false leaves the event to the seek bar's own handling, so dragging
                // still moves the thumb while the tooltip still shows on lift.
                return false;
            });



            // For an audio sheet the sheet image shows the music drawable, and the image tooltip
            // set earlier is replaced by the audio one.
            imageSheet.setImageResource(R.drawable.music);
            imageSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_audio_sheet))
                            .show();
                }
            });

        } else if (fileType.equalsIgnoreCase("video")) {
            // Video sheets use their own like and dislike buttons, so the standard pair is hidden.
            // The standard pair also gets no listener, because it is wired only when the type is
            // not video.
            like_btn.setVisibility(View.INVISIBLE);
            notLike_btn.setVisibility(View.INVISIBLE);
            btnLikeVideo = (Button) findViewById(R.id.btnLikeVideo);
            btnLikeVideo.setVisibility(View.VISIBLE);
            btnNotLikeVideo = (Button) findViewById(R.id.btnNotLikeVideo);
            btnNotLikeVideo.setVisibility(View.VISIBLE);
            btnLikeVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_like))
                            .show();
                }
            });
            btnNotLikeVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_dislike))
                            .show();
                }
            });

            // The image frame is taken out of the layout with GONE rather than INVISIBLE, and the
            // video layout is shown in its place. videoImage is set only here, so it is null for
            // other types.
            RelativeLayout frameView = (RelativeLayout) findViewById(R.id.frame);
            frameView.setVisibility(View.GONE);
            RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
            videoLayout.setVisibility(View.VISIBLE);
            videoImage = (ImageView) findViewById(R.id.video_imageSheet);
            videoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_video_sheet))
                            .show();
                }
            });
        }
        // Initialisation des autres buttons pour le tutoriel
        questions_btn = (Button) findViewById(R.id.btn_lets_talk);
        questions_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_questions))
                        .show();
            }
        });
        legend_btn = (Button) findViewById(R.id.btn_legend);
        legend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_legend))
                        .show();
            }
        });

        exit_btn = (Button) findViewById(R.id.exit_btn);
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_home))
                        .show();
            }
        });

        // Unlike the other controls, back closes the tutorial at once instead of explaining
        // itself. Its explanation appears only as the last step of the tour.
        back_btn = (Button) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (!fileType.equalsIgnoreCase("video")) {
            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_like))
                            .show();
                }
            });
            notLike_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    materialView = new MaterialShowcaseView.Builder(TutoScreenSlideSheet.this)
                            .setTarget(v)
                            .setDismissText(getString(R.string.tutorial_ok_end))
                            .setContentText(getString(R.string.tutorial_dislike))
                            .show();
                }
            });
        }
        // The title shows a fixed tutorial text, not the name of the sheet looked up above.
        TextView title = (TextView) findViewById(R.id.name_sheet);
        title.setText(getString(R.string.tutorial_sheet_name));


        // The tour is started last because every step's target view must already be found; a
        // target not assigned yet would still be null.
        presentSlideSheetSequence();
    }

    /**
     * Builds the tour in this order: the sheet area, the media controls for the sheet's type, then
     * questions, legend, the like and dislike pair, exit and back. The tour is stored in sequence
     * for onBackPressed. An audio sheet gets 11 steps (five media steps plus six shared ones),
     * while a video or image sheet gets 7.
     */
    public void presentSlideSheetSequence() {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(10);

        sequence = new MaterialShowcaseSequence(this, "");
        sequence.setConfig(config);

        if (fileType.equalsIgnoreCase("audio")) {
            sequence.addSequenceItem(imageSheet,
                    getString(R.string.tutorial_audio_sheet), getString(R.string.tutorial_ok));
            sequence.addSequenceItem(audio_play, getString(R.string.tutorial_audio_play),
                    getString(R.string.tutorial_ok));
            sequence.addSequenceItem(audio_pause, getString(R.string.tutorial_audio_pause),
                    getString(R.string.tutorial_ok));
            // audio_play is queued a second time with a different text, so the tour shows playing
            // again after the pause step.
            sequence.addSequenceItem(audio_play, getString(R.string.tutorial_audio_play_again),
                    getString(R.string.tutorial_ok));
            sequence.addSequenceItem(audio_slider, getString(R.string.tutorial_audio_slider),
                    getString(R.string.tutorial_ok));
        } else if (fileType.equalsIgnoreCase("video")) {
            sequence.addSequenceItem(videoImage,
                    getString(R.string.tutorial_video_sheet), getString(R.string.tutorial_ok));
        } else {
            sequence.addSequenceItem(imageSheet,
                    getString(R.string.tutorial_image_sheet), getString(R.string.tutorial_ok));
        }
        sequence.addSequenceItem(questions_btn, getString(R.string.tutorial_questions),
                getString(R.string.tutorial_ok));
        sequence.addSequenceItem(legend_btn, getString(R.string.tutorial_legend),
                getString(R.string.tutorial_ok));
        if(fileType.equalsIgnoreCase("video")){
            sequence.addSequenceItem(btnLikeVideo, getString(R.string.tutorial_like),
                    getString(R.string.tutorial_ok));
            sequence.addSequenceItem(btnNotLikeVideo, getString(R.string.tutorial_dislike),
                    getString(R.string.tutorial_ok));
        }else{
            sequence.addSequenceItem(like_btn, getString(R.string.tutorial_like),
                    getString(R.string.tutorial_ok));
            sequence.addSequenceItem(notLike_btn, getString(R.string.tutorial_dislike),
                    getString(R.string.tutorial_ok));
        }

        sequence.addSequenceItem(exit_btn, getString(R.string.tutorial_home),
                getString(R.string.tutorial_ok));
        // Only this final step uses the end dismiss text; every earlier step uses the plain ok
        // text.
        sequence.addSequenceItem(
                back_btn,
                getString(R.string.tutorial_back), getString(R.string.tutorial_ok_end));

        sequence.start();
    }

    @Override
    public void onBackPressed() {
        Log.d("onBackPressed()", "tutoBtnClicked is : " + tutoBtnClicked);
        // A back press while the guided sequence shows a step cancels it; later presses, or any
        // once it has ended, close one single tooltip, or leave the screen if none is open.
        if (tutoBtnClicked && sequence.mShowcaseView != null) {
            if(sequence.mShowcaseQueue.size() >= 0) {
                // Cleared as soon as the tour is cancelled, so every later back press takes the
                // tooltip-or-finish path below.
                tutoBtnClicked = false;

                // On supprime les prochains affichages et on hide l'actuel
                if (sequence.mShowcaseQueue != null && sequence.mShowcaseQueue.size() > 0) {
                    // Removes queued steps one at a time from the head until the queue is empty.
                    // The queue is drained before the current view is hidden, so no queued step is
                    // left to follow it.
                    while (sequence.mShowcaseQueue.size() > 0) {
                        sequence.mShowcaseQueue.remove();
                    }
                }
                if (sequence.mShowcaseView != null) {
                    sequence.mShowcaseView.hide();
                }
            }
        }
        else {
            // Dismiss a material view or quit the activity
            if (materialView != null){
                materialView.hide();
                // Reset so that the next back press finishes the activity, unless another tooltip
                // has been tapped open first.
                materialView = null;
            }
            else{
                finish();
            }
        }
    }
}
