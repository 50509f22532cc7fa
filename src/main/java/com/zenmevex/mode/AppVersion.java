/*
 * Plain holder for an update prompt: title, message, new version code and download url.
 */
package com.zenmevex.mode;

public class AppVersion {

    /**
     * 提示标题
     */
    public String title;
    /**
     * 提示内容
     */
    public String content;
    /**
     * 新的版本
     */
    public int code;
    /**
     * 下载地址
     */
    public String url;
}
