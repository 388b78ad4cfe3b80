/*
 * Connects to Google Play Billing when constructed. Once setup succeeds it runs two independent
 * queries: owned one-time purchases, which are stored in UserModel, and product details for the
 * configured IDs. Their formatted prices go to the delegate as a JSON object keyed by product ID.
 * The two ad-removal checks read whatever purchases UserModel holds at the time, so they answer
 * false until the purchase query has replied. A delegate set after the price query answers
 * receives nothing from it.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects to Play Billing, hands the owned purchases to UserModel and the configured products'
 * prices to the delegate.
 */
public class ShopService {
    /**
     * Called with a price map per successful product query, for example
     * {"remove_rewarded_ads":"¥250"}.
     */
    public interface PriceUpdateDelegate {
        void updatedIAPPrices(@NonNull JSONObject prices);
    }

    private final ConfigModel configModel;
    private final UserModel userModel;
    private final BillingClient billingClient;
    private PriceUpdateDelegate delegate;

    ShopService(Activity activity, ConfigModel configModel, UserModel userModel) {
        this.configModel = configModel;
        this.userModel = userModel;
        // No purchase flow starts here, so purchase updates are not taken.
        billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {})
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any setup result other than OK stops here: UserModel keeps its empty purchase
                // list and no prices are sent.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                queryPurchases();
                queryPrices();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; this listener does not restart the connection.
                Log.w("ShopService", "Billing service disconnected");
            }
        });
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, (billingResult, purchases) -> {
            // A failed query leaves UserModel's current purchase list in place.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) userModel.setPurchases(purchases);
        });
    }

    private void queryPrices() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for(String productID : configModel.getIAPProductIDs()) {
            // Every configured ID is queried as a one-time INAPP product, the same list
            // mapIAPProducts reports.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // Prices are sent only when the query succeeds and a delegate is already set.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || delegate == null) return;
            Map<String, String> prices = new HashMap<>();
            for(ProductDetails details : productDetailsList) {
                // Keys come from the returned details, so an ID the store does not return is
                // absent from the map rather than mapped to an empty price.
                prices.put(details.getProductId(), details.getOneTimePurchaseOfferDetails().getFormattedPrice());
            }
            delegate.updatedIAPPrices(new JSONObject(prices));
        });
    }

    public void setDelegate(PriceUpdateDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isInterstitialAdsRemoved() {
        // Reads UserModel's purchases on every call, so the answer can change once queryPurchases
        // has delivered.
        return ConfigModel.isPurchased(userModel.getPurchases(), configModel.getRemoveInterstitialAdsProductID());
    }

    public boolean isRewardedAdsRemoved() {
        return ConfigModel.isPurchased(userModel.getPurchases(), configModel.getRemoveRewardedAdsProductID());
    }
}
