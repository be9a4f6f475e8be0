/*
 * Shows the sign-up form for an institution, validates the typed values in a fixed order and hands
 * an institution Account to the requester. onCreateDialog fills a spinner whose first entry is a
 * prompt, collects the text inputs for setTextFields and wires the confirm and cancel buttons.
 * Each failed check sends one numeric code to requester.onError and stops. When all checks pass,
 * the selected spinner position picks the matching server value for the Account. onSuccess hides
 * the form and sets isFinished, after which the confirm button only reports completion.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.tools.SpinnerAdapter;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

public class SignUpInstitutionFragment extends SignUpOrConnectFormFragment{

    /**
     * The phone number field is read on submit but is not required to be filled.
     */
    EditText signUpInstitution, signUpContactName, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpAddress, signUpCity, signUpZip, signUpPhoneNumber;
    EditText[] formEditTexts;
    CheckBox signUpCheckBoxCGU;
    TextView signUpLinkCGU;
    Spinner spinnerInstitutionType;
    Button cancelButton;
    /**
     * Set by onSuccess; makes the confirm button report completion instead of resubmitting.
     */
    boolean isFinished;

    public SignUpInstitutionFragment() {

    }

    public SignUpInstitutionFragment(SignUpOrConnectInterface requester,Typeface buttonAppStyle, boolean accountIsMandatory){
        super(requester,buttonAppStyle, accountIsMandatory);
        isFinished = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setDialog receives the institution layout and the confirm button id; formDialog and
        // submitButton are only read after this call.
        setDialog(savedInstanceState, R.layout.dialog_sign_up_institution, R.id.button_confirm);

        signUpInstitution = (EditText) formDialog.findViewById(R.id.input_sign_up_institution_name);
        signUpContactName = (EditText)  formDialog.findViewById(R.id.input_sign_up_contact_name);
        signUpEmail = (EditText)  formDialog.findViewById(R.id.input_sign_up_email);
        signUpPassword = (EditText)  formDialog.findViewById(R.id.input_sign_up_password);
        signUpPasswordConfirm = (EditText)  formDialog.findViewById(R.id.input_sign_up_password_confirm);
        signUpAddress = (EditText)  formDialog.findViewById(R.id.input_sign_up_address);
        signUpCity = (EditText)  formDialog.findViewById(R.id.input_sign_up_city);
        signUpZip = (EditText)  formDialog.findViewById(R.id.input_sign_up_zip);
        signUpPhoneNumber = (EditText)  formDialog.findViewById(R.id.input_sign_up_phone_number);
        signUpCheckBoxCGU = (CheckBox) formDialog.findViewById(R.id.input_sign_up_legal);
        signUpLinkCGU = (TextView)  formDialog.findViewById(R.id.cgu_link);
        formErrorTv = (TextView) formDialog.findViewById(R.id.form_error_msg);
        signUpLinkCGU.setMovementMethod(LinkMovementMethod.getInstance());

        spinnerInstitutionType = (Spinner) formDialog.findViewById(R.id.spinner_institution_type);
        // Display names come from institution_type_table, while the values sent on submit come
        // from institution_type_server_table, matched by index.
        String[] institutionTypeTable = getActivity().getResources().getStringArray(R.array.institution_type_table);
        // first entry is a placeholder prompt, the real types follow it
        String[] institutionTypeTableWithDefaultChoice = new String[institutionTypeTable.length + 1];
        institutionTypeTableWithDefaultChoice[0] = "Type d'institution";
        // Shifts each type one slot right, so a table of 3 types gives a 4-entry array with the
        // prompt at index 0.
        for(int i=0 ; i<institutionTypeTable.length ; i++)institutionTypeTableWithDefaultChoice[i+1] = institutionTypeTable[i];
        spinnerInstitutionType.setAdapter(new SpinnerAdapter(getActivity(), R.layout.spinner_sheet_activity, institutionTypeTableWithDefaultChoice, spinnerInstitutionType));

        // The phone number field is left out of this list unless the check below passes.
        formEditTexts = new EditText[]{signUpInstitution, signUpContactName, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpAddress, signUpCity, signUpZip};

        // When the layout defines input_sign_up_code, getIdentifier returns a non-zero id and the
        // list is rebuilt with the phone number field added; no code field is read in this form.
        int signUpCodeID = getResources().getIdentifier("input_sign_up_code", "id", getActivity().getPackageName());
        if(signUpCodeID != 0)
            formEditTexts = new EditText[]{signUpInstitution, signUpContactName, signUpEmail, signUpPassword, signUpPasswordConfirm, signUpAddress, signUpCity, signUpZip, signUpPhoneNumber};

        setTextFields(formEditTexts);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once onSuccess has run, a press only reports the finished sign-up.
                if(isFinished)
                    requester.onCreateAccountSuccess(1, null);
                else {
                    // Every value is trimmed, so a field holding only spaces counts as empty.
                    String institutionsignUp = signUpInstitution.getText().toString().trim();
                    String namesignUp = signUpContactName.getText().toString().trim();
                    String emailsignUp = signUpEmail.getText().toString().trim();
                    String passwordsignUp = signUpPassword.getText().toString().trim();
                    String passwordsignUpc = signUpPasswordConfirm.getText().toString().trim();
                    String addresssignUp = signUpAddress.getText().toString().trim();
                    String citysignUp = signUpCity.getText().toString().trim();
                    String zipsignUp = signUpZip.getText().toString().trim();
                    String phonenumbersignUp = signUpPhoneNumber.getText().toString().trim();

                    // Every field except the phone number must be filled; the first failed check
                    // wins, so empty fields report 1 even if the passwords also differ.
                    if (institutionsignUp.equals("") || emailsignUp.equals("") || passwordsignUp.equals("") || passwordsignUpc.equals("") || addresssignUp.equals("") || citysignUp.equals("") || zipsignUp.equals("") || namesignUp.equals("")) {
                        requester.onError(1);
                        return;
                    }

                    if (!passwordsignUp.equals(passwordsignUpc)) {
                        requester.onError(2);
                        return;
                    }

                    // Shares the individual form's minimum of 6 characters.
                    if (passwordsignUp.length() < SignUpIndividualFragment.PASSWORD_MIN_LENGTH){
                        requester.onError(5);
                        return;
                    }

                    if (!Tools.isEmailValid(emailsignUp)) {
                        requester.onError(3);
                        return;
                    }

                    // The CGU box is checked before the spinner, so with both missing, 4 is
                    // reported.
                    if (!signUpCheckBoxCGU.isChecked()) {
                        requester.onError(4);
                        return;
                    }

                    // Position 0 is the prompt entry, so no real type has been chosen.
                    if(spinnerInstitutionType.getSelectedItemPosition() == 0){
                        requester.onError(6);
                        return;
                    }

                    // Server values line up with the display table one slot lower because of the
                    // prompt: picking position 2 sends institutionTypeServerTable[1].
                    String[] institutionTypeServerTable = getActivity().getResources().getStringArray(R.array.institution_type_server_table);

                    // Account takes the server type first, then contact name, institution name,
                    // email, password, address, city, zip and phone number.
                    Account account = new Account(
                            institutionTypeServerTable[spinnerInstitutionType.getSelectedItemPosition()-1],
                            namesignUp, institutionsignUp, emailsignUp, passwordsignUp, addresssignUp, citysignUp, zipsignUp, phonenumbersignUp);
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
     * Replaces the form with the success views and hides cancel; isFinished then changes what the
     * confirm button does.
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
