/*
 * Replacement for the version-check library (served by no registry here), handed on to OkHttp:
 * asks the request URL off the main thread, offers a UIData in the custom version dialog, then
 * downloads the APK under the download path with the custom progress dialog and hands it to the
 * system installer. Both install types hand it to the system installer.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.v2.callback.CustomDownloadingDialogListener;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.allenliu.versionchecklib.v2.ui.VersionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadBuilder {
    private static final OkHttpClient client = new OkHttpClient();
    private static DownloadBuilder current;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String requestUrl;
    private final RequestVersionListener requestVersionListener;
    private int installType;
    private CustomVersionDialogListener customVersionDialogListener;
    private CustomDownloadingDialogListener customDownloadingDialogListener;
    private String downloadAPKPath;
    private APKDownloadListener apkDownloadListener;
    private boolean forceRedownload;
    /**
     * Stored but never read, so this stub shows no notification. The library posts a download
     * notification when this is true.
     */
    private boolean showNotification;
    private UIData versionBundle;

    DownloadBuilder(String requestUrl, RequestVersionListener listener) {
        this.requestUrl = requestUrl;
        this.requestVersionListener = listener;
    }

    public static DownloadBuilder getCurrent() {
        return current;
    }

    public DownloadBuilder setInstallType(int installType) {
        this.installType = installType;
        return this;
    }

    public DownloadBuilder setCustomVersionDialogListener(CustomVersionDialogListener listener) {
        this.customVersionDialogListener = listener;
        return this;
    }

    public CustomVersionDialogListener getCustomVersionDialogListener() {
        return customVersionDialogListener;
    }

    public DownloadBuilder setCustomDownloadingDialogListener(CustomDownloadingDialogListener listener) {
        this.customDownloadingDialogListener = listener;
        return this;
    }

    public DownloadBuilder setDownloadAPKPath(String downloadAPKPath) {
        this.downloadAPKPath = downloadAPKPath;
        return this;
    }

    public DownloadBuilder setApkDownloadListener(APKDownloadListener listener) {
        this.apkDownloadListener = listener;
        return this;
    }

    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public UIData getVersionBundle() {
        return versionBundle;
    }

    public void excuteMission(final Context context) {
        client.newCall(new Request.Builder().url(requestUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> requestVersionListener.onRequestVersionFailure(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final boolean ok = response.isSuccessful();
                final String result = ok ? response.body().string() : "HTTP " + response.code();
                response.close();
                mainHandler.post(() -> {
                    if (!ok) {
                        requestVersionListener.onRequestVersionFailure(result);
                        return;
                    }
                    versionBundle = requestVersionListener.onRequestVersionSuccess(result);
                    if (versionBundle != null) {
                        current = DownloadBuilder.this;
                        context.startActivity(new Intent(context, VersionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
            }
        });
    }

    public void download(final Activity activity) {
        new File(downloadAPKPath).mkdirs();
        final File apk = new File(downloadAPKPath, Uri.parse(versionBundle.getDownloadUrl()).getLastPathSegment());
        if (apk.exists() && !forceRedownload) {
            install(activity, apk);
            return;
        }
        final Dialog dialog = customDownloadingDialogListener.getCustomDownloadingDialog(activity, 0, versionBundle);
        dialog.show();
        client.newCall(new Request.Builder().url(versionBundle.getDownloadUrl()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(activity, dialog, apk);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response body = response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    long done = 0;
                    int shown = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            if (progress != shown) {
                                shown = progress;
                                mainHandler.post(() -> {
                                    customDownloadingDialogListener.updateUI(dialog, progress, versionBundle);
                                    apkDownloadListener.onDownloading(progress);
                                });
                            }
                        }
                    }
                    mainHandler.post(() -> {
                        dialog.dismiss();
                        apkDownloadListener.onDownloadSuccess(apk);
                        install(activity, apk);
                    });
                } catch (IOException e) {
                    failed(activity, dialog, apk);
                }
            }
        });
    }

    private void failed(final Activity activity, final Dialog dialog, final File apk) {
        apk.delete();
        mainHandler.post(() -> {
            dialog.dismiss();
            apkDownloadListener.onDownloadFail();
            activity.finish();
        });
    }

    private void install(Activity activity, File apk) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".versionProvider", apk);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        activity.finish();
    }
}
