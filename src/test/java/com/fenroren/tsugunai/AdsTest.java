/*
 * Robolectric tests for the ad and store paths. Static fields on Mobile and BillingClient record
 * the runtime's answers and set the store's contents. Most tests launch the whole app, drive it
 * through the Requester, then read results from Mobile.finishedRequests and flags from
 * Mobile.platformData. Others build the services directly to control load timing or the order in
 * which purchases arrive.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Ads and the store; the store answers unpaid unless a test says otherwise. */
public class AdsTest extends LaunchedApp {
    @Test
    public void rewardedAdShowsAndReloads() {
        launch();
        // remove clears the flag, so the later get proves that showing the ad loaded a fresh one
        // and set the flag again.
        assertEquals("true", Mobile.platformData.remove("rewarded_ads_loaded"));
        requester().requestRewardedAds(1, false);
        // The show completes on the main looper, so no answer is recorded until the looper is
        // idled.
        assertNull(finished(1));
        idle(0);
        assertEquals("true", finished(1));
        assertEquals("true", Mobile.platformData.get("rewarded_ads_loaded"));
        requester().requestRewardedAds(2, false);
        // Request 2 takes the reloaded ad. Request 3 runs without idling, finds no ad and gets
        // "false" at once.
        requester().requestRewardedAds(3, false);
        assertEquals("false", finished(3));
    }

    @Test
    public void failedLoadRetriesAfter30SecondsAndFailedShowCloses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RewardedAdsService service = new RewardedAdsService(activity);
        boolean[] loaded = {false};
        service.setOnLoaded(() -> loaded[0] = true);
        // An empty unit ID makes the first load fail and starts the 30-second retry.
        service.setAdUnitId("");
        service.loadAd();
        idle(0);
        service.setAdUnitId("unit");
        // Setting a valid unit does not load at once: the assertions below show the ad arrives
        // only when the retry fires at exactly 30 000 ms.
        service.loadAd();
        idle(29_999);
        assertFalse(loaded[0]);
        idle(1);
        assertTrue(loaded[0]);

        boolean[] closed = {false};
        // closed becomes true only when the close reports not rewarded.
        service.setOnClose(rewarded -> closed[0] = !rewarded);
        loaded[0] = false;
        // Finishing the activity makes the show fail; the test expects a close reporting false and
        // a new load.
        activity.finish();
        service.show();
        idle(0);
        assertTrue(closed[0]);
        assertTrue(loaded[0]);
    }

    @Test
    public void interstitialAdShowsAndFinishesWhenDismissed() {
        launch();
        assertEquals("true", Mobile.platformData.get("interstitial_ads_loaded"));
        requester().requestInterstitialAds(1);
        assertNull(finished(1));
        idle(0);
        assertEquals("true", finished(1));
    }

    @Test
    public void pricesReachTheGame() {
        // One configured and one unconfigured product are stocked; the expected JSON holds only
        // the configured ID.
        BillingClient.productDetails.add(new ProductDetails("remove_rewarded_ads", "¥250"));
        BillingClient.productDetails.add(new ProductDetails("not_configured", "¥100"));
        launch();
        assertEquals("{\"remove_rewarded_ads\":\"¥250\"}", Mobile.platformData.get("prices"));
    }

    @Test
    public void ownedProductsAreMarkedAtStart() {
        BillingClient.ownedPurchases.add(new Purchase("remove_rewarded_ads"));
        launch();
        // Products appear in configured order, each marked from the owned purchase list. The
        // seventh start argument carries them as UTF-8 JSON bytes.
        assertEquals("[{\"id\":\"remove_interstitial_ads\",\"purchased\":false},{\"id\":\"remove_rewarded_ads\",\"purchased\":true}]",
                new String((byte[]) Mobile.startArguments[6]));
    }

    @Test
    public void adRemovalSkipsAdsUnlessForced() {
        // A single purchase covers both removal products. The looper is idled before the view is
        // built so the purchases already sit in UserModel.
        BillingClient.ownedPurchases.add(new Purchase("remove_interstitial_ads", "remove_rewarded_ads"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        KeyValueDB.init(activity);
        ConfigModel config = new ConfigModel(activity);
        UserModel user = new UserModel(activity, config);
        ShopService shop = new ShopService(activity, config, user);
        idle(0);
        RuntimeView view = new RuntimeView(activity, config, new LocalizeModel(), user, new CreditService(activity, user), shop);
        view.initializeAds();
        idle(0);
        // With both removals owned, initializeAds loads neither ad, and both show requests finish
        // "true" without idling.
        assertNull(Mobile.platformData.get("interstitial_ads_loaded"));
        assertNull(Mobile.platformData.get("rewarded_ads_loaded"));
        view.mRequester.requestInterstitialAds(1);
        view.mRequester.requestRewardedAds(2, false);
        assertEquals("true", finished(1));
        assertEquals("true", finished(2));
        // Forcing initialisation loads the rewarded ad even though it is removed, and a forced
        // request then shows it.
        view.mRequester.requestForceInitializeRewardedAds();
        idle(0);
        assertEquals("true", Mobile.platformData.get("rewarded_ads_loaded"));
        view.mRequester.requestRewardedAds(3, true);
        idle(0);
        assertEquals("true", finished(3));
    }
}
