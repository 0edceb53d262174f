package com.android.billingclient.api;

/**
 * Stand-in for the billing client's result: a response code and a debug message.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** The debug message. */
    public String a() {
        return debugMessage;
    }

    /** The response code. */
    public int b() {
        return responseCode;
    }
}
