package com.zenmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenliu.versionchecklib.v2.ui.VersionActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the started intents, discarding every non-matching one, so an intent checked here is
     * gone for later calls. Gives null once none are left.
     */
    private Intent nextStarted(String className) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "AllenVersionPath/classroom.apk");
        // A leftover APK would be installed straight away without a download, and then no progress
        // would be seen.
        apk.delete();
        Pages.launch(MainActivity.class, null);
        Intent[] offer = new Intent[1];
        // The offer arrives from a background response, so the test polls for it. Robolectric only
        // records the intent, so the test builds the activity itself.
        Pages.waitUntil(() -> (offer[0] = nextStarted(VersionActivity.class.getName())) != null);
        VersionActivity host = Robolectric.buildActivity(VersionActivity.class, offer[0]).setup().get();
        Dialog version = ShadowDialog.getLatestDialog();
        assertTrue(version.isShowing());
        assertEquals("修复了已知问题，提升了稳定性", ((TextView) version.findViewById(R.id.tv_msg)).getText().toString());

        version.findViewById(com.allenliu.versionchecklib.R.id.versionchecklib_version_dialog_commit).performClick();
        // The commit click replaces the offer with the download dialog, which is now the latest.
        Dialog download = ShadowDialog.getLatestDialog();
        Intent[] install = new Intent[1];
        // The install intent is sent only after the download finishes, so it marks the end of the
        // download.
        Pages.waitUntil(() -> (install[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb)).getProgress());
        assertEquals(app.getString(R.string.versionchecklib_progress, 100),
                ((TextView) download.findViewById(R.id.tv_progress)).getText().toString());
        assertArrayEquals(Files.readAllBytes(new File(StubServer.HOME, "www/download/classroom.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().toString().endsWith(apk.getPath()));
        assertTrue(host.isFinishing());
    }

    @Test
    public void cancelClosesTheOfferWithoutDownloading() {
        Pages.launch(MainActivity.class, null);
        Intent[] offer = new Intent[1];
        Pages.waitUntil(() -> (offer[0] = nextStarted(VersionActivity.class.getName())) != null);
        VersionActivity host = Robolectric.buildActivity(VersionActivity.class, offer[0]).setup().get();
        Dialog version = ShadowDialog.getLatestDialog();
        version.findViewById(com.allenliu.versionchecklib.R.id.versionchecklib_version_dialog_cancel).performClick();
        assertTrue(host.isFinishing());
        // Cancel opens no further dialog, so the offer stays the latest.
        assertEquals(version, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCodeNotAboveTheAppsVersionCodeOffersNothing() throws Exception {
        // Raising the installed versionCode to 2 makes the served version no longer count as
        // newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        StubServer.LOG.clear();
        Pages.launch(MainActivity.class, null);
        Pages.waitUntil(() -> StubServer.LOG.stream().anyMatch(l -> l.path.equals("/download/appVersion.json")));
        // The request is logged before its response is handled. The sleep and the idle let any
        // posted offer start before the test asserts that none did.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(null, nextStarted(VersionActivity.class.getName()));
    }
}
