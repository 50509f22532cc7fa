package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.blankj.utilcode.util.ScreenUtils;
import com.zenmevex.common.YGConfig;
import com.zenmevex.common.YunGuiSystemLevelSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs CommWebActivity under Robolectric. The Pages helpers call bridge methods and read the last
 * JavaScript sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassPageTest {
    static final String CLASS_URL = "https://www.school-site.example/class/1001";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CommWebActivity> controller;
    private CommWebActivity page;

    /**
     * The server and service bindings are prepared before the page is built. setup() runs create,
     * start, post-create and resume.
     */
    private CommWebActivity open(String url) {
        Pages.startServer();
        Pages.bindServices();
        controller = Robolectric.buildActivity(CommWebActivity.class, new Intent(app, CommWebActivity.class).putExtra("url", url)).setup();
        page = controller.get();
        return page;
    }

    @After
    public void close() {
        // Skips pages a test already destroyed. Pages that only finished are still torn down.
        if (controller != null && !page.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private List<String> broadcasts() {
        // Returns the actions sent since the last call and clears them, so each assert sees only
        // new broadcasts.
        List<String> sent = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private PowerManager.WakeLock wakeLock() throws Exception {
        // Reads the private wake lock of the shared setting singleton.
        return (PowerManager.WakeLock) HomePageTest.field(YunGuiSystemLevelSetting.getInstants(app), "mWakeLock");
    }

    @Test
    public void aClassPageLocksTheTabletWhileItRuns() throws Exception {
        // Clears broadcasts left over from earlier tests.
        shadowOf(app).clearBroadcastIntents();
        open(CLASS_URL);
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(wakeLock().isHeld());
        assertTrue(broadcasts().contains(YGConfig.YGXT_LOCK_VIRTUAL));
        // The class URL loads after a delay: nothing is loaded before the looper advances, and it
        // is loaded within one second.
        assertNull(shadowOf(Pages.webView(page)).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(CLASS_URL, shadowOf(Pages.webView(page)).getLastLoadedUrl());

        controller.pause().stop();
        // Stopping the page shows the navigation bar again and coming back hides it. Destroying
        // the page releases the wake lock.
        assertEquals(List.of(YGConfig.YGXT_UNLOCK_VIRTUAL), broadcasts());
        controller.restart().start().resume();
        assertEquals(List.of(YGConfig.YGXT_LOCK_VIRTUAL), broadcasts());
        controller.pause().stop().destroy();
        assertFalse(wakeLock().isHeld());
    }

    @Test
    public void anotherPageLocksNothing() {
        shadowOf(app).clearBroadcastIntents();
        open("https://www.school-site.example/homework/3");
        // Only the class page keeps the screen on and hides navigation. Stopping another page
        // sends nothing.
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().stop();
        assertEquals(List.of(), broadcasts());
    }

    @Test
    public void goBackShowsTheNavigationEndsTheClassAndCloses() {
        open(CLASS_URL);
        broadcasts();
        Pages.call(page, "goBack", "");
        assertTrue(broadcasts().containsAll(List.of(YGConfig.YGXT_UNLOCK_STATUS, YGConfig.YGXT_UNLOCK_VIRTUAL)));
        assertTrue(page.isFinishing());
    }

    @Test
    public void windowCloseClosesThePage() {
        open(CLASS_URL);
        shadowOf(Pages.webView(page)).getWebChromeClient().onCloseWindow(Pages.webView(page));
        assertTrue(page.isFinishing());
    }

    @Test
    public void systemAnswers() {
        open(CLASS_URL);
        broadcasts();
        // Asking for the system also sends the navigation lock again.
        assertEquals("AndroidTest", Pages.call(page, "getSystem", ""));
        assertEquals(List.of(YGConfig.YGXT_LOCK_VIRTUAL), broadcasts());
        assertEquals("true", Pages.call(page, "getSupportDraw", ""));
    }

    private static MotionEvent touch(int toolType) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 100;
        coords.y = 50;
        long now = SystemClock.uptimeMillis();
        // A single finger-down pointer at (100, 50). The draw message is checked against these
        // numbers.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesGoToThePageAndWritingModeKeepsAllButTheStylus() {
        open(CLASS_URL);
        WebView webView = Pages.webView(page);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        // Outside writing mode the touch still reaches the WebView and is also sent as a draw
        // message. Action 0 is ACTION_DOWN and toolType 1 is TOOL_TYPE_FINGER.
        assertFalse(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_FINGER)));
        String js = Pages.lastJs(page);
        assertTrue(js, js.startsWith("javascript:nativeToJS&&nativeToJS({\"method\":\"draw\""));
        assertTrue(js, js.contains("\"action\":0") && js.contains("\"x\":100") && js.contains("\"y\":50")
                && js.contains("\"toolType\":1"));

        Pages.call(page, "setWrite", "true");
        // In writing mode every tool except the stylus is consumed. Stylus touches pass through
        // with toolType 2.
        assertTrue(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_FINGER)));
        assertTrue(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_MOUSE)));
        assertTrue(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_UNKNOWN)));
        assertFalse(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_STYLUS)));
        assertTrue(Pages.lastJs(page).contains("\"toolType\":2"));
        Pages.call(page, "setWrite", "false");
        assertFalse(listener.onTouch(webView, touch(MotionEvent.TOOL_TYPE_FINGER)));
    }

    @Test
    public void lockedScreenKeepsTheBackKeyUntilUnlocked() {
        open(CLASS_URL);
        broadcasts();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While locked, the back key is consumed with a toast and the page stays. After unlocking,
        // the back key finishes the page.
        Pages.call(page, "lockStatus", "lock");
        assertEquals(List.of(YGConfig.YGXT_LOCK_STATUS), broadcasts());
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("您的屏幕已被锁定", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        Pages.call(page, "lockStatus", "unlock");
        assertEquals(List.of(YGConfig.YGXT_UNLOCK_STATUS), broadcasts());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(page.isFinishing());
    }

    @Test
    public void teacherTabletScreenshotComesBackFromTheSystem() throws Exception {
        // Only the teacher model uses the broadcast path. Other models start a capture request
        // with code 201.
        ShadowBuild.setModel(YGConfig.YGXT_DRIVER_TEACHER_MODEL);
        open(CLASS_URL);
        broadcasts();
        Pages.call(page, "capture", "");
        assertEquals(List.of(YGConfig.YGXT_SCREENSHOT_REQUIRE), broadcasts());

        // The tablet's system writes the screen to a file and answers with its path.
        File shot = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Any decodable image works here. The page re-encodes it as JPEG base64 and sends it
            // with method "1".
            Bitmap.createBitmap(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.sendBroadcast(new Intent(YGConfig.YGXT_SCREENSHOT_RECEIVE).putExtra("path", shot.getPath()));
        // The receiver runs on the main looper, so the looper is idled before checking.
        ShadowLooper.idleMainLooper();
        String js = Pages.lastJs(page);
        assertTrue(js, js.startsWith("javascript:jsGetCaptureFromNative({\"method\":\"1\",\"data\":\"data:image\\/jpeg;base64,"));
    }

    @Test
    public void otherTabletsAskForScreenCapture() {
        ShadowBuild.setModel("Pad");
        open(CLASS_URL);
        Pages.call(page, "capture", "");
        assertEquals(201, shadowOf(page).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void chooserTakesAVideoWhileTheOwnLiveVideoPausesAndComesBackOnResume() {
        open(CLASS_URL);
        Pages.call(page, "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"a5\",\"video\":\"v5\"}");
        ShadowLooper.idleMainLooper();
        Uri[][] got = new Uri[1][];
        WebView webView = Pages.webView(page);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> got[0] = uris, Pages.chooser("video/30"));
        // Before the recorder opens, the page's own live video is paused and the page is told with
        // id 5.
        assertEquals("javascript:jsGetLiveFromNative(5)", Pages.lastJs(page));
        ShadowActivity.IntentForResult video = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(120, video.requestCode);
        assertEquals(30, video.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> got[0] = uris, Pages.chooser("video/*"));
        assertEquals(120, shadowOf(page).getNextStartedActivityForResult().requestCode);

        controller.pause();
        Uri recorded = Uri.parse("content://media/external/video/media/9");
        // The result arrives while the page is paused. On resume the chooser gets the video and
        // the live video comes back with stream "v5".
        shadowOf(page).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        controller.resume();
        assertEquals(recorded, got[0][0]);
        String js = Pages.lastJs(page);
        assertTrue(js, js.contains("\"method\":\"recoeverLive\"") && js.contains("\"video\":\"v5\""));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> got[0] = uris, Pages.chooser("image/png"));
        assertEquals(2, shadowOf(page).getNextStartedActivityForResult().requestCode);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> got[0] = uris, Pages.chooser("image/*"));
        assertEquals(1, shadowOf(page).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void sharedJobsWorkOnTheClassPageToo() {
        open(CLASS_URL);
        WebView webView = Pages.webView(page);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, CLASS_URL, null);
        // The loading view is visible while a page loads and hidden once it finishes.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingView1).getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, CLASS_URL);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.loadingView1).getVisibility());
        Pages.call(page, "setLight", "40");
        // Brightness and volume read back as the same strings that were set.
        assertEquals("40", Pages.call(page, "getLight", ""));
        Pages.call(page, "setAudio", "100");
        assertEquals("100", Pages.call(page, "getAudio", ""));
        shadowOf(webView).setCanGoBack(true);
        // When there is history, the back key goes back in the WebView instead of closing the
        // page.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
