/*
 * Asks which kind of account to create through a radio group, passes the choice to
 * requester.doSignUp and then closes its own dialog.
 */
package com.brimevel.account;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.example.dynseolibrary.R;

public class SignUpModeFragment extends SignUpOrConnectFormFragment{

    public SignUpModeFragment() {

    }

    public SignUpModeFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory){
        super(requester,buttonAppStyle, accountIsMandatory);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The validate button fills the role of submitButton here.
        setDialog(savedInstanceState, R.layout.dialog_institution_or_individual, R.id.validate_btn);
        final RadioGroup group = (RadioGroup) formDialog.findViewById(R.id.radiogroup);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getCheckedRadioButtonId returns -1 when nothing is selected; the child's
                // position in the group, not its id, decides the account type.
                int id= group.getCheckedRadioButtonId();
                View radioButton = group.findViewById(id);
                int radioId = group.indexOfChild(radioButton);
                if(id== -1) {
                    showFormErrorMsg(getString(R.string.choose_option));
                }else{
                    // Index 0 maps to PARTICULAR, 1 to PROFESSIONAL and any later child to
                    // INSTITUTION; the dialog is dismissed only after a choice has been sent.
                    if(radioId == 0){
                        requester.doSignUp(ConnectionConstants.PARTICULAR);
                    }else if(radioId == 1){
                        requester.doSignUp(ConnectionConstants.PROFESSIONAL);
                    }else{
                        requester.doSignUp(ConnectionConstants.INSTITUTION);
                    }
                    formDialog.dismiss();
                }
            }
        });

        return formDialog;
    }

    /**
     * Left empty: this dialog closes itself as soon as a type is chosen.
     */
    @Override
    public void onSuccess(){

    }
}
