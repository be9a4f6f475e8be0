package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.example.dynseolibrary.R;

/**
 * Log-in form: the login (e-mail or pseudo) and the password go to requester.logIn; the server's
 * refusals come back as messages in the form.
 */
public class ConnectFragment extends SignUpOrConnectFormFragment {

    EditText loginEditText, passwordEditText;

    /**
     * Needed for the framework to re-create the fragment. The requester stays null in that case.
     */
    public ConnectFragment() {

    }

    public ConnectFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(requester, buttonAppStyle, accountIsMandatory);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setDialog(savedInstanceState, R.layout.dialog_connect, R.id.button_confirm);
        loginEditText = (EditText) formDialog.findViewById(R.id.input_login);
        passwordEditText = (EditText) formDialog.findViewById(R.id.input_password);
        setTextFields(new EditText[]{loginEditText, passwordEditText});

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a login of only spaces counts as empty.
                String login = loginEditText.getText().toString().trim();
                // Trimmed as the sign-up forms trim the password they send.
                String password = passwordEditText.getText().toString().trim();
                // Nothing is sent unless both fields hold text.
                if (login.equals("") || password.equals("")) {
                    requester.onError(1);
                    return;
                }
                // The dialog stays open until the requester calls onSuccess.
                requester.logIn(login, password);
            }
        });

        return formDialog;
    }

    /**
     * The requester has stored the account: the form closes.
     */
    @Override
    public void onSuccess() {
        dismiss();
    }
}
