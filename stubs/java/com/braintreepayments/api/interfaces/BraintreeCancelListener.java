package com.braintreepayments.api.interfaces;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public interface BraintreeCancelListener {

    void onCancel(int requestCode);
}
