/*
 * Builds and controls a full-screen yes/no dialog that cannot be cancelled, from a fixed layout,
 * with title and text given either as Strings or as resource ids depending on the constructor
 * used. A caller constructs it, optionally stores a score with setScoreString, then calls
 * setDialog or setDialogString. Both of those run createDialog to inflate the layout and fill the
 * view fields, and then fill in the content. showDialog, setCloseListener, setScoreSize and
 * isShowing read those view fields or the dialog directly, so they need one of the two setup calls
 * first. endDialog and setTitleString(String) check for a null dialog or view instead.
 */
package com.teltano.stimart.utils;

import static com.brimevel.tools.Tools.isResourceTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.stimart.R;

public class DialogManager {

    public Context context;

    protected Dialog dialog;
    /**
     * Both buttons get buttonDrawableId as their background; clicks are handled by
     * setCloseListener or by callers using these public fields.
     */
    public Button non;
    public Button oui;
    protected RelativeLayout dialoglayout;
    protected TextView dialogText;
    protected TextView dialogTitle;
    protected TextView dialogScore;
    protected TextView dialogPerf;
    protected TextView dialogBestPerf;
    /**
     * When non-null, the String fields take priority in setDialogContent over the matching
     * resource ids in text and title.
     */
    protected String titleString;
    protected String scoreString;
    protected String perfString;
    protected String bestPerfString;
    protected String textString;
    protected int buttonDrawableId;
    protected int backgroundDrawableId;
    protected int text;
    protected int title;
    /**
     * Color resource used for the score and performance text; 0 means R.color.black is used
     * instead.
     */
    protected int colorGameBackgroundId;

    /**
     * Constructeur les Strings ont une valeur de parametres
     *
     * @param context              Contexte
     * @param buttonDrawableId     drawable des boutons
     * @param backgroundDrawableId drawable du fond du dialog
     * @param titleString          String du titre
     * @param textString           string du texte
     */
    public DialogManager(Activity context, int buttonDrawableId, int backgroundDrawableId, String titleString, final String textString) {
        this.context = context;
        this.buttonDrawableId = buttonDrawableId;
        this.titleString = titleString;
        this.textString = textString;
        this.backgroundDrawableId = backgroundDrawableId;
    }

    /**
     * Constructeur les strings sont des ids de ressources
     *
     * @param context              Contexte
     * @param buttonDrawableId     drawable des boutons
     * @param backgroundDrawableId drawable du fond du dialog
     * @param title                title du dialog
     * @param text                 texte du dialog
     */
    public DialogManager(Context context, int buttonDrawableId, int backgroundDrawableId, int title, int text) {
        // Delegates to the four-int constructor for context, drawables and title, then adds the
        // text id, so titleString and textString stay null and the resource ids are shown.
        this(context, buttonDrawableId, backgroundDrawableId, title);
        this.text = text;
    }

    /**
     * Constructeur où le titre et le texte sont des Strings
     *
     * @param context              Contexte
     * @param buttonDrawableId     drawable des boutons
     * @param backgroundDrawableId drawable du fond du dialog
     * @param titleString          titre du dialog
     * @param textString           texte du dialog
     */
    public DialogManager(Context context, int buttonDrawableId, int backgroundDrawableId, String titleString, String textString) {
        this.context = context;
        this.buttonDrawableId = buttonDrawableId;
        this.titleString = titleString;
        this.backgroundDrawableId = backgroundDrawableId;
        this.textString = textString;
    }

    public DialogManager() {
    }

    public DialogManager(Context context, int buttonDrawableId, int backgroundDrawableId, int title) {
        this.context = context;
        this.buttonDrawableId = buttonDrawableId;
        this.title = title;
        this.backgroundDrawableId = backgroundDrawableId;
    }

    public DialogManager(Context context, int buttonDrawableId, int backgroundDrawableId, String titleString, int text) {
        this.context = context;
        this.buttonDrawableId = buttonDrawableId;
        this.titleString = titleString;
        this.backgroundDrawableId = backgroundDrawableId;
        this.text = text;
    }

    public DialogManager(Activity context, int buttonDrawableId, int backgroundDrawableId, int colorGameBackgroundId, String titleString, String textString) {
        // With an Activity argument this resolves to the Activity/String/String constructor, then
        // records the game background color used to tint the score text.
        this(context, buttonDrawableId, backgroundDrawableId, titleString, textString);
        this.colorGameBackgroundId = colorGameBackgroundId;
    }


    /**
     * Création du dialog
     */
    private void createDialog() {
        // Each call makes a new Dialog and replaces every view field, so listeners set on the old
        // buttons do not carry over.
        this.dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // With cancelling turned off, the back key and outside touches leave the dialog open; it
        // closes only through dismiss calls such as those in endDialog or setCloseListener.
        dialog.setCanceledOnTouchOutside(false);
        // couleur de fond du dialog semi transparente
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CC000000")));
        // The layout must contain every id looked up below, because findViewById returns null for
        // an id it does not find.
        dialog.setContentView(R.layout.dialog_exit_game_layout);

        // organisation du dialog
        dialoglayout = (RelativeLayout) dialog.findViewById(R.id.dialogprincipal);
        dialogText = (TextView) dialog.findViewById(R.id.text_dialog_exit_game);
        dialogScore = (TextView) dialog.findViewById(R.id.score_dialog_exit_game);
        dialogTitle = (TextView) dialog.findViewById(R.id.titre_dialog_exit_game);
        dialogPerf = (TextView) dialog.findViewById(R.id.perf_dialog_exit_game);
        dialogBestPerf = (TextView) dialog.findViewById(R.id.bestperf_dialog_exit_game);
        non = (Button) dialog.findViewById(R.id.non);
        oui = (Button) dialog.findViewById(R.id.oui);

    }

