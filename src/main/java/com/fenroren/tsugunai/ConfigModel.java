/*
 * Reads the app's configured values from Android resources: the two ad unit IDs, the news and
 * privacy-policy URLs, the two ad-removal product IDs, the in-app product list and the tags.
 * mapIAPProducts turns the product list into JSON and can mark each product against a purchase
 * list through isPurchased. ShopService uses the same isPurchased check to decide whether ads are
 * removed.
 */
package com.fenroren.tsugunai;

import android.content.Context;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class ConfigModel {
    private final Context context;

    ConfigModel(Context context) {
        this.context = context;
    }

    public String getInterstitialAdUnitID() {
        return context.getString(R.string.interstitial_ad_unit_id);
    }

    public String getRewardedAdUnitID() {
        return context.getString(R.string.rewarded_ad_unit_id);
    }

    public String getNewsUrl() {
        return context.getString(R.string.news_url);
    }

    public String getPrivacyPolicyUrl() {
        return context.getString(R.string.privacy_policy_url);
    }

    public String getRemoveInterstitialAdsProductID() {
        return context.getString(R.string.remove_interstitial_ads_product_id);
    }

    public String getRemoveRewardedAdsProductID() {
        return context.getString(R.string.remove_rewarded_ads_product_id);
    }

    public List<String> getIAPProductIDs() {
        // Arrays.asList wraps the resource array in resource order, so mapIAPProducts emits
        // products in the order the array lists them.
        return Arrays.asList(context.getResources().getStringArray(R.array.iap_product_ids));
    }

    public JSONArray getTags() {
        return new JSONArray(Arrays.asList(context.getResources().getStringArray(R.array.tags)));
    }

    /**
     * One {"id": ...} object per configured product, with "purchased" added when withPurchased is
     * true.
     */
    public JSONArray mapIAPProducts(List<Purchase> purchases, boolean withPurchased) throws JSONException {
        JSONArray products = new JSONArray();
        for(String productID : getIAPProductIDs()) {
            JSONObject product = new JSONObject().put("id", productID);
            // Without the flag each object carries only "id". With it, owning remove_rewarded_ads
            // gives {"id":"remove_rewarded_ads","purchased":true}, and an unowned product gets
            // false.
            if(withPurchased) product.put("purchased", isPurchased(purchases, productID));
            products.put(product);
        }
        return products;
    }

    static boolean isPurchased(List<Purchase> purchases, String productID) {
        for(Purchase purchase : purchases) {
            // One purchase may cover several products, so the ID is looked up in that purchase's
            // product list; an empty purchase list yields false.
            if(purchase.getProducts().contains(productID)) return true;
        }
        return false;
    }
}
