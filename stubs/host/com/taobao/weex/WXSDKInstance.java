package com.taobao.weex;

/**
 * Stand-in for the uni-app runtime's page instance: a plain object that a module is bound to.
 */
public class WXSDKInstance {
}
