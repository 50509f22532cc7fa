package com.zenmevex;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 应用内使用的 WebView
 */
public class X5WebView extends WebView {
    public X5WebView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls the two-argument constructor, so it has to stay when the view is
     * declared in XML.
     */
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
