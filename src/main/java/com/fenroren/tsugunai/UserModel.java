/*
 * Holds the player's state: owned purchases in memory, and the credit name and last news date in
 * KeyValueDB. Setting a credit name notifies the registered listener so the credits can be
 * rebuilt. The news popup compares the stored date with today's to show at most once per calendar
 * day unless forced.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.android.billingclient.api.Purchase;
import com.fenroren.keyvaluedb.KeyValueDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserModel {
    public interface OnCreditsUpdate {
        void invoke();
    }

    static final String CREDIT_NAME_KEY = "credit_name";
    static final String NEWS_SHOWN_DATE_KEY = "news_shown_date";

    private final Activity activity;
    private final ConfigModel configModel;
    /**
     * Starts empty, so the ad-removal checks answer false before billing replies. setPurchases
     * replaces the list as a whole.
     */
    private List<Purchase> purchases = new ArrayList<>();
    private OnCreditsUpdate onCreditsUpdate;

    UserModel(Activity activity, ConfigModel configModel) {
        this.activity = activity;
        this.configModel = configModel;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate onCreditsUpdate) {
        this.onCreditsUpdate = onCreditsUpdate;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    String getCreditName() {
        // Returns "" when no name is stored, and CreditService then lists no supporter.
        return KeyValueDB.get(CREDIT_NAME_KEY, "");
    }

    void setCreditName(String name) {
        KeyValueDB.set(CREDIT_NAME_KEY, name);
        // Runs after the write, so a listener that rebuilds credits reads the new name.
        if(onCreditsUpdate != null) onCreditsUpdate.invoke();
    }

    /**
     * Shows the news page when forced, or the first time on each day.
     */
    public void showNewsPopupIfNeeded(boolean force) {
        // Formatted in the default time zone and compared as a plain string, so crossing into a
        // new calendar day allows the popup again.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if(!force && today.equals(KeyValueDB.get(NEWS_SHOWN_DATE_KEY, null))) return;
        // Stored before the dialog opens, so a forced showing also counts as today's showing.
        KeyValueDB.set(NEWS_SHOWN_DATE_KEY, today);
        WebView webView = new WebView(activity);
        webView.loadUrl(configModel.getNewsUrl());
        new AlertDialog.Builder(activity)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
