package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import r.a_2;
import r.c_2;
import r.f_2;
import r.g_2;

/**
 * Plain stand-in for the store's billing client: a store that answers unpaid. Its catalog holds no
 * product and no purchase unless a test's own call puts one there; a launched purchase flow ends
 * with USER_CANCELED.
 */
public class BillingClient {
    public static final List<ProductDetails> catalog = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private f_2 listener;

        public Builder d(f_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are always enabled here. */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    private final f_2 purchasesListener;
    private boolean ready;

    private BillingClient(f_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** startConnection: setup reports OK at once. */
    public void h(c_2 listener) {
        ready = true;
        // The listener is called at once on the caller's thread, whereas the real client answers
        // asynchronously.
        listener.b(new BillingResult(BillingResponseCode.OK, ""));
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /** isReady */
    public boolean c() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();

        // Nothing here checks ready, so queries still answer OK after b(), where the real client
        // reports a disconnected service.
        for (ProductDetails details : catalog)
            for (QueryProductDetailsParams.Product product : params.productList)
                if (product.productId.equals(details.productId)) found.add(details);

        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** queryPurchasesAsync */
    public void g(g_2 params, f_2 listener) {
        // params is ignored: every stored purchase comes back in a copied list, whatever type was
        // asked for.
        listener.a(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The user never pays: the flow ends cancelled, after the launch has returned.
        new Handler(Looper.getMainLooper()).post(() -> purchasesListener.a(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null));

        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** acknowledgePurchase */
    public void a(a_2 params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }
}
