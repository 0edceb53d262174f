package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the products a details query asks for.
 */
public class QueryProductDetailsParams {
    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** The product type; the stand-in's catalog holds one type only. */
            public Builder c(String productType) {
                return this;
            }

            public Product a() {
                // There is no check here, whereas the library's build throws when the product id
                // or type was never set.
                return new Product(productId);
            }
        }
    }

    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> productList;

        public Builder setProductList(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(productList);
        }
    }
}
