package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import java.util.UUID;

/**
 * Stand-in for Braintree's PayPal SDK (billing, not rebuilt here). No payer can approve a payment
 * here, so every payment is cancelled, unless a test has called {@link #approveNextPayment()}.
 */
public class PayPal {

    public static final int REQUEST_CODE = 1;

    /** The last payment asked for, so that a test can see its amount. */
    public static PayPalRequest lastRequest;

    private static boolean approveNext;

    /** For tests only: the next payment goes through, as if the payer had approved it. */
    public static void approveNextPayment() {
        approveNext = true;
    }

    public static void requestOneTimePayment(final BraintreeFragment fragment, PayPalRequest request) {
        lastRequest = request;
        final boolean approved = approveNext;
        approveNext = false;
        // Braintree's SDK sends the payer to PayPal; here an outcome is posted at once, a nonce if
        // approved, otherwise a cancel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (approved && fragment.activity instanceof PaymentMethodNonceCreatedListener) {
                    ((PaymentMethodNonceCreatedListener) fragment.activity).onPaymentMethodNonceCreated(
                            new PayPalAccountNonce(UUID.randomUUID().toString()));
                } else if (!approved && fragment.activity instanceof BraintreeCancelListener) {
                    ((BraintreeCancelListener) fragment.activity).onCancel(REQUEST_CODE);
                }
            }
        });
    }
}
