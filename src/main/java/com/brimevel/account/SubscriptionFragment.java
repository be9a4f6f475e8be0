/*
 * Shows a fullscreen subscription offer dialog and, for users whose stored email is a real
 * account, an extra entry for redeeming a code. setDialog builds the dialog and its buttons,
 * applies any texts given earlier through setTexts, and reads the shared preferences that
 * consumeCode and onConsumeCodeSuccess later use. Submit reports acceptance to the
 * SubscriptionInterface requester with a mode number chosen from a resource flag, while cancel
 * dismisses and reports that the offer was ignored. The requester can then move the dialog into
 * its later states through onSuccessOrFailure, displayInputEmail or onTerminal, and code
 * redemption runs through ConsumeCodeTask, whose outcome returns to onConsumeCodeSuccess or
 * onError.
 */
package com.brimevel.account;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevel.platform.ConsumeCodeInterface;
import com.brimevel.platform.SubscriptionInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.ConsumeCodeTask;
import com.brimevel.platform.server.SubscriptionTask;
import com.brimevel.tools.Tools;
import com.example.dynseolibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SubscriptionFragment extends DialogFragment implements ConsumeCodeInterface {

    /**
     * Optional overrides for the layout texts; a null value keeps the text defined in the layout.
     */
    String theTitle, theMessage, submitButtonText, cancelButtonText;
    SubscriptionInterface requester;
    /**
     * Receives the code button click; the source constructor points it at this fragment, so
     * consumption runs through consumeCode below.
     */
    ConsumeCodeInterface consumeCodeInterface;
    Dialog dialog;
    Button submitButton, cancelButton;
    // Code entry for professional accounts only:
    RelativeLayout codeLayout;
    EditText codeEditText;
    ImageButton codeButton;
    /**
     * Default shared preferences, loaded in setDialog and read again when a code is consumed or
     * its subscription dates are saved.
     */
    SharedPreferences sp;

    public SubscriptionFragment() {
    }

    @SuppressLint("ValidFragment")
    public SubscriptionFragment(SubscriptionInterface source) {
        this.requester = source;
        this.consumeCodeInterface = this;
    }

    // In case a binary has to set more meaningful and personalised messages:
    public void setTexts(String theTitle, String theMessage, String submitButtonText, String cancelButtonText) {
        // The values are only applied in setDialog, so this must be called before the dialog is
        // created to have any effect.
        this.theTitle = theTitle;
        this.theMessage = theMessage;
        this.submitButtonText = submitButtonText;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setDialog(Bundle savedInstanceState, int layoutId, int submitButtonId) {
        // --- Dialog ----------------------------------
        this.dialog = new Dialog(getActivity(), R.style.DialogFullscreen);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_HIDDEN);
        dialog.setContentView(layoutId);
        dialog.setCanceledOnTouchOutside(false);
        // --- Buttons ----------------------------------
        submitButton = (Button) dialog.findViewById(submitButtonId);
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        codeLayout = (RelativeLayout) dialog.findViewById(R.id.codeLayout);
        codeEditText = (EditText) dialog.findViewById(R.id.edittext_code);
        codeButton = (ImageButton) dialog.findViewById(R.id.button_code);
        // --- Set text, if necessary ----------------------------------
        if (theTitle != null) {
            TextView title = (TextView) dialog.findViewById(R.id.title_subscription);
            title.setText(theTitle);
        }
        if (theMessage != null) {
            TextView message = (TextView) dialog.findViewById(R.id.form_error_msg);
            // The message goes through Html.fromHtml, so it may carry simple HTML markup.
            message.setText(Html.fromHtml(theMessage));
        }
        if (submitButtonText != null) {
            submitButton.setText(submitButtonText);
        }
        if (cancelButtonText != null) {
            cancelButton.setText(cancelButtonText);
        }
        // Loaded before the email check because both the check and the later code consumption read
        // from these preferences.
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            String email = Account.getEmailFromSP(sp);
            // The code entry is shown only when a stored email exists, differs from the
            // freemium_email resource value, and the layout actually has the code views; a failure
            // reading the account skips the entry entirely.
            if (email != null && !email.isEmpty() && !email.equals(getActivity().getResources().getString(R.string.freemium_email)) && codeLayout != null && codeEditText != null) {
                // Pop code, for professional accounts:
                codeLayout.setVisibility(View.VISIBLE);
                // show button only if text not empty:
                codeEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d("SubscriptionFragment", "onTextChanged");
                        // Shows the button on every edit; afterTextChanged then hides it again
                        // when the field ends up empty.
                        codeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.d("SubscriptionFragment", "afterTextChanged");
                        if (s == null || s.toString().equals("")) {
                            codeButton.setVisibility(View.GONE);
                        } else {
                            codeButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                codeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String code = codeEditText.getText().toString().trim();
                        // Passes an empty email, which makes consumeCode use the ConsumeCodeTask
                        // constructor without an email.
                        consumeCodeInterface.consumeCode(code, "");
                    }
                });
            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    // Basic UI:
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the shared setDialog with the basic subscription layout, so the code entry rules
        // above apply here as well.
        setDialog(savedInstanceState, R.layout.dialog_subscribe, R.id.button_confirm);
        // Callbacks:
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The needsCode resource flag picks the mode passed to the requester: 2 when it is
                // true, 0 otherwise.
                if (Tools.isResourceTrue(getActivity().getApplicationContext(), R.string.needsCode)) {
                    requester.onSubscriptionAccepted(2, null);
                } else {
                    requester.onSubscriptionAccepted(0, null);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each call is null-checked, so cancel still works when the fragment was built
                // without a requester.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (requester != null) {
                    requester.onSubscriptionIgnored();
                }
            }
        });
        return dialog;
    }

    public void onSuccessOrFailure(String message) {
        // Final state of the dialog: the message replaces the current text and the submit button
        // is rewired as a close button.
        TextView tv_message = (TextView) dialog.findViewById(R.id.form_error_msg);
        tv_message.setText(message);
        // Hide cancel button and code entry, if visible:
        cancelButton.setVisibility(View.GONE);
        if (codeLayout != null) {
            codeLayout.setVisibility(View.GONE);
        }
        // Pop final close button!
        submitButton.setText(getString(R.string.close));
        // The close button does not dismiss the dialog itself; it only reports to the requester,
        // and does nothing when there is no requester.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (requester != null) {
                    requester.onSubscriptionIgnored();
                }
            }
        });
    }

    // Asks for the email again, then sends the subscription with it:
    public void displayInputEmail(final SubscriptionInterface requester, String message, String email) {
        // The parameter requester hides the field of the same name, so the task started below
        // reports to the object passed in here.
        if (codeLayout != null) {
            codeLayout.setVisibility(View.GONE);
        }
        TextView tv_message = (TextView) dialog.findViewById(R.id.form_error_msg);
        tv_message.setText(Html.fromHtml(message));
        // Pre-filled with the given email so the user only corrects it; the text is sent as typed,
        // without trimming.
        final EditText inputEmail = (EditText) dialog.findViewById(R.id.input_email);
        inputEmail.setVisibility(View.VISIBLE);
        inputEmail.setText(email);
        submitButton.setText(getString(R.string.validate));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputEmail.setVisibility(View.GONE);
                // The input is hidden as soon as the request starts, leaving the message and
                // submit button visible.
                new SubscriptionTask(requester, inputEmail.getText().toString()).execute();
            }
        });
    }

    // Displays the Joe icon, which opens the store page of the other app:
    public void onTerminal(String message) {
        // Builds on the final close state, then adds a tappable icon.
        onSuccessOrFailure(message);
        ImageView iconJoe = (ImageView) dialog.findViewById(R.id.icon_Joe);
        iconJoe.setVisibility(View.VISIBLE);
        iconJoe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the market scheme to open the store listing of the other app.
                Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("market://details?id=com.example.companion"));
                Log.d("go to second App", "" + intent);
                startActivity(intent);
            }
        });
    }

    // When you want to try consuming the code:
    @Override
    public void consumeCode(String code, String email) {
        try {
            // Depends on sp having been set by setDialog; if reading the user id throws, the error
            // is printed and no task starts.
            int userId = Account.getUserIdFromSP(sp);
            ConsumeCodeTask rgt;
            // An empty email picks the task variant that sends only the code and user id.
            if (!email.equals("")) {
                rgt = new ConsumeCodeTask(SubscriptionFragment.this, code, email, userId);
            } else {
                rgt = new ConsumeCodeTask(SubscriptionFragment.this, code, userId);
            }
            rgt.execute();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    // What to do when a code has been consumed:
    @Override
    public void onConsumeCodeSuccess(JSONObject success) {
        Log.d("onConsumeCodeSuccess", "Good Code Partner");
        // Update date subscription:
        try {
            // Stores the subscription dates returned by the server; a parse failure is printed and
            // the dialog still closes with the success toast.
            ConnectionConstants.setSubscriptionDates(success, sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Dismisses before the toast, which still uses the activity to show its message.
        dismiss();
        Tools.showToast(getActivity(), getString(R.string.subscription_activated));
    }

    @Override
    public void onError(int errorCode) {
        // Only the codes listed here show a toast; any other code is ignored without feedback.
        switch (errorCode) {
            case 18:
                Tools.showToast(getActivity(), getString(R.string.error_server_down));
                break;
            case 13:
                Tools.showToast(getActivity(), getString(R.string.error_invalid_code));
                break;
            case 14:
                Tools.showToast(getActivity(), getString(R.string.error_already_used_code));
                break;
            case 15:
                Tools.showToast(getActivity(), getString(R.string.error_already_used_code_by_me));
                break;
            case 99:
                Tools.showToast(getActivity(), getString(R.string.error_undefined));
                break;
            default:
                break;
        }
    }

    @Override
    public void retrieveCode(String code, String userName) {

    }

    @Override
    public void doRetrieveCode() {
    }

    @Override
    public void showConsumeCodeFragment() {

    }

}
