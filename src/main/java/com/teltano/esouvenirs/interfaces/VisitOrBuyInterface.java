/*
 * Extends the platform's sign-up-or-connect contract with one extra action, doBuy, for
 * implementers to handle a purchase.
 */
package com.teltano.esouvenirs.interfaces;

import com.brimevel.platform.SignUpOrConnectInterface;

public interface VisitOrBuyInterface extends SignUpOrConnectInterface {

    public void doBuy();
}
