package com.zenmevex;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * 应用入口：Tinker 的壳 Application，实际逻辑在 YGApplicationLike 中
 */
public class AppAplication extends TinkerApplication {
    /**
     * Tinker loads the delegate Application by this class name, so renaming YGApplicationLike
     * means changing this string too.
     */
    public AppAplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.zenmevex.YGApplicationLike");
    }
}
