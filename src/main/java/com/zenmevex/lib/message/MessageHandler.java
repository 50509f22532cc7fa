/*
 * Abstract Handler base whose subclasses must implement handleMessage, bound either to the current
 * thread's Looper or to a given one.
 */
package com.zenmevex.lib.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 消息通讯自定义handler内部继承。
 */
public abstract class MessageHandler extends Handler {

    public MessageHandler() {
        super();
    }

    public MessageHandler(Looper looper) {
        super(looper);
    }

    public abstract void handleMessage(Message msg);

}
