/*
 * Shows a fullscreen entry dialog with connect, sign-up and visit buttons, each forwarding to one
 * method of the requester passed to the constructor. The visit button is hidden unless the
 * visit_mode resource reads as true.
 */
package com.brimevel.account;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brimevel.platform.SignUpOrConnectInterface;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

public class SignUpOrConnectFragment extends DialogFragment {

    /**
     * Receives the action of each of the three buttons.
     */
    SignUpOrConnectInterface requester;
    Typeface buttonAppStyle;
    boolean accountIsMandatory;



    public SignUpOrConnectFragment() {

    }

    public SignUpOrConnectFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        this.requester = requester;
        this.buttonAppStyle = buttonAppStyle;
        this.accountIsMandatory = accountIsMandatory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the DialogFullscreen style and ignores taps outside it.
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dialog_sign_up_connect);
        dialog.setCanceledOnTouchOutside(false);
        Button connct = (Button) dialog.findViewById(R.id.dialog_connect);
        Button subsc = (Button) dialog.findViewById(R.id.dialog_sign);
        Button visit = (Button) dialog.findViewById(R.id.dialog_visit);

        // Tools.isResourceTrue reads the visit_mode string; when it is not true the visit button
        // is set to GONE, so it is not shown and its listener below cannot be tapped.
        if(!Tools.isResourceTrue(getActivity().getApplicationContext(), R.string.visit_mode))visit.setVisibility(View.GONE);

        connct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connect passes 0 and sign-up passes false to the requester; this dialog does not
                // dismiss itself in any of the three listeners.
                requester.doConnect(0);
            }
        });

        subsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requester.doSelectTypeForSignUp(false);
            }
        });

        visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requester.doVisit();
            }
        });

        return dialog;
    }

}
