// Stand-in for Google Mobile Ads (an ad service): called members only.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();
}
