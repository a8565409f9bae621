/*
 * Module exposed to the Weex script side; both methods are callable from script and run on the UI
 * thread. sendMsg() echoes a message back through the caller's callback. getMsg() hands incoming
 * messages to the TrainInteface listener set by setTrainInteface().
 */
package com.raltavio.unipose;

import android.text.TextUtils;
import android.util.Log;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.json.JSONObject;

public class TrainMudel extends WXModule {
    public TrainInteface trainInteface;

    public TrainMudel(WXSDKInstance wxsdkInstance) {
        mWXSDKInstance = wxsdkInstance;
    }

    public TrainMudel() {
    }

    public void setTrainInteface(TrainInteface trainInteface) {
        this.trainInteface = trainInteface;
    }

    @JSMethod(uiThread = true)
    public void sendMsg(String msg, UniJSCallback callback) {
        Log.e("TrainMudel", "mWXSDKInstance  ===   " + mWXSDKInstance+",   TrainMudel sendMsg ============ "+msg);
        if (mWXSDKInstance != null) {

            // invokeAndKeepAlive keeps the callback usable, so the script can receive further
            // messages through the same callback.
            callback.invokeAndKeepAlive(msg);

        }

    }

    @JSMethod(uiThread = true)
    public void getMsg(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            // The listener must be set beforehand. It receives each non-empty message before any
            // JSON parsing, whether or not the message parses.
            trainInteface.handlerMessage(msg);
            try {
                JSONObject jsonObject = new JSONObject(msg);
                String cmd = jsonObject.getString("cmd");
                if ("startMsg".equals(cmd)) {

                } else if ("poseMsg".equals(cmd)) {

                } else if ("stopMsg".equals(cmd)) {

                } else if ("complete".equals(cmd)) {

                }
            } catch (Exception e) {
                // Text that is not a JSON object, or that lacks a cmd field, ends up here and is
                // only printed.
                e.printStackTrace();
            }
        }
    }


}
