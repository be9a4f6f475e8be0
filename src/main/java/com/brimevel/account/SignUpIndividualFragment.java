/*
 * Shows the sign-up form for an individual account inside the dialog built by the parent form
 * fragment, checks the typed values in a fixed order and hands an Account to the requester.
 * onCreateDialog looks up the fields, wires the confirm and cancel buttons and passes the text
 * inputs to setTextFields. Each failed check reports one numeric code through requester.onError
 * and stops the submission. When onSuccess runs, the form is swapped for the success views and
 * isFinished is set, so the next press of the confirm button reports completion instead of
 * submitting again.
 */
package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

public class SignUpIndividualFragment extends SignUpOrConnectFormFragment{

    /**
     * Shortest accepted password, counted after trimming; the institution form reuses it. Example:
     * "abcde" (5 characters) fails with error 5, while "abcdef" passes.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;

    EditText signUpPseudo, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpCode;
    EditText[] formEditTexts;
    /**
     * The stats and end-of-subscription boxes stay null when the layout lacks their ids, and
     * submission reads a null box as unchecked.
     */
    CheckBox signUpCheckBoxNewsletter, signUpCheckBoxStatsLetter, signUpCheckBoxEndSubscriptionLetter, signUpCheckBoxData, signUpCheckBoxCGU;
    TextView signUpLinkCGU;
    Button cancelButton;
    /**
     * Set by onSuccess; switches the confirm button from submitting the form to reporting a
     * finished sign-up.
     */
    boolean isFinished;

    public SignUpIndividualFragment() {

    }

    /**
     * setCancelable(false) stops the back key from closing the dialog, leaving the cancel button
     * to dismiss it.
     */
    public SignUpIndividualFragment(SignUpOrConnectInterface requester,Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(requester,buttonAppStyle, accountIsMandatory);
        isFinished = false;
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // setDialog receives the layout and the confirm button id; formDialog and submitButton are
        // only read after this call.
        setDialog(savedInstanceState, R.layout.dialog_sign_up_individual, R.id.button_confirm);
        formDialog.setCanceledOnTouchOutside(false);
        signUpPseudo = (EditText) formDialog.findViewById(R.id.input_sign_up_pseudo);
        signUpEmail = (EditText) formDialog.findViewById(R.id.input_sign_up_email);
        signUpPassword = (EditText) formDialog.findViewById(R.id.input_sign_up_password);
        signUpPasswordConfirm = (EditText) formDialog.findViewById(R.id.input_sign_up_password_confirm);

        //Stats letter checkbox is only looked up when its id exists at runtime
        int statsLetterID = getResources().getIdentifier("input_stats_letter", "id", getActivity().getPackageName());
        if(statsLetterID != 0)
            signUpCheckBoxStatsLetter = (CheckBox) formDialog.findViewById(R.id.input_stats_letter);

        //End subscription letter checkbox is only looked up when its id exists at runtime
        int endSubscriptionLetterID = getResources().getIdentifier("input_end_subscription_letter", "id", getActivity().getPackageName());
        if(endSubscriptionLetterID != 0)
            signUpCheckBoxEndSubscriptionLetter = (CheckBox) formDialog.findViewById(R.id.input_end_subscription_letter);

        signUpCheckBoxNewsletter = (CheckBox) formDialog.findViewById(R.id.input_newsletter);
        signUpCheckBoxData = (CheckBox) formDialog.findViewById(R.id.input_save_data);
        signUpCheckBoxCGU = (CheckBox) formDialog.findViewById(R.id.input_sign_up_legal);
        signUpLinkCGU = (TextView)  formDialog.findViewById(R.id.cgu_link);
        formErrorTv = (TextView) formDialog.findViewById(R.id.form_error_msg);
        // LinkMovementMethod lets links inside the signUpLinkCGU text respond to taps.
        signUpLinkCGU.setMovementMethod(LinkMovementMethod.getInstance());
        // Text inputs handed to setTextFields; the code field is appended below only when the
        // layout defines it.
        formEditTexts = new EditText[]{signUpPseudo, signUpEmail, signUpPassword, signUpPasswordConfirm};

        // getIdentifier returns 0 when no input_sign_up_code id exists, in which case signUpCode
        // stays null and the submitted code is null.
        int signUpCodeID = getResources().getIdentifier("input_sign_up_code", "id", getActivity().getPackageName());
        if(signUpCodeID != 0) {
            signUpCode = (EditText) formDialog.findViewById(R.id.input_sign_up_code);
            formEditTexts = new EditText[]{signUpPseudo, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpCode};
        }

        setTextFields(formEditTexts);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Once onSuccess has hidden the form, a press only tells the requester the sign-up
                // is done.
                if(isFinished)
                    requester.onCreateAccountSuccess(1, null);
                else {
                    // Every input is trimmed, so surrounding spaces neither count toward the
                    // password length nor break the password match.
                    String pseudosignUp = signUpPseudo.getText().toString().trim();
                    String emailsignUp = signUpEmail.getText().toString().trim();
                    String passwordsignUp = signUpPassword.getText().toString().trim();
                    String passwordsignUpc = signUpPasswordConfirm.getText().toString().trim();
                    String code = signUpCode != null ? signUpCode.getText().toString().trim() : null;

                    // Checks run in a fixed order and only the first failure is reported: with an
                    // empty confirmation field and a different password, error 1 is sent, not 2.
                    // The code field is not required.
                    if (pseudosignUp.equals("") || emailsignUp.equals("") || passwordsignUp.equals("") || passwordsignUpc.equals("")) {
                        requester.onError(1);
                        return;
                    }
                    if (!passwordsignUp.equals(passwordsignUpc)) {
                        requester.onError(2);
                        return;
                    }

                    if (passwordsignUp.length() < PASSWORD_MIN_LENGTH) {
                        requester.onError(5);
                        return;
                    }

                    // Email format is checked after the password checks, so an invalid email
                    // together with a 3-character password reports 5.
                    if (!Tools.isEmailValid(emailsignUp)) {
                        requester.onError(3);
                        return;
                    }

                    // The data box is checked before the CGU box; with both unticked, 7 is
                    // reported.
                    if (!signUpCheckBoxData.isChecked()) {
                        requester.onError(7);
                        return;
                    }

                    if (!signUpCheckBoxCGU.isChecked()) {
                        requester.onError(4);
                        return;
                    }

                    // Optional boxes missing from the layout count as false.
                    boolean letterEndSubscription = signUpCheckBoxEndSubscriptionLetter != null && signUpCheckBoxEndSubscriptionLetter.isChecked();
                    boolean newsletter = signUpCheckBoxNewsletter != null && signUpCheckBoxNewsletter.isChecked();
                    boolean letterStats = signUpCheckBoxStatsLetter != null && signUpCheckBoxStatsLetter.isChecked();
                    Account account = new Account(emailsignUp, pseudosignUp, passwordsignUp, code, letterEndSubscription, newsletter, letterStats);
                    requester.createAccount(account);
                }
            }
        });

        // Cancel only dismisses the dialog; nothing is sent to the requester.
        cancelButton = (Button) formDialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formDialog.dismiss();
            }
        });

        return formDialog;
    }

    /**
     * Hides the form and the cancel button and shows the success views; isFinished then turns the
     * confirm button into a completion signal.
     */
    @Override
    public void onSuccess(){
        RelativeLayout currentContent = (RelativeLayout) formDialog.findViewById(R.id.content);
        currentContent.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        LinearLayout successContent = (LinearLayout) formDialog.findViewById(R.id.success_tvs);
        successContent.setVisibility(View.VISIBLE);
        isFinished = true;
    }
}
