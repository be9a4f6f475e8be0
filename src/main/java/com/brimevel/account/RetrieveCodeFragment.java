/*
 * Collects a last name and a first name in a dialog and hands them to a ConsumeCodeInterface,
 * doing no network work itself. setDialog builds the dialog, and setTextFields makes edits clear
 * the message line. The submit handler checks both names before calling retrieveCode.
 */
package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brimevel.platform.ConsumeCodeInterface;
import com.example.dynseolibrary.R;

/**
 * Lost code form: the user's last and first names go to requester.retrieveCode, which asks the
 * server to send the code again; the form then closes.
 */
public class RetrieveCodeFragment extends GenericFormFragment {

    ConsumeCodeInterface requester;
    EditText lastNameEditText, firstNameEditText;

    public RetrieveCodeFragment() {

    }

    public RetrieveCodeFragment(ConsumeCodeInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(buttonAppStyle, accountIsMandatory);
        this.requester = requester;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setDialog(savedInstanceState, R.layout.dialog_retrieve_code, R.id.button_confirm);
        lastNameEditText = (EditText) formDialog.findViewById(R.id.input_last_name);
        firstNameEditText = (EditText) formDialog.findViewById(R.id.input_first_name);
        setTextFields(new EditText[]{lastNameEditText, firstNameEditText});

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lastName = lastNameEditText.getText().toString().trim();
                String firstName = firstNameEditText.getText().toString().trim();
                // Both names are needed after trimming. For example, a first name of "  " becomes
                // "", goes to onError(1), and leaves the dialog open.
                if (lastName.equals("") || firstName.equals("")) {
                    requester.onError(1);
                    return;
                }
                requester.retrieveCode(lastName, firstName);
                // Dismissed right after the call, without waiting for an answer, so any later
                // reply finds this form already closed.
                formDialog.dismiss();
            }
        });

        return formDialog;
    }
}
