// Stand-in for the game runtime's request interface (Go + Ebiten, bound by ebitenmobile): the
// requests the game sends to the app.
package com.fenroren.runtime.mobile;

public interface Requester {
    void requestInterstitialAds(long id);

    void requestRewardedAds(long id, boolean forced);

    void requestForceInitializeRewardedAds();

    void requestOpenURL(long id, String url);

    void requestOpenApp(long id, String url);

    void requestOpenStore(long id, String url);

    void requestOpenReview(long id, String url);

    void requestCanOpenURL(long id, String url);

    void requestAlert(long id, String title, String message);

    void requestReview();

    void requestCreditPostPopup(long id);

    void requestSendAnalytics(String name, String value);
}
