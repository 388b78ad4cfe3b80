/*
 * End-to-end Robolectric tests of start-up and the platform services. They cover the splash
 * hand-off, the arguments given to the runtime, storage across a restart, error reporting, remote
 * config values, credit posting and the daily news popup. A restart is simulated by calling
 * newProcess by hand between two launches in one test; it clears static state but leaves
 * KeyValueDB contents alone.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

public class AppTest extends LaunchedApp {
    @Test
    public void launchStartsTheRuntimeOnce() throws Exception {
        KeyValueDB.init(RuntimeEnvironment.getApplication());
        // Progress is saved Base64-encoded before launch; the test expects it to reach the runtime
        // decoded.
        KeyValueDB.set("progress", Base64.encodeToString("saved".getBytes(), Base64.DEFAULT));
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("from", "push");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash starts MainActivity with the launching intent's extras and finishes itself.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("from"));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(0);
        Object[] start = Mobile.startArguments;
        View view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        float density = main.getResources().getDisplayMetrics().density;
        // The first start argument is the content view's width in density-independent units,
        // rounded up.
        assertEquals((long) Math.ceil(view.getWidth() / density), start[0]);
        assertArrayEquals(new byte[] {(byte) 0x80}, (byte[]) start[2]);
        assertArrayEquals(new byte[] {(byte) 0x80}, Mobile.assetBytes.toByteArray());
        assertEquals("saved", new String((byte[]) start[3]));
        assertNull(start[4]);
        assertEquals("[\"game\"]", new String((byte[]) start[7]));
        JSONObject misc = new JSONObject(new String((byte[]) start[8]));
        assertEquals(Locale.getDefault().getLanguage(), misc.getString("lang"));
        assertEquals("https://example.com/news", misc.getString("news_url"));
        // The first analytics event logged at launch is bootup_language.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("bootup_language"));

        // Clearing the arguments and forcing a fresh layout checks that a second layout does not
        // start the runtime again.
        Mobile.startArguments = null;
        view.layout(0, 0, 10, 10);
        idle(0);
        assertNull(Mobile.startArguments);
    }

    @Test
    public void runtimeStorageOutlivesARestart() {
        launch();
        Mobile.localStorage.set("stage", "3-2".getBytes());
        // newProcess resets static runtime state but not KeyValueDB, so the value must come back
        // from persistent storage.
        newProcess();
        launch();
        assertEquals("3-2", new String(Mobile.localStorage.get("stage")));
        assertNull(Mobile.localStorage.get("missing"));
    }

    /** MainActivity whose package has no game data. */
    public static class NoDataActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // The system resources' assets lack the game's data file, so start-up fails while
            // reading it.
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void errorsReachCrashlyticsAndStopTheGame() {
        RuntimeException missing = assertThrows(RuntimeException.class, () -> {
            Robolectric.buildActivity(NoDataActivity.class).setup();
            idle(0);
        });
        // The missing file's path becomes the exception message, and the runtime is never started.
        assertEquals("data/project.msgpack", missing.getMessage());
        assertNull(Mobile.startArguments);

        RuntimeView view = (RuntimeView) ((ViewGroup) launch().get().findViewById(android.R.id.content)).getChildAt(0);
        // Only the first line of the error becomes the thrown message, while Crashlytics receives
        // the full text.
        RuntimeException update = assertThrows(RuntimeException.class, () -> view.onErrorOnGameUpdate(new Exception("panic: boom\ngoroutine 1")));
        assertEquals("panic: boom", update.getMessage());
        assertEquals("panic: boom\ngoroutine 1", FirebaseCrashlytics.getInstance().lastException.getMessage());
    }

    @Test
    public void remoteConfigReachesTheGame() {
        // Remote config keys ending in _android reach the game under names without the suffix, and
        // group_android becomes experiment_group.
        FirebaseRemoteConfig.parameters.put("unlikely_purchase_android", "true");
        FirebaseRemoteConfig.parameters.put("group_android", "B");
        launch();
        assertEquals("true", Mobile.platformData.get("unlikely_purchase"));
        assertEquals("B", Mobile.platformData.get("experiment_group"));
    }

    /**
     * Opens the credit popup, types the name and presses OK, then idles so the credit update is
     * delivered.
     */
    static void postName(long id, String name) {
        requester().requestCreditPostPopup(id);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(popup).getView()).setText(name);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void postedNameJoinsTheCredits() {
        launch();
        // A blank name trims to empty: the request still finishes with "" but no credits are
        // published.
        postName(1, "  ");
        assertEquals("", finished(1));
        assertNull(Mobile.platformData.get("credits"));
        postName(2, "Aoi");
        assertEquals("", finished(2));
        assertTrue(Mobile.platformData.get("credits").contains("[\"Aoi\"]"));

        // After a simulated restart the stored name is published again; the test waits 100 ms for
        // it.
        newProcess();
        launch();
        idle(100);
        assertTrue(Mobile.platformData.get("credits").contains("[\"Aoi\"]"));
    }

    @Test
    public void newsPopupShowsOnceADay() {
        ActivityController<MainActivity> app = launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The first launch shows no dialog; after a stop and restart the news dialog appears,
        // loading the configured news page.
        app.pause().stop().restart().start();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://example.com/news", shadowOf((WebView) shadowOf(news).getView()).getLastLoadedUrl());
        app.stop().restart().start();
        // A second restart on the same day adds no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
