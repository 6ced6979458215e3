package com.braintreepayments.api.models;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public class Configuration {
}
