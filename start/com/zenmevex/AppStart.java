package com.zenmevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The app's start under Robolectric, as a device would run it (mvn -Pstart test -Dcalls=FILE):
 * the stub server runs, the Application comes from the manifest, the launcher activity starts and
 * loads its home page, then each line of FILE, "method TAB args" (or "#open TAB url" for the
 * page's window.open), is called on the current page's YunGuiBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Only activities with a WebView are pushed; the top of the stack is the page that receives
     * the calls.
     */
    private final Deque<Activity> pages = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Pages.bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        // Without -Dcalls, calls.example.tsv in the working directory is read, as UTF-8.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.example.tsv")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            // Limit 2 keeps any tabs inside the arguments.
            String[] call = line.split("\t", 2);
            String args = call.length > 1 ? call[1] : "";
            Activity page = pages.peek();
            // Only JavaScript that changed during this call is printed afterwards.
            String jsBefore = Pages.lastJs(page);
            String result = "";
            if (call[0].equals("#open")) {
                Pages.openWindow(page, args);
            } else {
                result = Pages.call(page, call[0], args);
            }
            settle();
            System.out.println("[app] " + page.getClass().getSimpleName() + " " + call[0] + "(" + args + ") -> " + result);
            if (!page.isFinishing() && !Objects.equals(jsBefore, Pages.lastJs(page))) {
                System.out.println("[app] evaluated: " + Pages.lastJs(page));
            }
            // Only the first activity started per line is handled. One from this package is
            // opened; any other is only logged as handed to the system.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                open(started);
            } else if (started != null) {
                System.out.println("[app] asked the system: " + (started.getComponent() != null
                        ? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
            }
            // Finished pages are popped so that the next call goes to the page below them.
            while (pages.peek().isFinishing()) {
                System.out.println("[app] " + pages.pop().getClass().getSimpleName() + " closed");
            }
        }
        StubServer.stop();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity page = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        // An activity without a WebView is built but not pushed, so later calls still reach the
        // page beneath it.
        if (Pages.webView(page) == null) {
            System.out.println("[app] " + type.getSimpleName() + " shown");
            return;
        }
        Pages.layOut(Pages.webView(page));
        pages.push(page);
        System.out.println("[app] " + type.getSimpleName() + " loaded " + shadowOf(Pages.webView(page)).getLastLoadedUrl());
    }

    /**
     * Ten rounds of one second of main-looper time each, with 50 ms of real sleep. The sleeps give
     * background threads about half a second to post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }
}
