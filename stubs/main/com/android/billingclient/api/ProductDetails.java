package com.android.billingclient.api;

/**
 * Stand-in for a store product: its id and its one-time offer's localized price.
 */
public class ProductDetails {
    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** The localized price. */
        public String a() {
            return formattedPrice;
        }
    }

    final String productId;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        // The offer is never null here, whereas the library gives null when there is no one-time
        // offer.
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    /** The one-time purchase offer. */
    public OneTimePurchaseOfferDetails a() {
        return offer;
    }
}
