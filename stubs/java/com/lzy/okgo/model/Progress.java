/*
 * Replacement for OkGo's Progress: how far a transfer is, and why it failed.
 */
package com.lzy.okgo.model;

public class Progress {
    public long currentSize;
    public long totalSize;
    public float fraction;
    public Throwable exception;
}
