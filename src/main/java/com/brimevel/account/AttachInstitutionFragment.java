package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.example.dynseolibrary.R;

/**
 * Attaches the user's account to an institution: the user's login and password, and the
 * institution's login and code. Like the sign-up forms, once the server has accepted, the form
 * shows its success panel and the confirm button closes the flow.
 */
public class AttachInstitutionFragment extends SignUpOrConnectFormFragment {

    EditText loginEditText, passwordEditText, codeLoginEditText, codeValueEditText;
    Button cancelButton;
    /**
     * False until onSuccess. From then on the submit button closes the flow instead of sending the
     * form again.
     */
    boolean isFinished;

    /**
     * Needed for the framework to re-create the fragment. The requester and the button typeface
     * stay null in that case.
     */
    public AttachInstitutionFragment() {

    }

    public AttachInstitutionFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(requester, buttonAppStyle, accountIsMandatory);
        isFinished = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setDialog(savedInstanceState, R.layout.dialog_attach_institution, R.id.button_confirm);
        loginEditText = (EditText) formDialog.findViewById(R.id.input_login);
        passwordEditText = (EditText) formDialog.findViewById(R.id.input_password);
        codeLoginEditText = (EditText) formDialog.findViewById(R.id.input_institution_login);
        codeValueEditText = (EditText) formDialog.findViewById(R.id.input_institution_code);
        setTextFields(new EditText[]{loginEditText, passwordEditText, codeLoginEditText, codeValueEditText});

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After onSuccess the form is hidden: the click closes the flow.
                if (isFinished) {
                    requester.onAttachInstitutionSuccess(1, null);
                    return;
                }
                // Every field is trimmed, so a field holding only spaces counts as empty.
                String login = loginEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();
                String codeLogin = codeLoginEditText.getText().toString().trim();
                String codeValue = codeValueEditText.getText().toString().trim();
                // If any field is empty, nothing is sent and the requester only gets onError(1).
                if (login.equals("") || password.equals("") || codeLogin.equals("") || codeValue.equals("")) {
                    requester.onError(1);
                    return;
                }
                // The form stays open. The requester calls onSuccess once the server accepts, or
                // shows the refusal in the message line.
                requester.attachToInstitution(login, password, codeLogin, codeValue);
            }
        });

        // Closes the dialog (set by setDialog); kept to be hidden on success.
        cancelButton = (Button) formDialog.findViewById(R.id.button_cancel);

        return formDialog;
    }

    /**
     * Swaps the form for the success panel and hides cancel, so the confirm button is the way out.
     */
    @Override
    public void onSuccess() {
        // Relies on onCreateDialog having run, since it uses formDialog and cancelButton.
        RelativeLayout currentContent = (RelativeLayout) formDialog.findViewById(R.id.content);
        currentContent.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        LinearLayout successContent = (LinearLayout) formDialog.findViewById(R.id.success_tvs);
        successContent.setVisibility(View.VISIBLE);
        isFinished = true;
    }
}
