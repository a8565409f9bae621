/*
 * Default 640x480 preview size and the facing value passed to openCamera.
 */
package com.raltavio.posesdk.cameraview;

public class Constants {
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    //0-----back；   1-----front
    public static final int FRONT_CAMERA_ID = 0;
}
