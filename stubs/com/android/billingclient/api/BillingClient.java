// Stand-in for Google Play Billing (a store): only what ShopService calls.
// It answers unpaid: no owned purchases and no product details unless a test fills ownedPurchases
// or productDetails. Every answer is posted to the main looper.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries answer even when startConnection has not run, unlike the real client, which reports
 * SERVICE_DISCONNECTED until setup finishes.
 */
public class BillingClient {
    public static final List<Purchase> ownedPurchases = new ArrayList<>();
    public static final List<ProductDetails> productDetails = new ArrayList<>();
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public @interface BillingResponseCode {
        int OK = 0;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * The listener is dropped, so onPurchasesUpdated never fires, unlike the real client.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(OK));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        handler.post(() -> listener.onQueryPurchasesResponse(OK, owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for(ProductDetails details : productDetails) {
            if(params.productIds.contains(details.getProductId())) found.add(details);
        }
        handler.post(() -> listener.onProductDetailsResponse(OK, found));
    }
}
