package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a store purchase of one product.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String productId;
    private final String packageName;
    private final int state;
    private final String signature;
    private final String data;
    private final boolean acknowledged;

    public Purchase(String productId, String packageName, int state, String signature, String data, boolean acknowledged) {
        this.productId = productId;
        this.packageName = packageName;
        this.state = state;
        this.signature = signature;
        this.data = data;
        this.acknowledged = acknowledged;
    }

    /** The product id, handed on as sku. */
    public String a() {
        return productId;
    }

    public String b() {
        return packageName;
    }

    public List<String> c() {
        return Collections.singletonList(productId);
    }

    public int d() {
        return state;
    }

    /** The signature, also used as the token to acknowledge. */
    public String e() {
        return signature;
    }

    /** The purchase data. */
    public String f() {
        return data;
    }

    public boolean g() {
        return acknowledged;
    }
}
