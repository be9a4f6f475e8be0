package com.teltano.esouvenirs.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.widgets.TypefacedTextView;
import com.brimevel.tools.Tools;

import java.util.List;

/**
 * Dialog manager
 */
public class DialogManager{

	public Activity activity; 						//Activty associated to the dialog
	private Dialog dialog; 							//Dialog object
	public Button yes; 								//Yes or ok Button
	public Button no;  								//No button
	private int buttonDrawableId; 					//Id of the button background drawable
	private int title; 								//Title string resource id
	private int text; 								//Text resource id of the dialog
	private int backgroundDrawableId; 				//Id of the background drawable
	private TextView dialogText; 					//textView of the dialog
	private String textString; 						//String of text
	private String titleString; 					//Title
	private TextView dialogTitle; 					//Title
	private RelativeLayout dialoglayout; 			// Layout

	/**
	 * Class constructor
	 *
	 * @param activity the associated activity
	 */
	public DialogManager(Activity activity){
		this.activity = activity;
	}

	/**
	 * Class constructor
	 *
	 * @param activity           the associated activity
	 * @param buttonDrawableId   Id of the button background drawable
	 * @param backgroundDrawable Id of the background drawable
	 * @param title              title of the dialog
	 * @param text               text of the dialog
	 */
	public DialogManager(Activity activity, int buttonDrawableId, int backgroundDrawable, int title, int text){
		this.activity = activity;
		this.buttonDrawableId = buttonDrawableId;
		this.title = title;
		this.text = text;
		this.backgroundDrawableId = backgroundDrawable;
	}

	/**
	 * Class constructor
	 *
	 * @param activity           the associated activity
	 * @param buttonDrawableId   Id of the button background drawable
	 * @param backgroundDrawable Id of the background drawable
	 * @param title              title of the dialog
	 * @param text               text of the dialog
	 */
	public DialogManager(Activity activity, int buttonDrawableId, int backgroundDrawable, String title, String text){
		this.activity = activity;
		this.buttonDrawableId = buttonDrawableId;
		this.titleString = title;
		this.textString = text;
		this.backgroundDrawableId = backgroundDrawable;
	}

