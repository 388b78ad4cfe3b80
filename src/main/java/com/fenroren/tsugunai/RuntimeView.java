/*
 * Hosts the game runtime inside an Android view and links it to platform services. On the first
 * layout it measures the view in dp and, once per process, reads the bundled project and asset
 * data plus saved progress, settings and purchases, then calls Mobile.start. After that, native
 * events such as ad loads and closes, remote config values, price and credit updates and back
 * presses reach the runtime through mRequester's setPlatformDataWithKey or finish calls. Requests
 * that hand control to another activity or an ad record waitingRequestID and waitingRequestType,
 * and resumeGame completes that pending request when the game resumes.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {
    static final String TAG = "RuntimeView";
    /**
     * Static, so the guard in runGame holds across view instances for the life of the process, and
     * a second view never starts the runtime again.
     */
    static boolean isRunGameCalled = false;
    /**
     * Set only after Mobile.start returns; until then onStart skips the news popup.
     */
    static boolean isRuntimeInitialized = false;
    private final Object mutex = new Object();
    /**
     * Cached display density; 0.0 means it has not been read yet (see pxToDp).
     */
    private double mDeviceScale = 0.0;
    private int mWidth;
    private int mHeight;
    private ConfigModel configModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * ID of the single outstanding request, completed on resume or when an ad closes. Zero means
     * none, so request IDs are expected to be positive, and a new request overwrites the old one.
     */
    private long waitingRequestID;
    private RequesterImpl.RequestType waitingRequestType;

    RequesterImpl mRequester;
    CreditPostPopupController mCreditPostPopupController;

    private Activity activity;
    private String bootupLanguage;

    /**
     * mRequester is built before the ad close callbacks that use it, and local storage is
     * registered with Mobile before runGame can start the runtime. Ads are configured here but not
     * loaded; initializeAds or forceInitializeRewardedAds starts the loading.
     */
    public RuntimeView(final Activity activity, ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        super(activity);
        this.activity = activity;
        this.configModel = configModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
        mRequester = new RequesterImpl(configModel, localizeModel, userModel, creditService, shopService);
        mRequester.setDelegate(this);
        mCreditPostPopupController = new CreditPostPopupController(activity, localizeModel, userModel, creditService, shopService);
        bootupLanguage = localizeModel.getLanguage();
        shopService.setDelegate(this);

        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(configModel.getInterstitialAdUnitID());
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                // Only a pending request is finished. Zeroing it here stops resumeGame, which
                // checks the same ID, from finishing it a second time.
                if(waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    interstitialAdsService.loadAd();
                }
                // Starts the activity's own intent again after every close, whether or not a
                // request was waiting.
                startActivity(activity.getIntent());
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(configModel.getRewardedAdUnitID());
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                if(waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    // Same pattern as the interstitial handler: finish the request once, clear it,
                    // then preload the next rewarded ad.
                    rewardedAdsService.loadAd();
                }
                startActivity(activity.getIntent());
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });

        userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });

        Mobile.setLocalStorage(new LocalStorageImpl());

        // Remote Configの初期化と設定
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The fetch runs asynchronously. Its values reach the runtime later as platform data, and
        // a failed fetch is retried every 30 seconds with no limit.
        fetchRemoteConfig();
    }

    public void initializeAds() {
        // Ads removed by purchase are not preloaded; showInterstitialAds and showRewardedAds then
        // answer those requests directly.
        if(!shopService.isInterstitialAdsRemoved()) interstitialAdsService.loadAd();
        if(!shopService.isRewardedAdsRemoved()) rewardedAdsService.loadAd();
    }

    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // Remote Configの値を取得
                            FirebaseRemoteConfigValue unlikelyPurchase = remoteConfig.getValue("unlikely_purchase_android");
                            Log.d(TAG, "FIRRemoteConfig fetched! unlikelyPurchase: " + unlikelyPurchase.asString());
                            // Platform data is set as strings, so the boolean is sent as "true" or
                            // "false".
                            mRequester.setPlatformDataWithKey("unlikely_purchase", unlikelyPurchase.asBoolean() ? "true" : "false");
                            FirebaseRemoteConfigValue group = remoteConfig.getValue("group_android");
                            Log.d(TAG, "FIRRemoteConfig fetched! group: " + group.asString());
                            mRequester.setPlatformDataWithKey("experiment_group", group.asString());
                        } else {
                            Log.d(TAG, "FIRRemoteConfig not fetched");
                            // A fresh main-looper handler retries after 30 seconds, and each
                            // failure schedules exactly one new attempt.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchRemoteConfig();
                                }
                            }, 30*1000);
                        }
                    }
                });
    }


    /**
     * Read buffer size in bytes, shared by both stream helpers.
     */
    static final int CHUNK_SIZE = 16384;
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[CHUNK_SIZE];
        boolean finished = false;
        while( !finished ) {
            // read may return fewer bytes than requested, so only the first i bytes are written;
            // -1 marks the end of the stream.
            int i = is.read(b, 0, CHUNK_SIZE);

            if( i == -1 ) {
                finished = true;
            } else {
                bo.write(b, 0, i);
            }
        }
        bo.flush();
        return bo.toByteArray();
    }

    private static void appendAssetBytes(InputStream is) throws IOException {
        byte[] b = new byte[CHUNK_SIZE];
        boolean finished = false;
        while( !finished ) {
            int i = is.read(b, 0, CHUNK_SIZE);
            if( i == -1 ) {
                finished = true;
            } else {
                // A full chunk is passed as is. A short final read, such as 5000 of 16384 bytes,
                // is trimmed with copyOfRange so no leftover bytes from the previous read are
                // sent. The same array b is reused for every read.
                if( i == CHUNK_SIZE ) {
                    Mobile.appendAssetBytes(b);
                } else {
                    Mobile.appendAssetBytes(Arrays.copyOfRange(b, 0, i));
                }
            }
        }
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void pressBackKey() {
        // The runtime learns of the back press as a platform data flag, not through a callback.
        mRequester.setPlatformDataWithKey("backbutton", "true");
    }

    public void onStart() {
        // onStart can arrive before runGame has started the runtime; the popup waits until
        // Mobile.start has returned.
        if (!isRuntimeInitialized) {
            return;
        }
        userModel.showNewsPopupIfNeeded(false);
    }

    @Override
    public void resumeGame() {
        super.resumeGame();
        // A pending request means the user is returning from another activity or an ad. It is
        // finished according to its type and then cleared.
        if(waitingRequestID > 0) {
            switch(waitingRequestType) {
                case RequestTypeOpenApp:
                    mRequester.finishOpenApp((int)waitingRequestID);
                    break;
                case RequestTypeOpenURL:
                    mRequester.finishOpenURL((int)waitingRequestID);
                    break;
                case RequestTypeOpenStore:
                    mRequester.finishOpenStore((int)waitingRequestID);
                    break;
                case RequestTypeOpenReview:
                    mRequester.finishOpenReview((int)waitingRequestID);
                    break;
                // An interstitial is always reported as completed (true) on resume.
                case RequestTypeShowInterstitial:
                    interstitialAdsClosed(waitingRequestID, true);
                    interstitialAdsService.loadAd();
                    break;
                case RequestTypeShowRewarded:
                    // Reports isRewarded, the flag the reward listener sets during the ad just
                    // shown, so leaving without earning the reward gives false.
                    rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                    rewardedAdsService.loadAd();
                    break;
            }
            waitingRequestID = 0;
        }
        Mobile.resume();
    }

    public void forceInitializeRewardedAds() {
        rewardedAdsService.loadAd();
    }

    @Override
    protected void onErrorOnGameUpdate(Exception e) {
        this.handleError(e);
    }

    /**
     * Logs the raw message, formats it with Mobile.formatErrorString, records the formatted text
     * with Crashlytics, then throws a RuntimeException holding only the first line. It never
     * returns normally, so code after a call to it does not run.
     */
    private void handleError(Exception e) {
        Log.e("Go Error1", String.valueOf(e.getMessage()));
        String errMsg = Mobile.formatErrorString(e.getMessage());
        Log.e("Go Error2", errMsg);

        FirebaseCrashlytics.getInstance().recordException(new Exception(errMsg));
        throw new RuntimeException(errMsg.split("\n")[0]);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Converts pixels to dp and rounds up; for example, 1080 px at density 2.75 gives 392.7,
        // stored as 393.
        mWidth = (int) Math.ceil(this.pxToDp(right - left));
        mHeight = (int) Math.ceil(this.pxToDp(bottom - top));
        // Called on every layout, but runGame starts the runtime only once.
        runGame();
    }

    public void showAlert(String title, String message, final ResolveCallback resolve) {
        // Posted to the main looper so the dialog is built on the UI thread, whatever thread calls
        // this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog cannot be cancelled, so this button is the only way
                                // out, and resolve is invoked once with null.
                                resolve.invoke(null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void interstitialAdsLoaded() {
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long requestID, boolean rewarded) {
        mRequester.finishInterstitialAds((int)requestID, rewarded);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long requestID, boolean rewarded) {
        mRequester.finishRewardedAds((int)requestID, rewarded);
    }

    public void showInterstitialAds(long requestID) {
        // With ads removed, the request is finished at once as completed and no pending request is
        // recorded.
        if(shopService.isInterstitialAdsRemoved()) {
            mRequester.finishInterstitialAds((int)requestID, true);
        }
        else {
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
            interstitialAdsService.show();
        }
    }

    public void showRewardedAds(long requestID, boolean forced) {
        // forced skips the removed-ads check, so the rewarded ad is shown even after a purchase.
        if(!forced && shopService.isRewardedAdsRemoved()) {
            mRequester.finishRewardedAds((int)requestID, true);
        }
        else {
            // Recorded before show, because show calls onClose synchronously when no ad is loaded,
            // and that handler needs the ID.
            waitingRequestID = requestID;
            waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
            rewardedAdsService.show();
        }
    }

    public void updatedIAPPrices(@NonNull JSONObject prices) {
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    private void updateCredits() {
        // Sent under the key credits as JSON of the form {"sections": [...]}.
        JSONArray sections = creditService.generateFullCredits();
        JSONObject entry = new JSONObject();
        try {
            entry.put("sections", sections);
            mRequester.setPlatformDataWithKey("credits", entry.toString());
        }
        catch(Exception ex) {
            // A put failure is only logged, and no credits are sent in that case.
            Log.e(TAG, "Failed to create credit data");
        }
    }

    public void showCreditPostPopup(long requestID) {
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object value) {
                // The popup's result value is ignored; the request is finished whenever the popup
                // resolves.
                mRequester.finishCreditPostPopup(requestID);
            }
        });
    }

    public void openURL(long requestID, RequesterImpl.RequestType requestType, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            // If no app handles the URL, the request is rejected at once and nothing is recorded,
            // so resume will not finish it.
            Mobile.rejectRequest(requestID, "activity_not_found", e.getMessage());
            return;
        }
        // Recorded only after the activity has started; resumeGame then calls the finish method
        // that matches requestType.
        waitingRequestID = requestID;
        waitingRequestType = requestType;

    }
    public void canOpenURL(String url, ResolveCallback resolveCallback, RejectCallback rejectCallback) {
        // パラメータ検証
        if (url == null || url.isEmpty()) {
            // A null or empty URL is rejected before Uri.parse is reached.
            rejectCallback.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }
        try {
            // 仮のIntentを作成
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Activityコンテキストがない場合のフラグを追加
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // このURLで起動可能なActivityがあるか確認
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                resolveCallback.invoke(true); // 起動可能
            } else {
                resolveCallback.invoke(false); // 起動不可
            }
        } catch (Exception e) {
            // Any exception during the check goes to rejectCallback with the cause attached, in
            // place of a true or false answer.
            rejectCallback.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    private void initService() {
        updateCredits();
    }

    private void runGame() {
        // Static guard: the whole boot sequence runs at most once per process.
        if (RuntimeView.isRunGameCalled) {
            return;
        }
        RuntimeView.isRunGameCalled = true;
        AssetManager assetManager = this.getContext().getAssets();
        // Boot work is posted rather than run inside onLayout, so it runs after the current layout
        // pass returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // A failure in any step goes to handleError, which throws, so Mobile.start is
                    // never reached with data that failed to load.
                    byte[] project = null;
                    try {
                        InputStream is = assetManager.open("data/project.msgpack");
                        project = inputStreamToByteArray(is);
                        is.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    try {
                        InputStream is = assetManager.open("data/assets.msgpack");
                        RuntimeView.appendAssetBytes(is);
                        is.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] initialProgress = null;
                    try {
                        // Saved state is stored Base64-encoded. A missing key leaves the array
                        // null, and Mobile.start receives that null unchanged.
                        String progress = KeyValueDB.get("progress", null);
                        if( progress != null ) {
                            initialProgress = Base64.decode(progress, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] initialSettings = null;
                    try {
                        String settings = KeyValueDB.get("settings", null);
                        if( settings != null ) {
                            initialSettings = Base64.decode(settings, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] initialPermanent = null;
                    try {
                        String permanent = KeyValueDB.get("permanent", null);
                        if( permanent != null ) {
                            initialPermanent = Base64.decode(permanent, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] iapProducts = null;
                    try {
                        // Past purchases are mapped onto the configured products, and the result
                        // is serialized as JSON bytes.
                        JSONArray products = configModel.mapIAPProducts(userModel.getPurchases(), true);
                        iapProducts = products.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] tagsData = null;
                    try {
                        JSONArray tags = configModel.getTags();
                        tagsData = tags.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] miscData = null;
                    try {
                        JSONObject data = new JSONObject();
                        // lang is the language captured in the constructor, not when this task
                        // runs.
                        data.put("lang", bootupLanguage);
                        data.put("news_url", configModel.getNewsUrl());
                        data.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        miscData = data.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }
                    // mWidth and mHeight are read when this task runs, so they hold the size from
                    // the latest layout before then.
                    Mobile.start(mWidth, mHeight, mRequester, project, initialProgress, initialSettings, initialPermanent, iapProducts, tagsData, miscData, getContext().getCacheDir().getAbsolutePath());
                    RuntimeView.isRuntimeInitialized = true;
                    // A separate main-looper post sends the initial credits 100 ms after the
                    // runtime has started.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initService();
                        }
                    }, 100);
                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    private double pxToDp(double px) {
        // The density is read once from the real display metrics and cached; later calls only
        // divide by it.
        if (this.mDeviceScale == 0.0) {
            Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            this.mDeviceScale = metrics.density;
        }
        return px / this.mDeviceScale;
    }

    public void ShowReviewPopup() {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                // A failed request is only logged: the review flow is skipped and nothing is
                // reported to the runtime.
                if (!task.isSuccessful()) {
                    Log.w("Review", "GetReviewInfo failed", task.getException());
                    return;
                }

                if(task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();

                    // The result of launchReviewFlow is not observed here.
                    manager.launchReviewFlow(activity, reviewInfo);
                }
            }
        });
    }

    /**
     * Storage given to the runtime through Mobile.setLocalStorage. Values are kept in KeyValueDB
     * as UTF-8 strings, so a byte array comes back unchanged only when it is valid UTF-8.
     */
    class LocalStorageImpl implements LocalStorage {
        @Override
        public byte[] get(String key) {
            try {
                String value = KeyValueDB.get(key, null);
                // A missing key yields null, not an empty array.
                if(value == null) return null;
                return value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                handleError(e);
                return null;
            }
        }

        @Override
        public void set(String key, byte[] value) {
            try {
                KeyValueDB.set(key, new String(value, StandardCharsets.UTF_8));
                return;
            } catch( Exception e ) {
                handleError(e);
            }
        }
    }
}
