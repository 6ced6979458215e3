package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.Configuration;

/** Stand-in for Braintree's PayPal SDK (billing, not rebuilt here): only what the app calls. */
public interface ConfigurationListener {

    void onConfigurationFetched(Configuration configuration);
}
