package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's script callback: the runtime hands one to a module method.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
