/*
 * Stand-in for the in-app billing helper's product details: a SKU and its display price.
 */
package com.ralrolor.core.billing;

public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * Takes the SKU and price directly, while the helper's class parses them from store JSON.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
