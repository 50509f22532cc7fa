/*
 * Bare holder whose itemView is the FrameLayout row the adapter fills with video.
 */
package com.zenmevex.agora.live;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VideoUserStatusHolder extends RecyclerView.ViewHolder {
    public VideoUserStatusHolder(View itemView) {
        super(itemView);
    }
}
