package com.zenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenmevex.agora.sharescreen.service.RecordService;
import com.zenmevex.record.YGRecordService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** What the tests share: the stub server, the page's bridge and waiting on the main looper. */
final class Pages {
    private Pages() {
    }

    static void startServer() {
        try {
            // A failed start becomes an AssertionError, so the test fails carrying the cause.
            StubServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Android's part, which Robolectric leaves out: it creates the bound services and hands their binders over. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(RecordService.class, YGRecordService.class)) {
            // The service is only created, not started. Its onBind binder is what a later
            // bindService with this intent receives.
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** The stub server runs, the services can be bound, and the activity is set up. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs onCreate through onResume, and the server and bindings must exist before
        // then.
        startServer();
        bindServices();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static CommWebActivity classPage(String url) {
        return launch(CommWebActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommWebActivity.class).putExtra("url", url));
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page's YunGuiBridge.sendMessage2Native(method, args). */
    static String call(Activity activity, String method, String args) {
        // The object the page reaches as YunGuiBridge. An exception thrown inside
        // sendMessage2Native arrives wrapped in an InvocationTargetException and also becomes an
        // AssertionError.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("YunGuiBridge");
        try {
            return (String) bridge.getClass().getMethod("sendMessage2Native", String.class, String.class)
                    .invoke(bridge, method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page's window.open(url): the app's onCreateWindow, then the new window loads url. */
    static void openWindow(Activity activity, String url) {
        WebView page = webView(activity);
        // onCreateWindow has to put its new WebView on this transport. Otherwise getWebView
        // returns null and the next line fails.
        WebView.WebViewTransport transport = page.new WebViewTransport();
        shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
    }

    /** The page's file input accepting the given type. */
    static WebChromeClient.FileChooserParams chooser(String acceptType) {
        // Only the accept type steers the app. The other answers are neutral values.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** Robolectric's WebView ignores its frame; this gives it its parent's frame, as a device's layout would. */
    static void layOut(WebView webView) {
        View parent = (View) webView.getParent();
        try {
            // Only mRight and mBottom are set and mLeft and mTop stay 0, so the size equals the
            // parent's. The parent must already be laid out, or the size is 0.
            for (String edge : List.of("mRight", "mBottom")) {
                java.lang.reflect.Field field = View.class.getDeclaredField(edge);
                field.setAccessible(true);
                field.setInt(webView, edge.equals("mRight") ? parent.getWidth() : parent.getHeight());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The page asks for screen capture through the bridge method, and the system grants it: its answer carries a
     * projection token that the app turns into a MediaProjection.
     */
    static void grantCapture(Activity page, String method, String args, int requestCode) {
        call(page, method, args);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The binder is held in an array because it is created after the proxy that hands it out,
        // and the lambda can only capture an effectively final variable.
        Binder[] token = new Binder[1];
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, called, values) -> called.getName().equals("asBinder") ? token[0]
                        : called.getReturnType() == boolean.class ? Boolean.TRUE : called.getReturnType() == int.class ? 0 : null);
        token[0] = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning the proxy here lets IMediaProjection.Stub.asInterface hand it back
                // directly, without a transaction.
                return projection;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token[0]);
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    /** The service the activity was handed through its ServiceConnection. */
    static <T> T service(Activity activity, String field) {
        try {
            // Only the activity's own class is searched, unlike HomePageTest.field, which also
            // walks the superclasses.
            java.lang.reflect.Field service = activity.getClass().getDeclaredField(field);
            service.setAccessible(true);
            @SuppressWarnings("unchecked") T bound = (T) service.get(activity);
            return bound;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String lastJs(Activity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitUntil(BooleanSupplier condition) {
        // The limit uses the wall clock, and the condition is checked after every idle. A
        // condition that already holds returns after one idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
