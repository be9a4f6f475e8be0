package com.brimevel.account;

import android.graphics.Typeface;

import com.brimevel.platform.SignUpOrConnectInterface;

/**
 * Base of the sign-up, connect and institution forms: their actions and checks go to the
 * requester.
 */
public abstract class SignUpOrConnectFormFragment extends GenericFormFragment {

    /**
     * Set only by the three-argument constructor. It stays null when the framework re-creates the
     * fragment with the no-arg one.
     */
    protected SignUpOrConnectInterface requester;

    public SignUpOrConnectFormFragment() {

    }

    public SignUpOrConnectFormFragment(SignUpOrConnectInterface requester, Typeface buttonAppStyle, boolean accountIsMandatory) {
        super(buttonAppStyle, accountIsMandatory);
        this.requester = requester;
    }
}
