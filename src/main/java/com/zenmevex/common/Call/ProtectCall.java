package com.zenmevex.common.Call;

import android.graphics.Bitmap;

//截图回调
public interface ProtectCall {
    void screenShotBack(Bitmap bitmap);
    void protectBack();
    /**
     * Called with the uid of the user whose live video is to be cancelled.
     */
    void cancelUser(int uid);
}
