/*
 * Stand-in for the in-app billing helper's purchase record. The IabHelper stand-in makes one only
 * for a SKU that a test has set as bought.
 */
package com.ralrolor.core.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Builds the order id from the SKU rather than reading it from store purchase data.
     */
    public String getOrderId() {
        return "test-order-" + sku;
    }
}
