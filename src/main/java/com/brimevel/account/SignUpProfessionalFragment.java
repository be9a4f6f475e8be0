/*
 * Builds the sign-up dialog for professional accounts, checks its fields on submit and hands a new
 * Account to the requester inherited from SignUpOrConnectFormFragment. onCreateDialog inflates the
 * layout through setDialog, looks up every input, fills the institution-type spinner with a hint
 * entry placed before a resource array, and attaches the submit and cancel listeners. Submit runs
 * a fixed chain of checks and reports the first failure as a numeric code through
 * requester.onError, or else builds the Account and calls requester.createAccount. Once onSuccess
 * swaps the form for the success views and sets isFinished, the same submit button reports
 * completion instead of validating again.
 */
package com.brimevel.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.tools.SpinnerAdapter;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

public class SignUpProfessionalFragment extends SignUpOrConnectFormFragment {

    EditText signUpName;
    EditText signUpFirstname;
    EditText signUpEmail;
    EditText signUpPassword;
    EditText signUpPasswordConfirm;
    EditText signUpAddress;
    EditText signUpCity;
    EditText signUpZip;
    EditText signUpPhoneNumber;
    EditText signUpEstablishment;
    CheckBox signUpCheckBoxCGU;
    TextView signUpLinkCGU;
    Spinner spinnerInstitutionType;
    /**
     * Fields passed to setTextFields; which inputs it holds depends on the resource check in
     * onCreateDialog.
     */
    EditText[] formEditTexts;
    Button cancelButton;
    /**
     * Switches the submit button from validating the form to reporting completion; only onSuccess
     * sets it to true.
     */
    boolean isFinished;

    public SignUpProfessionalFragment() {
    }

