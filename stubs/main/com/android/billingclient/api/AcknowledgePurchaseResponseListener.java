package com.android.billingclient.api;

/**
 * Stand-in for the billing client's answer to an acknowledgement.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
