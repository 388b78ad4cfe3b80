/*
 * Robolectric tests of the requests that reach Android: opening pages and stores, asking whether a
 * URL can be opened, alerts, the review flow, the back key and analytics. Each test checks both
 * the intent or dialog produced and the answer the runtime records for the request ID.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BiConsumer;

public class RequesterTest extends LaunchedApp {
    @Test
    public void openedPagesFinishWhenTheUserComesBack() {
        ActivityController<MainActivity> app = launch();
        Requester r = requester();
        // The four open requests run in turn with IDs 1 to 4 and a distinct URL each.
        List<BiConsumer<Long, String>> opens = List.of(r::requestOpenURL, r::requestOpenApp, r::requestOpenStore, r::requestOpenReview);
        for(long id = 1; id <= opens.size(); id++) {
            opens.get((int) id - 1).accept(id, "https://example.com/" + id);
            Intent opened = shadowOf(app.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://example.com/" + id, opened.getDataString());
            assertNull(finished(id));
            // Each open finishes with "" only after the activity pauses and resumes, as when the
            // user comes back.
            app.pause().resume();
            assertEquals("", finished(id));
        }
        // With activity checking on, the market URL resolves to no activity and the request is
        // rejected instead of finished.
        shadowOf(app.get().getApplication()).checkActivities(true);
        r.requestOpenStore(5, "market://details?id=none");
        assertNotNull(Mobile.rejectedRequests.get(5L));
    }

    @Test
    public void canOpenURLAsksThePackageManager() {
        ActivityController<MainActivity> app = launch();
        requester().requestCanOpenURL(1, "https://example.com");
        // No activity handles the URL yet, so the answer is "false" until a browser is registered
        // for it.
        assertEquals("false", finished(1));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")), browser);
        requester().requestCanOpenURL(2, "https://example.com");
        assertEquals("true", finished(2));
        requester().requestCanOpenURL(3, "");
        // An empty URL is rejected, and the recorded entry joins the code and message with ": ".
        assertEquals("invalid_url: Invalid URL: ", Mobile.rejectedRequests.get(3L));
    }

    @Test
    public void alertFinishesOnOK() {
        launch();
        requester().requestAlert(1, "Notice", "Saved");
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(alert).getTitle());
        assertEquals("Saved", shadowOf(alert).getMessage());
        assertNull(finished(1));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("", finished(1));
    }

    @Test
    public void reviewFlowIsLaunched() {
        launch();
        requester().requestReview();
        idle(0);
        // The review request produces one ReviewManager log entry after idling.
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }

    @Test
    public void backKeyAndAnalyticsReachTheRuntime() {
        launch().get().onBackPressed();
        // The back key is reported to the game as the platform value "backbutton" set to "true".
        assertEquals("true", Mobile.platformData.get("backbutton"));
        requester().requestSendAnalytics("stage_clear", "3");
        // Index 1 because bootup_language is logged first at launch.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg.startsWith("stage_clear"));
    }
}
