/*
 * Loads and shows full-screen interstitial ads through the Google Mobile Ads library, keeping at
 * most one loaded ad and at most one load in flight. loadAd passes whatever adUnitID holds when it
 * runs, so setAdUnitId comes first. The onLoad and onClose listeners are read when the callbacks
 * fire, not when a load starts. A failed load waits thirty seconds on a main-thread Handler and
 * then tries again. Each show consumes the held ad and starts loading the next one.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds at most one loaded InterstitialAd. A dismissed showing closes with true; a show with no
 * loaded ad closes with false at once and loads one.
 */
public class InterstitialAdsService {
    public interface OnLoad {
        void invoke();
    };
    public interface OnClose {
        void invoke(boolean rewarded);
    };

    private final AdRequest.Builder request;
    private InterstitialAd mInterstitialAd;
    /**
     * True from the start of a load until it succeeds or its retry delay ends; this keeps loads
     * from overlapping.
     */
    private boolean isLoading;
    private String adUnitID;
    private OnClose onClose;
    private OnLoad onLoad;
    private final Activity activity;
    private final Handler handler;

    InterstitialAdsService(Activity activity) {
        this.activity = activity;
        this.request = new AdRequest.Builder();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void loadAd() {
        // Returns early while a load runs or an ad is waiting, so repeated calls from show and the
        // close callbacks start no second request.
        if(this.isLoading || this.mInterstitialAd != null) return;
        this.isLoading = true;
        InterstitialAd.load(this.activity, this.adUnitID, this.request.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                isLoading = false;
                if(onLoad != null) onLoad.invoke();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Retries in 30 seconds as AdLoadCallback does.
                mInterstitialAd = null;
                Log.w("interstitialAd", "onAdFailedToLoad retry in 30 sec error=" + loadAdError);
                // isLoading stays true through the 30 000 ms wait, so any loadAd call meanwhile is
                // ignored. The retry reads adUnitID again, so a unit set during the wait is the
                // one used.
                handler.postDelayed(() -> {
                    isLoading = false;
                    loadAd();
                }, 30 * 1000);
            }
        });
    }

    public void show() {
        if(this.mInterstitialAd != null) {
            // The callback is attached before showing. Dismissal reports true and a failed show
            // reports false; both then call loadAd for the next ad.
            this.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if(onClose != null) onClose.invoke(true);
                    loadAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    if(onClose != null) onClose.invoke(false);
                    loadAd();
                }
            });
            this.mInterstitialAd.show(this.activity);
            // Cleared right after show so the same ad object is not shown twice and loadAd is free
            // to fetch a replacement.
            this.mInterstitialAd = null;
        }
        else {
            // With no ad held, the close listener hears false at once, so a caller waiting for a
            // result still gets one.
            loadAd();
            if(onClose != null) onClose.invoke(false);
        }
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
