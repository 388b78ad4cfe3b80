/*
 * Implements the runtime's Requester by forwarding each request and its numeric ID to the
 * RuntimeView delegate. Outcomes go back through Mobile.finishRequest or Mobile.rejectRequest
 * under the same ID. Every forwarding method dereferences delegate, so setDelegate must run before
 * the first request arrives. requestReview, requestForceInitializeRewardedAds and
 * requestSendAnalytics carry no ID and send back no answer.
 */
package com.fenroren.tsugunai;

import android.os.Bundle;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Passes the runtime's requests to RuntimeView and the answers back to the runtime: "true" or
 * "false" for ads and canOpenURL, "" for the rest.
 */
public class RequesterImpl implements Requester {
    /**
     * Tells openURL which kind of open was asked for, since all four open requests share that one
     * method.
     */
    public enum RequestType {
        RequestTypeOpenApp,
        RequestTypeOpenURL,
        RequestTypeOpenStore,
        RequestTypeOpenReview,
        RequestTypeShowInterstitial,
        RequestTypeShowRewarded
    }

    private RuntimeView delegate;

    /**
     * The constructor keeps none of its arguments; setDelegate supplies the only state.
     */
    RequesterImpl(ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
    }

    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    public void setPlatformDataWithKey(String key, String value) {
        // Stores a key and value in the runtime's platform data, which the game reads, for example
        // "backbutton" set to "true".
        Mobile.setPlatformData(key, value);
    }

    @Override
    public void requestInterstitialAds(long id) {
        delegate.showInterstitialAds(id);
    }

    @Override
    public void requestRewardedAds(long id, boolean forced) {
        delegate.showRewardedAds(id, forced);
    }

    @Override
    public void requestForceInitializeRewardedAds() {
        delegate.forceInitializeRewardedAds();
    }

    @Override
    public void requestOpenURL(long id, String url) {
        delegate.openURL(id, RequestType.RequestTypeOpenURL, url);
    }

    @Override
    public void requestOpenApp(long id, String url) {
        delegate.openURL(id, RequestType.RequestTypeOpenApp, url);
    }

    @Override
    public void requestOpenStore(long id, String url) {
        delegate.openURL(id, RequestType.RequestTypeOpenStore, url);
    }

    @Override
    public void requestOpenReview(long id, String url) {
        delegate.openURL(id, RequestType.RequestTypeOpenReview, url);
    }

    @Override
    public void requestCanOpenURL(long id, String url) {
        // The boolean answer travels as the string "true" or "false". A rejection passes on the
        // code and message but not the exception.
        delegate.canOpenURL(url, value -> Mobile.finishRequest(id, String.valueOf(value)),
                (code, message, e) -> Mobile.rejectRequest(id, code, message));
    }

    @Override
    public void requestAlert(long id, String title, String message) {
        // The alert's result value is ignored; the request finishes with an empty string whenever
        // the callback fires.
        delegate.showAlert(title, message, value -> Mobile.finishRequest(id, ""));
    }

    @Override
    public void requestReview() {
        delegate.ShowReviewPopup();
    }

    @Override
    public void requestCreditPostPopup(long id) {
        delegate.showCreditPostPopup(id);
    }

    @Override
    public void requestSendAnalytics(String name, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        // Each event carries its value under the single parameter "value". The analytics instance
        // is looked up from the delegate's context on every call.
        FirebaseAnalytics.getInstance(delegate.getContext()).logEvent(name, params);
    }

    /**
     * The four open-finish methods answer alike with an empty string; they differ only so the
     * caller names which kind of open ended.
     */
    public void finishOpenApp(int id) {
        Mobile.finishRequest(id, "");
    }

    public void finishOpenURL(int id) {
        Mobile.finishRequest(id, "");
    }

    public void finishOpenStore(int id) {
        Mobile.finishRequest(id, "");
    }

    public void finishOpenReview(int id) {
        Mobile.finishRequest(id, "");
    }

    public void finishInterstitialAds(int id, boolean rewarded) {
        // Both ad results become "true" or "false" through String.valueOf, the same strings
        // canOpenURL answers with.
        Mobile.finishRequest(id, String.valueOf(rewarded));
    }

    public void finishRewardedAds(int id, boolean rewarded) {
        Mobile.finishRequest(id, String.valueOf(rewarded));
    }

    public void finishCreditPostPopup(long id) {
        Mobile.finishRequest(id, "");
    }
}
