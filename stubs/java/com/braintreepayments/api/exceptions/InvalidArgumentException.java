package com.braintreepayments.api.exceptions;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
