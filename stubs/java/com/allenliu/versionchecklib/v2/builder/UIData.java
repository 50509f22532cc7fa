/*
 * Replacement for the version-check library: what the update dialog shows and where the APK is.
 */
package com.allenliu.versionchecklib.v2.builder;

public class UIData {
    private String content;
    private String downloadUrl;

    public static UIData create() {
        return new UIData();
    }

    /**
     * Drops the title the library keeps.
     */
    public UIData setTitle(String title) {
        return this;
    }

    public UIData setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
