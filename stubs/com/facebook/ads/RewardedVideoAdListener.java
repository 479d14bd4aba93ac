// Stand-in for Facebook Audience Network in this project: callbacks of a RewardedVideoAd.
package com.facebook.ads;

public interface RewardedVideoAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onLoggingImpression(Ad ad);

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();

    void onAdClicked(Ad ad);
}