    @SuppressLint("ValidFragment")
    public SignUpProfessionalFragment(SignUpOrConnectInterface source, Typeface typeface, boolean accountIsMandatory) {
        super(source, typeface, accountIsMandatory);
        // A new sign-up always starts in form mode, so the first submit click validates the
        // inputs.
        isFinished = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Custom UI:
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setDialog must run first because every lookup below reads from formDialog, and
        // submitButton is used further down.
        setDialog(savedInstanceState, R.layout.dialog_sign_up_professional, R.id.button_confirm);
        signUpName = (EditText) formDialog.findViewById(R.id.input_sign_up_name);
        signUpFirstname = (EditText) formDialog.findViewById(R.id.input_sign_up_firstname);
        signUpEmail = (EditText) formDialog.findViewById(R.id.input_sign_up_email);
        signUpPassword = (EditText) formDialog.findViewById(R.id.input_sign_up_password);
        signUpPasswordConfirm = (EditText) formDialog.findViewById(R.id.input_sign_up_password_confirm);
        signUpEstablishment = (EditText) formDialog.findViewById(R.id.input_sign_up_establishment_name);
        signUpAddress = (EditText) formDialog.findViewById(R.id.input_sign_up_address);
        signUpCity = (EditText) formDialog.findViewById(R.id.input_sign_up_city);
        signUpZip = (EditText) formDialog.findViewById(R.id.input_sign_up_zip);
        signUpPhoneNumber = (EditText) formDialog.findViewById(R.id.input_sign_up_phone_number);
        signUpCheckBoxCGU = (CheckBox) formDialog.findViewById(R.id.input_sign_up_legal);
        signUpLinkCGU = (TextView) formDialog.findViewById(R.id.cgu_link);
        formErrorTv = (TextView) formDialog.findViewById(R.id.form_error_msg);
        // Without a movement method, links inside the terms text would not respond to taps.
        signUpLinkCGU.setMovementMethod(LinkMovementMethod.getInstance());
        // Institution type spinner, with a leading hint entry:
        spinnerInstitutionType = (Spinner) formDialog.findViewById(R.id.spinner_institution_type);
        Resources resources = getActivity().getResources();
        String[] institutionsArrayFR = resources.getStringArray(R.array.institution_type_pro_table);
        // One slot longer than the resource array, because index 0 holds the hint entry and the
        // real types start at index 1; with 4 types the spinner shows 5 entries.
        String[] spinnerInstitutionArray = new String[institutionsArrayFR.length + 1];
        spinnerInstitutionArray[0] = "Type d'\u00e9tablissement";
        for (int i = 0; i < institutionsArrayFR.length; i++) {
            spinnerInstitutionArray[i + 1] = institutionsArrayFR[i];
        }
        spinnerInstitutionType.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_sheet_activity, spinnerInstitutionArray, spinnerInstitutionType));
        formEditTexts = new EditText[]{signUpName, signUpFirstname, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpEstablishment,
                signUpCity, signUpZip};
        // getIdentifier returns 0 when no id with that name exists in the app package, so the
        // longer list, which adds address and phone number, is used only in builds whose resources
        // define input_sign_up_code.
        if (getResources().getIdentifier("input_sign_up_code", "id", getActivity().getPackageName()) != 0) {
            formEditTexts = new EditText[]{signUpName, signUpFirstname, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpEstablishment,
                    signUpAddress, signUpCity, signUpZip, signUpPhoneNumber};
        }
        setTextFields(formEditTexts);
        // User interactions:
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful creation the button no longer re-reads the form and only
                // tells the requester the account exists.
                if (isFinished) {
                    requester.onCreateAccountSuccess(1, null);
                } else {
                    // Inputs:
                    String name = signUpName.getText().toString().trim();
                    String firstname = signUpFirstname.getText().toString().trim();
                    String email = signUpEmail.getText().toString().trim();
                    String password = signUpPassword.getText().toString().trim();
                    String passwordCOnfirm = signUpPasswordConfirm.getText().toString().trim();
                    String address = signUpAddress.getText().toString().trim();
                    String city = signUpCity.getText().toString().trim();
                    String zip = signUpZip.getText().toString().trim();
                    String phoneNumber = signUpPhoneNumber.getText().toString().trim();
                    String establishment = signUpEstablishment.getText().toString().trim();
                    // A bit of format control:
                    if (name.equals("") || firstname.equals("") || email.equals("") || password.equals("") || passwordCOnfirm.equals("")
                            || address.equals("") || city.equals("") || zip.equals("") || establishment.equals("")) {
                        requester.onError(1);
                    } else if (!password.equals(passwordCOnfirm)) {
                        requester.onError(2);
                    } else if (password.length() < 6) {
                        requester.onError(5);
                    } else if (!Tools.isEmailValid(email)) {
                        requester.onError(3);
                    } else if (!signUpCheckBoxCGU.isChecked()) {
                        requester.onError(4);
                    } else if (spinnerInstitutionType.getSelectedItemPosition() == 0) {
                        requester.onError(6);
                    } else { // We are clear:
                        Resources resources = getActivity().getResources();
                        String[] institutionsArrayServer = resources.getStringArray(R.array.institution_type_pro_server_table);
                        int typeInstitution = spinnerInstitutionType.getSelectedItemPosition();
                        // The spinner index is shifted by one to skip the hint: picking position 3
                        // reads entry 2 of the server table.
                        String institutionServer = institutionsArrayServer[typeInstitution - 1];
                        // Create account
                        Account account = new Account(institutionServer, name, firstname, email, password, establishment, address, city, zip, phoneNumber);
                        // The dialog stays open here; the requester is expected to call onSuccess
                        // once the account is created.
                        requester.createAccount(account);
                    }
                }
            }
        });
        // Cancel:
        cancelButton = (Button) formDialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses without calling the requester, unlike a successful submission.
                formDialog.dismiss();
            }
        });
        return formDialog;
    }

    @Override
    public void onSuccess() {
        // Disable signUp entries:
        RelativeLayout content = (RelativeLayout) formDialog.findViewById(R.id.content);
        // Hides the whole form and the cancel button, leaving the submit button as the only
        // control next to the success text.
        content.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // Enable TV:
        LinearLayout success_tvs = (LinearLayout) formDialog.findViewById(R.id.success_tvs);
        success_tvs.setVisibility(View.VISIBLE);
        // From now on a submit click goes to onCreateAccountSuccess instead of validating the form
        // again.
        isFinished = true;
    }

}
