/*
 * Base class for the Robolectric tests. Before each test it resets the static state that the app
 * and the runtime classes share. Its helpers launch the app, reach the runtime's requester, read a
 * finished request and advance the main looper.
 */
package com.fenroren.tsugunai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    @Before
    public void newProcess() {
        // Static fields outlive a single test in the same JVM, so the run flags, Mobile's recorded
        // data, the billing store and remote config are all cleared here.
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        Mobile.startArguments = null;
        Mobile.assetBytes.reset();
        Mobile.platformData.clear();
        Mobile.finishedRequests.clear();
        Mobile.rejectedRequests.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.productDetails.clear();
        FirebaseRemoteConfig.parameters.clear();
    }

    /**
     * Goes through the splash screen as a real start does, hands its next intent to MainActivity,
     * then idles so posted start-up work runs.
     */
    static ActivityController<MainActivity> launch() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle(0);
        return main;
    }

    static Requester requester() {
        return Mobile.requester;
    }

    static String finished(long id) {
        // Returns null while the request has not finished.
        return Mobile.finishedRequests.get(id);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs tasks that fall due, so idle(30_000)
        // fires an ad-load retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
