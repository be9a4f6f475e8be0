package com.brimevel.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.dynseolibrary.R;

/**
 * Base of the account and code forms: a full-screen dialog with a submit button and a message
 * line (form_error_msg) where the requester shows the errors of the form and of the server.
 */
public abstract class GenericFormFragment extends DialogFragment {

    protected Typeface buttonAppStyle;

    protected Dialog formDialog;
    protected Button submitButton;
    protected TextView formErrorTv;

    public GenericFormFragment() {

    }

    /**
     * accountIsMandatory is accepted but not kept here.
     */
    public GenericFormFragment(Typeface buttonAppStyle, boolean accountIsMandatory) {
        this.buttonAppStyle = buttonAppStyle;
    }

    /**
     * Builds formDialog from the layout and finds its submit button and message line. A cancel
     * button (button_cancel), when the layout has one, closes the dialog unless the form gives it
     * another action.
     */
    protected void setDialog(Bundle savedInstanceState, int layoutId, int submitButtonId) {
        // A new dialog is built on each call, so subclasses look up their views again each time,
        // as their onCreateDialog does.
        formDialog = new Dialog(getActivity(), R.style.DialogFullscreen);
        // The keyboard stays hidden until a field is tapped.
        formDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        formDialog.setContentView(layoutId);
        // Only touches outside are blocked. The back key still cancels, since setCancelable is
        // left alone.
        formDialog.setCanceledOnTouchOutside(false);

        submitButton = (Button) formDialog.findViewById(submitButtonId);
        // Null after the no-arg constructor. The layout's own font is then kept.
        if (buttonAppStyle != null) {
            submitButton.setTypeface(buttonAppStyle);
        }
        // showFormErrorMsg needs the layout to have this view. setTextFields checks it for null.
        formErrorTv = (TextView) formDialog.findViewById(R.id.form_error_msg);

        View cancelButton = formDialog.findViewById(R.id.button_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    formDialog.dismiss();
                }
            });
        }
    }

    /**
     * The fields of the form: the message of a previous error is cleared as soon as one of them
     * is edited.
     */
    protected void setTextFields(EditText[] fields) {
        for (EditText field : fields) {
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (formErrorTv != null) {
                        // Only the text is cleared. A line made visible by showFormErrorMsg stays
                        // visible and blank.
                        formErrorTv.setText("");
                    }
                }
            });
        }
    }

    /**
     * Shows the message in the form's message line.
     */
    public void showFormErrorMsg(String msg) {
        // Needs setDialog to have run.
        formErrorTv.setText(msg);
        formErrorTv.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the requester when the server accepted the form. Forms that show a success state
     * override it.
     */
    public void onSuccess() {

    }
}
