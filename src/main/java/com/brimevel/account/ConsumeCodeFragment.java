/*
 * Shows the code-entry dialog and hands its input to a ConsumeCodeInterface; the fragment itself
 * does no network work. setDialog builds the dialog, and setTextFields makes edits to either field
 * clear the message line. Two click handlers then pass actions on: submit checks the code first,
 * and the lost-code link calls doRetrieveCode.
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
 * Partnership code form: the code, and an optional engagement code, go to
 * requester.consumeCode; a link asks for a lost code instead.
 */
public class ConsumeCodeFragment extends GenericFormFragment {

    ConsumeCodeInterface requester;
    EditText codeEditText, engagementCodeEditText;

    public ConsumeCodeFragment() {

    }

    public ConsumeCodeFragment(ConsumeCodeInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(buttonAppStyle, accountIsMandatory);
        this.requester = requester;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setDialog(savedInstanceState, R.layout.dialog_consume_code, R.id.button_confirm);
        codeEditText = (EditText) formDialog.findViewById(R.id.input_code);
        engagementCodeEditText = (EditText) formDialog.findViewById(R.id.input_engagement_code);
        setTextFields(new EditText[]{codeEditText, engagementCodeEditText});

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString().trim();
                // Only the main code is required. One made only of spaces is empty after trim,
                // goes to onError(1), and nothing is sent.
                if (code.equals("")) {
                    requester.onError(1);
                    return;
                }
                // An empty engagement code is passed as "", which sends the code alone.
                requester.consumeCode(code, engagementCodeEditText.getText().toString().trim());
            }
        });

        // Unlike submit, this handler reads neither field and leaves the dialog open.
        formDialog.findViewById(R.id.retrieve_code_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requester.doRetrieveCode();
            }
        });

        return formDialog;
    }
}
