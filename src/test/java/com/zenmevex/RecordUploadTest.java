package com.zenmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.white.progressview.CircleProgressView;
import com.zenmevex.record.YGRecordService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {
    /**
     * Starts recording through the bridge and returns the service, which callers rely on already
     * running.
     */
    private static YGRecordService startRecording(CommWebActivity page) {
        Pages.grantCapture(page, "starNativeRecord", "", 104);
        YGRecordService service = Pages.service(page, "ygRecordService");
        assertTrue(service.isRunning());
        return service;
    }

    @Test
    public void theScreenIsRecordedPausedResumedAndStoppedByTheNextStart() throws Exception {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        YGRecordService service = startRecording(page);
        MediaRecorder recorder = (MediaRecorder) HomePageTest.field(service, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals(service.getCurUrl(), shadow.getOutputPath());
        Pages.call(page, "pauseNativeRecord", "");
        Pages.call(page, "resumeNativeRecord", "");
        // A second starNativeRecord while recording stops the recording and releases the recorder;
        // it does not start a new one.
        Pages.call(page, "starNativeRecord", "");
        assertFalse(service.isRunning());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
    }

    @Test
    public void stoppingUploadsTheVideoWithProgressAndTheAnswerReachesThePage() throws Exception {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        YGRecordService service = startRecording(page);
        // The device's recorder writes the video; here the test does.
        byte[] video = new byte[300000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) i;
        }
        Files.write(new File(service.getCurUrl()).toPath(), video);
        View uploadView = page.findViewById(R.id.upLoadView);
        TextView text = page.findViewById(R.id.upload_txt);
        CircleProgressView progress = page.findViewById(R.id.upload_progress);
        List<Integer> seen = new ArrayList<>();
        Pages.call(page, "stopNativeRecord", "");
        // The upload view is shown through the main looper, so it must be idled before the
        // visibility check.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, uploadView.getVisibility());
        assertEquals("正在上传视频中...", text.getText().toString());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Main-looper tasks run one at a time so that progress between 0 and 100 can be sampled;
        // idling them all at once would leave only the last value. The upload posts from another
        // thread, so an idle looper means waiting, not done. The 10-second bound fails the test
        // instead of hanging it.
        for (long end = System.currentTimeMillis() + 10000; !"文件转换成功".equals(ShadowToast.getTextOfLatestToast()); ) {
            assertTrue(System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
                seen.add(progress.getProgress());
            }
        }
        assertTrue(seen.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals("正在转码视频，请耐心等待...", text.getText().toString());
        assertEquals(View.INVISIBLE, uploadView.getVisibility());
        // The upload is the last request the stub server logged.
        StubServer.Logged upload = StubServer.LOG.get(StubServer.LOG.size() - 1);
        assertEquals("/file/upload/course", upload.path);
        assertEquals("10", upload.params.get("pri"));
        assertArrayEquals(video, Files.readAllBytes(upload.stored.toPath()));
        String js = Pages.lastJs(page);
        // The page's callback must name the file the server stored, not only carry the uploadUrl
        // method.
        assertTrue(js, js.contains("\"method\":\"uploadUrl\"") && js.contains(upload.stored.getName()));
    }

    @Test
    public void aRefusedUploadHidesTheViewAndSaysSo() throws Exception {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        YGRecordService service = startRecording(page);
        Files.write(new File(service.getCurUrl()).toPath(), new byte[1000]);
        // With the server down the upload is refused. The finally block restarts it so that later
        // tests find it running.
        StubServer.stop();
        try {
            Pages.call(page, "stopNativeRecord", "");
            Pages.waitUntil(() -> "文件转换失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.INVISIBLE, page.findViewById(R.id.upLoadView).getVisibility());
        } finally {
            Pages.startServer();
        }
    }
}
