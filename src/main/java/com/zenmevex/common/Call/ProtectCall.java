package com.zenmevex.common.Call;

import android.graphics.Bitmap;

//截图回调
public interface ProtectCall {
    void screenShotBack(Bitmap bitmap);
    void protectBack();
    /**
     * Called with an int type code that tells the receiver which kind of cancel happened.
     */
    void cancelUser(int whattype);
}
