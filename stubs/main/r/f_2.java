package r;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Stand-in for the billing client's purchases listener: updates, and answers to a purchases query.
 */
public interface f_2 {
    void a(BillingResult billingResult, List list);
}
