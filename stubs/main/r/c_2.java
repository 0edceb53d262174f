package r;

import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the billing client's connection listener.
 */
public interface c_2 {
    /** The service disconnected. */
    void a();

    /** Setup finished. */
    void b(BillingResult setupResult);
}
