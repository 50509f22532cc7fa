package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zenmevex.agora.live.GridVideoViewContainer;
import com.zenmevex.agora.live.GridVideoViewContainerAdapter;
import com.zenmevex.agora.rtcEngine.WorkerThread;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.mode.LiveEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    /**
     * Fetched from YGApplicationLike when the test instance is created. The assertions read the
     * engine state that the page's bridge calls leave behind.
     */
    private final WorkerThread worker = YGApplicationLike.getWorkerThread();
    private final RtcEngine engine = worker.getRtcEngine();

    /**
     * Bridge calls post their work to the main looper. Idling runs it before the test asserts.
     */
    private static void call(CommWebActivity page, String method, String args) {
        Pages.call(page, method, args);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Teacher 9 and permitted student 7 are known before the local user joins c1 with an empty
     * audio stream.
     */
    private static CommWebActivity liveWithTeacher9AndStudent7(int localId) {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        call(page, "teacherChannel", "{\"userId\":9,\"video\":\"tv\"}");
        call(page, "setPermit", "[{\"userId\":7,\"video\":\"v7\"}]");
        call(page, "setLive", "{\"channel\":\"c1\",\"id\":" + localId + ",\"audio\":\"\",\"video\":\"v" + localId + "\"}");
        return page;
    }

    private static GridVideoViewContainer grid(CommWebActivity page) {
        return page.findViewById(R.id.grid_video_view_container);
    }

    @Test
    public void setLiveJoinsOnceAsBroadcasterShowsTheLocalViewAndMutesEmptyOrPcStreams() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        call(page, "teacherChannel", "{\"userId\":9,\"audio\":\"ta\",\"video\":\"tv\"}");
        // The first setLive joins channel c1 as broadcaster with uid 5 and starts the local
        // preview.
        call(page, "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"a5\",\"video\":\"v5\"}");
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
        assertEquals("c1", worker.getEngineConfig().mChannel);
        assertEquals(5, worker.getEngineConfig().mUid);
        assertEquals(5, engine.getLocalVideo().uid);
        assertTrue(engine.isPreviewing());
        assertEquals(5, grid(page).getItem(0).mUid);
        assertFalse(engine.isLocalAudioMuted() || engine.isLocalVideoMuted());
        SurfaceView local = grid(page).getItem(0).mView;
        // An empty audio stream together with a "PC-" video stream mutes both local streams.
        // Repeating setLive for the same channel does not join again.
        call(page, "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"\",\"video\":\"PC-v5\"}");
        assertTrue(engine.isLocalAudioMuted() && engine.isLocalVideoMuted());
        // Joined once: the local view made on joining stays.
        assertEquals(local, grid(page).getItem(0).mView);
    }

    @Test
    public void setLiveIsRefusedWhileTheScreenIsShared() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        // Screen sharing is granted first with request code 101. setLive is then refused with a
        // toast, and the page is told through jsGetLiveFromNative(5).
        Pages.grantCapture(page, "setShare", "{\"channel\":\"c1\",\"id\":8}", 101);
        call(page, "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"a5\",\"video\":\"v5\"}");
        assertEquals("录像过程中无法开启摄像头音视频", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:jsGetLiveFromNative(5)", Pages.lastJs(page));
    }

    @Test
    public void aTeacherOnPcReplacingTheLocalStreamTurnsLocalStreamsOff() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        call(page, "setLive", "{\"channel\":\"c1\",\"id\":9,\"audio\":\"a9\",\"video\":\"v9\"}");
        assertFalse(engine.isLocalVideoMuted());
        // The local user is 9. This teacher update carries "PC-" streams, and it turns the local
        // audio and video off.
        call(page, "teacherChannel", "{\"userId\":1000000009,\"audio\":\"PC-a\",\"video\":\"PC-v\"}");
        assertTrue(engine.isLocalAudioMuted() && engine.isLocalVideoMuted());
    }

    @Test
    public void remoteUsersComeAndGoInTheGrid() {
        CommWebActivity page = liveWithTeacher9AndStudent7(5);
        worker.eventHandler().onUserJoined(2000000009, 0);
        worker.eventHandler().onUserJoined(7, 0);
        // Joins are posted, so the grid is only updated once the looper idles. The first row goes
        // to 2000000009, then the local user 5, then 7.
        ShadowLooper.idleMainLooper();
        assertNotNull(engine.getRemoteVideo(7));
        assertEquals(2000000009, grid(page).getItem(0).mUid);
        assertEquals(5, grid(page).getItem(1).mUid);
        assertEquals(7, grid(page).getItem(2).mUid);
        worker.eventHandler().onUserOffline(7, 0);
        ShadowLooper.idleMainLooper();
        // Once 7 goes offline, getItem past the end returns null rather than throwing.
        assertNull(grid(page).getItem(2));
    }

    @Test
    public void setLeftMovesTheGrid() {
        CommWebActivity page = Pages.classPage(ClassPageTest.CLASS_URL);
        // false puts the grid at the start edge, 42 dp from the top. true moves it 82 dp in from
        // the start.
        call(page, "setLeft", "false");
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) grid(page).getLayoutParams();
        assertEquals(0, params.getMarginStart());
        assertEquals(SystemUtil.dp2px(page, 42), params.topMargin);
        call(page, "setLeft", "true");
        params = (ConstraintLayout.LayoutParams) grid(page).getLayoutParams();
        assertEquals(SystemUtil.dp2px(page, 82), params.getMarginStart());
    }

    @Test
    public void theTeachersCloseButtonCancelsThatUserAlsoInARecycledRow() {
        CommWebActivity page = liveWithTeacher9AndStudent7(9);
        call(page, "setPermit", "[{\"userId\":7,\"video\":\"v7\"},{\"userId\":8,\"video\":\"v8\"}]");
        worker.eventHandler().onUserJoined(7, 0);
        worker.eventHandler().onUserJoined(8, 0);
        // Idling 100 ms lets both joins land before the first row is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup row = (ViewGroup) grid(page).getChildAt(0);
        assertEquals(7, grid(page).getItem(0).mUid);
        // Child 1 of a row is its close button. Clicking it reports that row's user to the page.
        row.getChildAt(1).performClick();
        assertEquals("javascript:jsGetLiveFromNative(7)", Pages.lastJs(page));
        // Rebinding the row to user 8 has to swap in 8's view and keep exactly two children.
        // Otherwise a click would report the previous user or a duplicate button.
        grid(page).getAdapter().bindViewHolder(grid(page).getChildViewHolder(row), 1);
        assertSame(grid(page).getItem(1).mView, row.getChildAt(0));
        assertEquals(2, row.getChildCount());
        row.getChildAt(1).performClick();
        assertEquals("javascript:jsGetLiveFromNative(8)", Pages.lastJs(page));
    }

    @Test
    public void leavingTheClassLeavesTheChannel() throws Exception {
        Pages.startServer();
        Pages.bindServices();
        // The activity is built by hand so the test can drive pause, stop and destroy itself.
        ActivityController<CommWebActivity> controller = Robolectric.buildActivity(CommWebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommWebActivity.class).putExtra("url", ClassPageTest.CLASS_URL)).setup();
        call(controller.get(), "setLive", "{\"channel\":\"c1\",\"id\":5,\"audio\":\"a5\",\"video\":\"v5\"}");
        controller.pause().stop().destroy();
        assertNull(engine.getChannel());
        assertFalse(engine.isPreviewing());
        // On destroy the page leaves the channel, stops the preview and removes itself from the
        // event handler's listeners.
        assertFalse(((List<?>) HomePageTest.field(worker.eventHandler(), "mHandlers")).contains(controller.get()));
    }

    @Test
    public void adapterShowsTheTeacherFirstThenTheLocalUserThenAtMostFourRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<Integer, SurfaceView> views = new HashMap<>();
        for (int uid : new int[]{1000000009, 2000000009, 5, 11, 12, 13}) {
            views.put(uid, new SurfaceView(activity));
        }
        List<LiveEntity> students = new ArrayList<>();
        for (int uid : new int[]{11, 12, 13}) {
            students.add(live(uid, null, "v"));
        }
        GridVideoViewContainerAdapter adapter = new GridVideoViewContainerAdapter(activity, 5, views, null,
                live(5, "a", "v"), live(9, "PC-a", null), students);
        // 1000000009 comes first with status 2, and the local user 5 comes next.
        assertEquals(1000000009, adapter.getItem(0).mUid);
        assertEquals(2, adapter.getItem(0).mStatus);
        assertEquals(5, adapter.getItem(1).mUid);
        // The count stops at four rows, yet getItem(4) still returns the fifth user, 13.
        assertEquals(4, adapter.getItemCount());
        assertEquals(13, adapter.getItem(4).mUid);
        // The same teacher entity as the constructor gives false. A teacher with video and no
        // audio gives true and puts 2000000009 first.
        assertFalse(adapter.init(views, 5, live(5, "a", "v"), live(9, "PC-a", null), students, true));
        assertTrue(adapter.init(views, 5, live(5, "a", "v"), live(9, null, "v"), students, true));
        assertEquals(2000000009, adapter.getItem(0).mUid);
        // The local user who is the teacher is not shown twice.
        assertTrue(adapter.init(views, 9, live(9, "a", "v"), live(9, null, "v"), students, true));
        assertEquals(11, adapter.getItem(1).mUid);
        // A null teacher gives false.
        assertFalse(adapter.init(views, 9, live(9, "a", "v"), null, students, true));
    }

    private static LiveEntity live(int uid, String audio, String video) {
        LiveEntity live = new LiveEntity();
        live.userId = uid;
        live.audio = audio;
        live.video = video;
        return live;
    }

}
