package com.braintreepayments.api.models;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
