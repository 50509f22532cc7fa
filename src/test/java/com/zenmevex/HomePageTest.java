package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenmevex.common.YGConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private MainActivity activity;

    @Before
    public void start() {
        Pages.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void accessTokenSendsTheHeartbeatWithIt() {
        Pages.call(activity, "accessToken", "token-1");
        assertEquals("token-1", YGConfig.ACCESS_TOKEN);
        Pages.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.path.equals("/log/heartbeat")));
        StubServer.Logged hb = StubServer.LOG.stream().filter(l -> l.path.equals("/log/heartbeat")).findFirst().get();
        assertEquals("GET", hb.method);
        assertEquals("token-1", hb.authorization);
        assertEquals("com.zenmevex", hb.params.get("appType"));
        assertEquals("1.0.0", hb.params.get("appVer"));
        assertEquals("android", hb.params.get("osType"));
        assertTrue(hb.params.keySet().containsAll(java.util.List.of("mno", "osVer", "sno", "type")));
    }
}
