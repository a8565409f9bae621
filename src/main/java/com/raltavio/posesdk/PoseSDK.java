/*
 * Loads the native posesdk library and exposes model initialisation plus pose detection on a
 * bitmap.
 */
package com.raltavio.posesdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class PoseSDK {
    static {
        System.loadLibrary("posesdk");
    }
    public native int initPose(AssetManager assetManager);
    public native PoseBean DetectPose(Bitmap bitmap,PoseBean poseBean,boolean isSrcModified);
}
