package com.braintreepayments.api.models;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public class PayPalRequest {

    public static final String INTENT_AUTHORIZE = "authorize";

    private final String amount;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    /**
     * Argument ignored, as in intent(); Braintree stores both.
     */
    public PayPalRequest currencyCode(String currencyCode) {
        return this;
    }

    public PayPalRequest intent(String intent) {
        return this;
    }

    public String getAmount() {
        return amount;
    }
}
