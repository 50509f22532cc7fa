/*
 * Replacement for the version-check library: the activity that hosts the update dialog and the
 * download, declared in the app's manifest as the library's own manifest would declare it.
 */
package com.allenliu.versionchecklib.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.allenliu.versionchecklib.R;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;

public class VersionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DownloadBuilder builder = DownloadBuilder.getCurrent();
        final Dialog dialog = builder.getCustomVersionDialogListener().getCustomVersionDialog(this, builder.getVersionBundle());
        dialog.findViewById(R.id.versionchecklib_version_dialog_commit).setOnClickListener(v -> {
            dialog.dismiss();
            builder.download(this);
        });
        dialog.findViewById(R.id.versionchecklib_version_dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }
}
