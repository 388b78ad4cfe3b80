// Stand-in for Google Mobile Ads (an ad service): called members only.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** The stand-in's load: on the main looper, an empty or null ad unit id fails, any other loads. */
    public static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, Supplier<AdT> ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if(adUnitId == null || adUnitId.isEmpty()) callback.onAdFailedToLoad(new LoadAdError("Invalid ad unit id"));
            else callback.onAdLoaded(ad.get());
        });
    }
}
