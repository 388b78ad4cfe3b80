/*
 * Holds at most one rewarded ad at a time. loadAd requests an ad unless one is loading or already
 * held, and AdLoadCallback fills mRewardedAd. show plays the ad and reports through onClose
 * whether the reward was earned. The held ad is dropped as soon as it starts, and every close or
 * show failure calls loadAd so the next ad is prepared. The ad unit ID must be set before loadAd,
 * because each load reads it.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedAdsService {
    public interface OnLoad {
        void invoke();
    };
    public interface OnClose {
        void invoke(boolean rewarded);
    };

    private AdRequest.Builder request;
    RewardedAd mRewardedAd;
    boolean isLoading;
    private String adUnitID;
    private boolean rewarded;
    private OnClose onClose;
    OnLoad onLoad;
    private final Activity activity;
    Handler handler;
    Runnable runnable;

    RewardedAdsService(Activity activity) {
        this.activity = activity;
        this.request = new AdRequest.Builder();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void loadAd() {
        // This guard makes repeated calls harmless: only one load is in flight, and a held ad is
        // never replaced.
        if(this.isLoading || this.mRewardedAd != null) return;
        this.isLoading = true;
        RewardedAd.load(this.activity, this.adUnitID, this.request.build(), new AdLoadCallback(this));
    }

    public void show() {
        Log.w("rewardedAd", "show");
        if(this.mRewardedAd != null) {
            this.mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.w("rewardedAd", "onAdOpened");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("rewardedAd", "The ad was dismissed.");
                    // Reads the field when the ad is dismissed, so a reward earned during playback
                    // is reported as true.
                    if(onClose != null) onClose.invoke(rewarded);
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("rewardedAd", "The ad failed to show: " + adError.toString());
                    if(onClose != null) onClose.invoke(false);
                    loadAd();
                }
            });
            // Reset before showing so a reward from an earlier ad is not carried into this one.
            this.rewarded = false;
            this.mRewardedAd.show(this.activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    Log.d("rewardedAd", String.format("The user earned the reward. Amount=%d", rewardItem.getAmount()));
                    rewarded = true;
                }
            });
            // Cleared so that loadAd's guard allows the next load once this ad closes.
            this.mRewardedAd = null;
        }
        else {
            // No ad is ready, so this starts a load and reports a closed, unrewarded ad at once,
            // before this method returns.
            loadAd();
            if(onClose != null) onClose.invoke(false);
        }
    }

    public boolean isRewarded() {
        return this.rewarded;
    }

    public void setAdUnitId(String adUnitID) {
        this.adUnitID = adUnitID;
    }

    public void setOnLoaded(OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public void setOnClose(OnClose onClose) {
        this.onClose = onClose;
    }
}
