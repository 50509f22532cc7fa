/*
 * Callback for a double click on a video row, giving the view and its item.
 */
package com.zenmevex.agora.live;

import android.view.View;

public interface VideoViewEventListener {
    void onItemDoubleClick(View view, Object item);
}
