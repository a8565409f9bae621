package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the runtime sets the instance it binds the
 * module to.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
