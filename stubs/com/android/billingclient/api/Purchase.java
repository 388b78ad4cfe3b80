// Stand-in for Google Play Billing (a store): only what ShopService calls.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

public class Purchase {
    private final List<String> products;

    public Purchase(String... products) {
        this.products = Arrays.asList(products);
    }

    public List<String> getProducts() {
        return products;
    }
}
