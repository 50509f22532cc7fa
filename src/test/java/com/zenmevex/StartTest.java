package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmevex.common.SystemUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsFromItsManifestAndLoadsTheHomePage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppAplication);
        assertSame(RuntimeEnvironment.getApplication(), YGApplicationLike.getAppApplication());
        assertTrue(new File(SystemUtil.TEMP_PATH).isDirectory());

        MainActivity activity = Pages.launch(MainActivity.class, null);
        // The WebView is the first child of the webView1 container, not the container itself.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webView1)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://www.app-host.example/hd/#/", shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("YunGuiBridge"));
        TextView version = activity.findViewById(R.id.versionTxt);
        assertEquals("系统版本:1.0.0", version.getText().toString());
        assertEquals(View.VISIBLE, version.getVisibility());
        // The version label must be visible at start and hidden once three seconds of main-looper
        // time have passed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, version.getVisibility());
    }
}