    /**
     * Affichage du dialog les itentifiants de ressources sont les valeurs des parametres
     */
    public void setDialog() {

        createDialog();
        // An id of 0 keeps the layout's own background.
        if (backgroundDrawableId > 0) {
            this.dialoglayout.setBackgroundResource(backgroundDrawableId);
        }
        setDialogContent();
    }

    public void setDialogString() {
        // Uses only the String fields and the button drawable; the background drawable, the
        // resource ids and the score section are not applied on this path.
        createDialog();
        setDialogContentString();
    }

    private void setDialogContentString() {
        dialogText.setText(textString);
        dialogTitle.setText(titleString);
        oui.setBackgroundResource(buttonDrawableId);
        non.setBackgroundResource(buttonDrawableId);
    }

    /**
     * Affichage du dialog les parametres sont des id de ressources
     */
    private void setDialogContent() {

        // Blends the chosen color 30% toward black to darken it; for example pure white
        // (255,255,255) becomes about (178,178,178).
        int color = ColorUtils.blendARGB(colorGameBackgroundId!=0?context.getResources().getColor(colorGameBackgroundId):context.getResources().getColor(R.color.black), Color.BLACK, 0.3f);

        if (textString != null)
            dialogText.setText(textString);
        else
            dialogText.setText(text);
        if (titleString != null)
            dialogTitle.setText(titleString);
        else
            dialogTitle.setText(title);

        // The score section appears only when the score_display resource flag is true and
        // setScoreString stored a non-empty value before setDialog; otherwise those layouts keep
        // the visibility set in the layout file.
        if (isResourceTrue(context, R.string.score_display) && (scoreString != null) && (!scoreString.isEmpty())) {

            dialog.findViewById(R.id.suzie_icon).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dialogText.getLayoutParams();
            // Weight 1 lets the text share its row with the icon that has just been made visible,
            // and its size drops to 40 raw pixels.
            layoutParams.weight = 1;
            dialogText.setLayoutParams(layoutParams);
            dialogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);


            dialogScore.setText(scoreString);
            dialogScore.setTextColor(color);
            Tools.startPulseAnimation(dialogScore, 11);

            // Either performance string on its own makes the shared performance layout and divider
            // visible.
            if (perfString != null) {
                dialogPerf.setText(perfString);
                dialogPerf.setTextColor(color);
                dialog.findViewById(R.id.performance_layout).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            }

            if (bestPerfString != null) {
                dialogBestPerf.setText(bestPerfString);
                dialogBestPerf.setTextColor(color);
                dialog.findViewById(R.id.performance_layout).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.vertical_line).setVisibility(View.VISIBLE);
            }

            dialog.findViewById(R.id.score_layout).setVisibility(View.VISIBLE);

        }

        oui.setBackgroundResource(buttonDrawableId);
        non.setBackgroundResource(buttonDrawableId);
    }

    public void showDialog() {

        // The cast requires the context to be an Activity; nothing is shown once that Activity is
        // finishing.
        if (dialog != null && context != null && !((Activity) context).isFinishing())
            dialog.show();
    }

    public void endDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setCloseListener(boolean closeOui, boolean closeNon) {

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whatever dialog the field holds when the click happens.
                dialog.dismiss();
            }
        };
        // A false flag leaves that button's existing listener in place.
        if (closeOui)
            oui.setOnClickListener(dismissListener);

        if (closeNon)
            non.setOnClickListener(dismissListener);

    }

    public void setScoreString(String scoreString) {
        // Before the dialog is built, only the field is stored; setDialog later reads it to decide
        // whether to show the score section.
        if (dialogScore != null)
            dialogScore.setText(scoreString);

        this.scoreString = scoreString;
    }

    public void setTitleString(String titleText) {
        // The text is not kept in titleString, so it reaches only a view that already exists and
        // is lost if the dialog is rebuilt.
        if (dialogTitle != null)
            dialogTitle.setText(titleText);
    }

    public void setTitleString(String titleText, float textSize) {
        this.setTitleString(titleText);
        // setTextSize(float) takes sp, so the pixel size is divided by scaledDensity; for example
        // 60 px at a scaled density of 3.0 gives 20 sp.
        dialogTitle.setTextSize(pixelsToSp(textSize));
    }

    public float pixelsToSp(float px) {
        // scaledDensity includes the user's font scale, so the result follows the system text-size
        // setting.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public void setScoreSize(float textSize) {
        // The value is taken as sp, unlike the pixel size accepted by the two-argument
        // setTitleString.
        dialogScore.setTextSize(textSize);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
