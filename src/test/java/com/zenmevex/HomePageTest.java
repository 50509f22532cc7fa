package com.zenmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenmevex.common.RecordEntity;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.common.YunGuiSystemLevelSetting;
import com.zenmevex.common.YGConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private MainActivity activity;

    /**
     * Every test starts from a freshly launched MainActivity, with the stub server running and the
     * services bound.
     */
    @Before
    public void start() {
        activity = Pages.launch(MainActivity.class, null);
    }

    @Test
    public void brightnessIsSetAndReadAsAPercentage() throws Exception {
        // The percentage is scaled onto the 0..255 brightness range, so 60 * 255 / 100 = 153.
        // getLight has to map 153 back to "60".
        Pages.call(activity, "setLight", "60");
        assertEquals(153, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Mode 0 is manual brightness, so an automatic mode cannot replace the value that was
        // written.
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals("60", Pages.call(activity, "getLight", ""));
    }

    @Test
    public void mediaVolumeIsSetAndReadAsAPercentageOfTheMusicStream() throws Exception {
        // The music stream of the app's first context, which the app's settings object keeps.
        AudioManager audio = (AudioManager) field(YunGuiSystemLevelSetting.getInstants(activity), "audioManager");
        // Expected values come from the same AudioManager the app writes to, so they follow
        // whatever maximum Robolectric reports.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Pages.call(activity, "setAudio", "100");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100", Pages.call(activity, "getAudio", ""));
        Pages.call(activity, "setAudio", "0");
        assertEquals("0", Pages.call(activity, "getAudio", ""));
        Pages.call(activity, "setAudio", "50");
        // The division is integer division: with a maximum of 15, 50 * 15 / 100 = 7.
        assertEquals(50 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void captureAnswersTheWebViewAsAJpegDataUrl() {
        // Without a frame the WebView has zero size, and the capture would have nothing to draw.
        Pages.layOut(Pages.webView(activity));
        String answer = Pages.call(activity, "capture", "");
        assertTrue(answer.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(answer.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        // A JPEG stream begins with the SOI marker FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void voiceRecordingAnswersTheAmrFileOrStatus3WhenTooShort() throws Exception {
        Pages.call(activity, "startRecord", "");
        // Stopping straight after starting counts as too short and answers status 3.
        assertEquals(3, new JSONObject(Pages.call(activity, "stopRecord", "")).getInt("status"));

        Pages.call(activity, "startRecord", "");
        // The device's recorder writes the file; here the test does.
        byte[] amr = "#!AMR\n recorded".getBytes();
        // The bytes go to the path the app's RecordEntity reads back when recording stops.
        Files.write(new File(tempPath()).toPath(), amr);
        // A 1.6 s pause is long enough that the recording is not answered with status 3.
        Thread.sleep(1600);
        JSONObject answer = new JSONObject(Pages.call(activity, "stopRecord", ""));
        assertEquals(1, answer.getInt("status"));
        assertEquals("amr", answer.getString("mime"));
        assertArrayEquals(amr, Base64.decode(answer.getString("data"), Base64.DEFAULT));
    }

    @Test
    public void recordingStopsByItselfAfter180Seconds() throws Exception {
        Pages.call(activity, "startRecord", "");
        RecordEntity entity = (RecordEntity) field(activity, "recordEntity");
        Field start = RecordEntity.class.getDeclaredField("mRecordStartTime");
        start.setAccessible(true);
        // Moving the start back 179 s leaves 1 s before the 180 s limit. Idling 200 ms runs the
        // app's check without reaching that limit.
        start.setLong(entity, System.currentTimeMillis() - 179000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(entity.isStart());
        // At 181 s the limit has passed, so the next idle stops the recording.
        start.setLong(entity, System.currentTimeMillis() - 181000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(entity.isStart());
        // Already stopped: status 1 with no data.
        assertFalse(new JSONObject(Pages.call(activity, "stopRecord", "")).has("data"));
    }

    @Test
    public void accessTokenSendsTheHeartbeatWithIt() {
        // Clearing the log means only requests sent after this call are examined.
        StubServer.LOG.clear();
        Pages.call(activity, "accessToken", "token-1");
        assertEquals("token-1", YGConfig.ACCESS_TOKEN);
        // The heartbeat goes out asynchronously. waitUntil keeps the looper running until it
        // appears, for at most 10 s.
        Pages.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.path.equals("/log/heartbeat")));
        StubServer.Logged hb = StubServer.LOG.stream().filter(l -> l.path.equals("/log/heartbeat")).findFirst().get();
        assertEquals("GET", hb.method);
        assertEquals("token-1", hb.authorization);
        assertEquals("com.zenmevex", hb.params.get("appType"));
        assertEquals("1.0.0", hb.params.get("appVer"));
        assertEquals("android", hb.params.get("osType"));
        // These keys only have to be present, because their values depend on the device.
        assertTrue(hb.params.keySet().containsAll(List.of("mno", "osVer", "sno", "type")));
    }

    @Test
    public void fileChooserPicksAnImageOrTakesAPhotoAndCancelGivesNull() {
        // got[0] holds the picker's answer and got[1] the camera's. They are array slots so the
        // callbacks can write to them.
        Uri[][] got = new Uri[2][];
        WebChromeClient chrome = shadowOf(Pages.webView(activity)).getWebChromeClient();
        chrome.onShowFileChooser(Pages.webView(activity), uris -> got[0] = uris, Pages.chooser("image/*"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, got[0]);

        chrome.onShowFileChooser(Pages.webView(activity), uris -> got[1] = uris, Pages.chooser("image/jpeg"));
        ShadowActivity.IntentForResult photo = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, photo.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.getAction());
        Uri output = photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera returns no data Intent. The app must answer with the EXTRA_OUTPUT Uri it
        // chose itself.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, got[1]);

        // got[0] is set to a non-null value first, so the assertion shows that cancelling
        // delivered null rather than delivering nothing.
        got[0] = new Uri[0];
        chrome.onShowFileChooser(Pages.webView(activity), uris -> got[0] = uris, Pages.chooser("image/*"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void aNewWindowOpensTheClassPageWithItsUrl() {
        Pages.openWindow(activity, "https://www.school-site.example/class/7");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Launching may start other activities, so they are skipped until the CommWebActivity
        // intent turns up.
        while (started != null && !CommWebActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals("https://www.school-site.example/class/7", started.getStringExtra("url"));
    }

    @Test
    public void linksAndWindowsToOtherSitesOpenInTheBrowser() {
        WebView webView = Pages.webView(activity);
        // Links on the same host stay in the WebView (false). Links to other hosts are taken over
        // (true).
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.school-site.example/home"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        Pages.openWindow(activity, "https://elsewhere.example/page");
        List<String> browsed = new ArrayList<>();
        // Only ACTION_VIEW intents count as browser openings. Every other started intent is
        // drained and ignored.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                browsed.add(started.getDataString());
            }
        }
        // The list must hold exactly these two URLs, in this order.
        assertEquals(List.of("https://elsewhere.example/page", "https://elsewhere.example/"), browsed);
    }

    @Test
    public void backKeyGoesBackInHistoryThenLeaves() {
        WebView webView = Pages.webView(activity);
        shadowOf(webView).setCanGoBack(true);
        // With history to go back to, Back goes back in the WebView and the activity stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // With no history left, Back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoads() {
        View loading = activity.findViewById(R.id.loadingView);
        View indicator = activity.findViewById(R.id.avi);
        WebView webView = Pages.webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.app-host.example/hd/#/", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.app-host.example/hd/#/");
        // Finishing a load hides the overlay as INVISIBLE but removes the indicator as GONE.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenOpens() {
        // The permission has to be denied before a new MainActivity runs its check in onCreate.
        activity.finish();
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), "com.zenmevex", AppOpsManager.MODE_ERRORED);
        // Drains the intents started by the earlier launch, so only the new launch's intents are
        // examined.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        activity = Pages.launch(MainActivity.class, null);
        Intent started;
        boolean asked = false;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The "package:" data points the settings screen at this app's own entry.
            asked |= "android.settings.action.MANAGE_WRITE_SETTINGS".equals(started.getAction())
                    && "package:com.zenmevex".equals(started.getDataString());
        }
        assertTrue(asked);
    }

    @Test
    public void faceNearTheScreenFor3sShowsTheProtectViewAndIKnowHidesIt() throws Exception {
        activity.finish();
        // Resetting SystemUtil's singleton makes the next launch build it again and see the
        // proximity sensor added below. The sensor has to be registered before the launch.
        Field instance = SystemUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        activity = Pages.launch(MainActivity.class, null);
        View protect = activity.findViewById(R.id.protectView);
        assertEquals(View.INVISIBLE, protect.getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{1}).build());
        // Showing the view takes a delay, and waitUntil allows up to 10 s for it.
        Pages.waitUntil(() -> protect.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.iKonw).performClick();
        assertEquals(View.INVISIBLE, protect.getVisibility());
    }

    private String tempPath() throws Exception {
        // RecordEntity's temporary file, which stopRecord reads and returns as Base64.
        return (String) field(field(activity, "recordEntity"), "mTempPath");
    }

    /**
     * Walks up the superclasses until a class declares the field. If the name is declared nowhere,
     * the walk passes Object and ends in a NullPointerException.
     */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
