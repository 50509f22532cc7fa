package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenmevex.agora.rtcEngine.WorkerThread;
import com.zenmevex.agora.sharescreen.service.RecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {
    /**
     * Starts a share with the given bridge arguments and returns the service, which callers rely
     * on already running.
     */
    private static RecordService startShare(Activity page, String args) {
        Pages.grantCapture(page, "setShare", args, 101);
        RecordService service = Pages.service(page, "recordService");
        assertTrue(service.isRunning());
        return service;
    }

    @Test
    public void classPageSharesIntoTheChannelAndStopsOnTheNextSetShare() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        // The share runs on its own worker thread and engine, so the main worker's engine reports
        // no channel even after setLive.
        Pages.call(page, "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"a5\",\"video\":\"v5\"}");
        ShadowLooper.idleMainLooper();
        RecordService service = startShare(page, "{\"channel\":\"c1\",\"id\":8}");
        WorkerThread share = YGApplicationLike.getRecordWorkerThread();
        assertEquals("c1", share.getRtcEngine().getChannel());
        assertEquals(8, share.getEngineConfig().mUid);
        assertNull(YGApplicationLike.getWorkerThread().getRtcEngine().getChannel());

        // A setShare while sharing stops the share even with the same arguments, and the share
        // engine leaves its channel.
        Pages.call(page, "setShare", "{\"channel\":\"c1\",\"id\":8}");
        assertFalse(service.isRunning());
        assertNull(share.getRtcEngine().getChannel());
        startShare(page, "{\"channel\":\"c1\",\"id\":8}");
        // Empty arguments stop a running share as well.
        Pages.call(page, "setShare", "");
        assertFalse(service.isRunning());
    }

    @Test
    public void refusedCaptureTellsThePage() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        Pages.call(page, "setShare", "{\"channel\":\"c1\",\"id\":8}");
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        // Cancelling the capture request makes the page receive jsGetMessageFromNative with no
        // arguments.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:jsGetMessageFromNative()", Pages.lastJs(page));
    }

    @Test
    public void leavingTheClassStopsTheShare() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        RecordService service = startShare(page, "{\"channel\":\"c1\",\"id\":8}");
        WebView webView = Pages.webView(page);
        // Finishing a class URL keeps the share running; finishing any other page stops it.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.school-site.example/class/1001");
        assertTrue(service.isRunning());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.school-site.example/home");
        assertFalse(service.isRunning());
    }

    @Test
    public void theSharedStreamGoesFullSizeIntoShareScreen() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        // Only the stream named in shareState goes into shareScreen, at full width. Its offline
        // event removes the stream again.
        Pages.call(page, "shareState", "{\"streamId\":12}");
        ViewGroup shareScreen = page.findViewById(R.id.shareScreen);
        // Engine events reach the views through the main looper, hence the idle after each event.
        YGApplicationLike.getWorkerThread().eventHandler().onUserJoined(12, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shareScreen.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, shareScreen.getChildAt(0).getLayoutParams().width);
        YGApplicationLike.getWorkerThread().eventHandler().onUserOffline(12, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shareScreen.getChildCount());
    }

    @Test
    public void homePageSharesTooAndTellsThePageWhenRefused() {
        MainActivity home = Pages.launch(MainActivity.class, null);
        RecordService service = startShare(home, "{\"channel\":\"c2\",\"id\":4}");
        Pages.call(home, "setShare", "");
        assertFalse(service.isRunning());
        Pages.call(home, "setShare", "{\"channel\":\"c2\",\"id\":4}");
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:jsGetMessageFromNative()", Pages.lastJs(home));
    }
}
