package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public class BraintreeFragment {

    final Activity activity;

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
    }

    /** The payment's outcome goes to the listener interfaces that the activity implements. */
    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        // Only null or empty is rejected; Braintree's SDK also rejects malformed authorization.
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("No client token");
        }
        return new BraintreeFragment(activity);
    }
}
