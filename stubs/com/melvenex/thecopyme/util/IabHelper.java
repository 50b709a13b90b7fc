// Stand-in for Google Play billing, which can't be had here (no store, no device): every purchase
// answers unpaid with an IabException that carries the IabResult. Nothing in the app or in stubs/
// sets it paid; only test code does.
package com.melvenex.thecopyme.util;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Whether the store takes the payment. */
    public static boolean paid = false;

    public void launchSubscriptionPurchaseFlow(String sku) throws IabException {
        if (!paid) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Payment not made: Google Play billing is not available on this device.");
        }
    }
}
