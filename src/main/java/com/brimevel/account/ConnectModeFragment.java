package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.example.dynseolibrary.R;

/**
 * Asks the user which kind of account to connect to, then opens the log-in form and closes
 * itself; the twin of SignUpModeFragment on the connect side, on the same layout.
 */
public class ConnectModeFragment extends SignUpOrConnectFormFragment {

    public ConnectModeFragment() {

    }

    public ConnectModeFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(requester, buttonAppStyle, accountIsMandatory);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the same layout as the sign-up choice, so both share the order of its radio
        // buttons.
        setDialog(savedInstanceState, R.layout.dialog_institution_or_individual, R.id.validate_btn);
        final RadioGroup group = (RadioGroup) formDialog.findViewById(R.id.radiogroup);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = group.getCheckedRadioButtonId();
                // RadioGroup returns -1 when no button is checked. The dialog then stays open and
                // shows a message.
                if (id == -1) {
                    showFormErrorMsg(getString(R.string.choose_option));
                    return;
                }
                // Same child order as the sign-up choice: individual, professional, institution.
                int radioId = group.indexOfChild(group.findViewById(id));
                // Any index other than 0 or 1 maps to INSTITUTION, including a button added after
                // the third.
                if (radioId == 0) {
                    requester.doConnect(ConnectionConstants.PARTICULAR);
                } else if (radioId == 1) {
                    requester.doConnect(ConnectionConstants.PROFESSIONAL);
                } else {
                    requester.doConnect(ConnectionConstants.INSTITUTION);
                }
                // Closes only after a type has been passed to doConnect, which opens the log-in
                // form.
                formDialog.dismiss();
            }
        });

        return formDialog;
    }
}