	/**
	 * Initializes the dialog
	 */
	private void initDialog() {
		// This semi-transparent black drawable is never attached to the dialog, so it has no
		// visible effect.
		ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
		dialogColor.setAlpha(130);
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// 0xF2FFFFFF is ARGB, meaning near-opaque white. FLAG_DIM_BEHIND is cleared so the screen
		// behind is not darkened.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xF2FFFFFF));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	/**
	 * Builds the dialog showing the three discussion questions
	 *
	 * @param questions list of string containing the questions
	 */
	public void setLetsTalkDialog(List<String> questions) {
		//Get info from the xml file
		initDialog();
		dialog.setContentView(R.layout.dialog_questions);

		//Question views
		TextView firstQuestion = (TextView) dialog.findViewById(R.id.textView1);
		TextView secondQuestion = (TextView) dialog.findViewById(R.id.textView2);
		TextView thirdQuestion = (TextView) dialog.findViewById(R.id.textView3);

		// The list must hold at least three entries, or get() throws. Each entry is parsed as
		// HTML, so markup in the questions is rendered.
		firstQuestion.setText(Html.fromHtml("- " + questions.get(0)));
		secondQuestion.setText(Html.fromHtml("- " + questions.get(1)));
		thirdQuestion.setText(Html.fromHtml("- " + questions.get(2)));
	}

	/**
	 *
	 * @param hints list of string containing the hints
	 */
	public void setHintsDialog(List<String> hints) {
		initDialog();
		dialog.setContentView(R.layout.dialog_hints_list);
		TypefacedTextView hintsText = (TypefacedTextView) dialog.findViewById(R.id.textView0);
		hintsText.setText(activity.getString(R.string.hints));
		final TextView hint_1 = (TextView) dialog.findViewById(R.id.textView1);
		final TextView hint_2 = (TextView) dialog.findViewById(R.id.textView2);
		final TextView hint_3 = (TextView) dialog.findViewById(R.id.textView3);
		// The hints are shown one at a time. Each button hides itself and reveals its hint plus
		// the next button, which means the layout is expected to start with the hints and the
		// later buttons hidden.
		hint_1.setText(activity.getString(R.string.one) + " " +  hints.get(0));
		hint_2.setText(activity.getString(R.string.two)+ " " + hints.get(1));
		hint_3.setText(activity.getString(R.string.three)+ " " +  hints.get(2));
		final Button firstHintBtn = (Button) dialog.findViewById(R.id.firstHintBtn);
		final Button secondHintBtn = (Button) dialog.findViewById(R.id.secondHintBtn);
		final Button thirdHintBtn = (Button) dialog.findViewById(R.id.thirdHintBtn);
		//Set the font for the buttons
		Typeface font = Typeface.createFromAsset(activity.getAssets(), Constants.FONT);
		firstHintBtn.setTypeface(font);
		secondHintBtn.setTypeface(font);
		thirdHintBtn.setTypeface(font);
		firstHintBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				firstHintBtn.setVisibility(View.GONE);
				secondHintBtn.setVisibility(View.VISIBLE);
				hint_1.setVisibility(View.VISIBLE);
			}});
		secondHintBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				secondHintBtn.setVisibility(View.GONE);
				thirdHintBtn.setVisibility(View.VISIBLE);
				hint_2.setVisibility(View.VISIBLE);
			}});
		thirdHintBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				hint_3.setVisibility(View.VISIBLE);
				thirdHintBtn.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds the dialog to show, add or change the legend
	 */
	public void setLegendDialog(String currentLegend) {
		initDialog();
		dialog.setContentView(R.layout.dialog_legend);
		final LinearLayout showLegend = (LinearLayout) dialog.findViewById(R.id.layoutShowLegend);
		final LinearLayout addLegend = (LinearLayout) dialog.findViewById(R.id.layoutAddLegend);
		final TextView legend = (TextView) dialog.findViewById(R.id.textLegend);
		final Button addOrChangeBtn = (Button) dialog.findViewById(R.id.btnAddOrChange);
		final Button closeBtn = (Button) dialog.findViewById(R.id.btnCloseDialog);
		final Button validBtn = (Button) dialog.findViewById(R.id.btnValidChangeLegend);
		final Button cancelBtn = (Button) dialog.findViewById(R.id.btnCancelChangeLegend);
		final EditText legendToModify = (EditText) dialog.findViewById(R.id.editTextAddedLegend);
		final Button eraseText = (Button) dialog.findViewById(R.id.erase_btn);

		Typeface font = Typeface.createFromAsset(activity.getAssets(), Constants.FONT);
		addOrChangeBtn.setTypeface(font);
		closeBtn.setTypeface(font);
		validBtn.setTypeface(font);
		cancelBtn.setTypeface(font);

		// A null legend means none has been set yet. An empty string is treated as an existing
		// legend and shows the change label.
		if (currentLegend == null) {
			legend.setText(R.string.no_legend);
			addOrChangeBtn.setText(R.string.add_legend);
		} else {
			legend.setText(currentLegend);
			addOrChangeBtn.setText(R.string.change_legend);
			legendToModify.setText(currentLegend);
		}
		addOrChangeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLegend.setVisibility(View.GONE);
				addLegend.setVisibility(View.VISIBLE);
				eraseText.setVisibility(View.VISIBLE);
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLegend.setVisibility(View.VISIBLE);
				addLegend.setVisibility(View.GONE);
				eraseText.setVisibility(View.GONE);
			}
		});
		validBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//let's change the legend value
				EditText legendEditable = (EditText) dialog.findViewById(R.id.editTextAddedLegend);
				// Validation writes the legend into the shared static session sheet, creating one
				// if needed, so the value is kept even when no session exists yet.
				if (SessionSheet.currentSessionSheet == null){
					SessionSheet.currentSessionSheet = new SessionSheet();
				}
				SessionSheet.currentSessionSheet.setLegend(legendEditable.getText().toString());
				Tools.showToast(activity.getBaseContext(), activity.getString(R.string.add_legend_toast));
				endDialog();
			}
		});
		eraseText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//the user wants to erase the text
				legendToModify.setText("");
			}
		});
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endDialog();
			}
		});
	}

	/**
	 * Sets the dialog
	 */
	public void setDialog(){
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_dialog_menu);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(R.layout.dialog_exit_layout);
		dialoglayout = (RelativeLayout)  dialog.findViewById(R.id.dialogprincipal);
		// A zero or negative id keeps the layout's own background.
		if (backgroundDrawableId > 0)
			dialoglayout.setBackgroundResource(backgroundDrawableId);
		dialogText = (TextView) dialog.findViewById(R.id.text_dialog);
		dialogTitle = (TextView) dialog.findViewById(R.id.titre_dialog);
		no = (Button) dialog.findViewById(R.id.no);
		yes = (Button) dialog.findViewById(R.id.yes);
		setDialogContent();
	}

	/**
	 * Builds the dialog with the string content given to the constructor
	 */
	public void setDialogString(){
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Unlike the other builders, this dialog cannot be dismissed by back or an outside touch.
		// It can only close through a button listener or endDialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_exit_layout);
		dialoglayout = (RelativeLayout)  dialog.findViewById(R.id.dialogprincipal);
		dialogText = (TextView) dialog.findViewById(R.id.text_dialog);
		dialogTitle = (TextView) dialog.findViewById(R.id.titre_dialog);
		no = (Button) dialog.findViewById(R.id.no);
		yes = (Button) dialog.findViewById(R.id.yes);
		setDialogContentString();
	}

	/**
	 * Sets the dialog content, considering that the values are strings
	 */
	public void setDialogContentString(){
		dialogText.setText(textString);

		dialogTitle.setText(titleString);

		yes.setBackgroundResource(buttonDrawableId);
		no.setBackgroundResource(buttonDrawableId);
	}

	/**
	 * Sets the dialog content, considering that the values are string resource ids
	 */
	public void setDialogContent(){
		dialogText.setText(text);
		dialogTitle.setText(title);
		yes.setBackgroundResource(buttonDrawableId);
		no.setBackgroundResource(buttonDrawableId);
	}

	/**
	 * Shows the dialog
	 */
	public void showDialog(){
		dialog.show();
	}

	/**
	 * Ends the dialog
	 */
	public void endDialog(){
		dialog.dismiss();
	}

	/**
	 * Sets the close listener, i.e the buttons to close the dialog
	 *
	 * @param closeYes if we set a close action to the yes button
	 * @param closeNo  if we set a close action to the no button
	 */
	public void setCloseListener(boolean closeYes, boolean closeNo) {
		OnClickListener closeListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};

		if (closeYes)
			yes.setOnClickListener(closeListener);
		if (closeNo)
			no.setOnClickListener(closeListener);
	}

	/**
	 * @return The associated dialog
	 */
	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * @return if the dialog is showing
	 */
	public boolean isShowing() {
		return dialog.isShowing();
	}
}
