package r;

/**
 * Stand-in for the billing client's purchases query parameters: the product type.
 */
public class g_2 {
    final String productType;

    private g_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Allows a null product type; Play Billing's builder throws.
         */
        public g_2 a() {
            return new g_2(productType);
        }
    }
}
