/*
 * Receives the result of a rewarded-ad load started by RewardedAdsService.loadAd and writes it
 * back into that service's package-private fields. On success the ad is stored, the loading flag
 * is cleared and onLoad is notified. On failure the ad is cleared and a retry is scheduled on the
 * service's main-looper handler.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class AdLoadCallback extends RewardedAdLoadCallback {
    final RewardedAdsService service;

    AdLoadCallback(RewardedAdsService service) {
        this.service = service;
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        service.mRewardedAd = rewardedAd;
        service.isLoading = false;
        if(service.onLoad != null) service.onLoad.invoke();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        service.mRewardedAd = null;
        // Retry delay in seconds, multiplied by 1000 for postDelayed, so 30 gives 30000 ms.
        int retry = 30;
        Log.w("rewardedAd", String.format("onAdFailedToLoad retry in %d sec error=%s ", retry, loadAdError.toString()));
        service.runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("rewardedAd", "Retry loading the ad.");
                // isLoading stays true for the whole wait, so other loadAd calls return early
                // until now; it is cleared here so this retry passes loadAd's guard.
                service.isLoading = false;
                service.loadAd(); // リトライの実行
            }
        };
        service.handler.postDelayed(
                service.runnable,
                retry*1000
        );
    }
}
