package com.zenmevex.activity;

import android.app.Dialog;
import android.content.Context;

/**
 * 显示指定布局的对话框
 */
public class BaseDialog extends Dialog {
    /**
     * The layout is set in the constructor, so its views can be looked up right after creation.
     */
    public BaseDialog(Context context, int style, int layout) {
        super(context, style);
        setContentView(layout);
    }
}
