/*
 * Drives the older android.hardware.Camera API. The constructor records the display rotation in
 * degrees. openCamera picks a camera by facing, and startPreview chooses the preview size, focus
 * and orientation, then streams frames into the supplied PreviewCallback through a callback
 * buffer. stopPreview and releaseCamera tear the camera down. openCamera must run before
 * startPreview, because startPreview reads mCamera and mCameraId; without an open camera it only
 * logs and returns.
 */
package com.raltavio.posesdk.cameraview;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

public class CameraProxyImpl implements ICameraProxy {
    private static final String TAG = "CameraProxyImpl";
    /**
     * Camera index, or -1 before any match; openCamera uses index 0 when it is still negative
     * after the search.
     */
    int mCameraId = -1;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), read once at construction and not refreshed
     * afterwards.
     */
    int degree = 0;
    private Camera mCamera;
    Camera.PreviewCallback previewCallback;

    public CameraProxyImpl(Activity mActivity, Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
    }

    @Override
    public void openCamera(int cameraID) {
        // Returns at once while a camera is held, so call releaseCamera before opening a camera
        // with a different facing.
        if (mCamera != null) return;
        int cameraNum = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraNum; i++) {
            android.hardware.Camera.CameraInfo tmp = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(i, tmp);
            // cameraID is compared with CameraInfo.facing, not with an index, and the first camera
            // with that facing wins.
            if (tmp.facing == cameraID) {
                mCameraId = i;
                break;
            }
        }
        if (mCameraId < 0) {
            Log.e(TAG, "can not find the front camera");
            mCameraId = 0;
        }
        Log.d(TAG, "the front camera id : " + mCameraId);
        // Camera.open throws a RuntimeException if the camera cannot be opened, and it propagates
        // to the caller.
        mCamera = Camera.open(mCameraId);
    }

    @Override
    public void startPreview(int dest_camera_w, int dest_camera_h, SurfaceTexture surfaceTexture) {
        if (mCamera == null) {
            Log.e(TAG, "startPreview: camera is null");
            return;
        }
        int mPreviewWidth = 0;
        int mPreviewHeight = 0;
        Camera.Parameters parameters = mCamera.getParameters();
        Log.d(TAG, "startPreview: paremeters = " + parameters);
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size psize : supportedPreviewSizes) {
            Log.d(TAG, "support mPreviewWidth = " + psize.width + ", mPreviewHeight = " + psize.height);
            // Either orientation matches, so a request for 480x640 accepts a supported 640x480
            // size.
            if ((psize.width == dest_camera_w && psize.height == dest_camera_h)
                    || (psize.width == dest_camera_h && psize.height == dest_camera_w)) {
                mPreviewWidth = psize.width;
                mPreviewHeight = psize.height;
                break;
            }
        }
        // if no match, use the last one
        if ((mPreviewWidth == 0 || mPreviewHeight == 0) && supportedPreviewSizes.size() > 0) {
            mPreviewWidth = supportedPreviewSizes.get(supportedPreviewSizes.size() - 1).width;
            mPreviewHeight = supportedPreviewSizes.get(supportedPreviewSizes.size() - 1).height;
        }
        Log.d(TAG, "mPreviewWidth = " + mPreviewWidth + ", mPreviewHeight = " + mPreviewHeight);
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only when the camera lists it; otherwise the camera's
        // default focus mode stays.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        int iDisplayOrientation;
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCameraId, cameraInfo);
        iDisplayOrientation = cameraInfo.orientation;
        // Index 1 gets 180 added, so the value can exceed 360 before the modulo; for example,
        // orientation 270 with degree 90 gives (450+360-90)%360 = 0.
        if (mCameraId == 1) {
            iDisplayOrientation = (iDisplayOrientation + 180);
        }
        // The +360 keeps the dividend non-negative; for example, sensor 90 with degree 270 gives
        // (90+360-270)%360 = 180 as the JPEG rotation.
        int rotation = (iDisplayOrientation + 360 - degree) % 360;
        parameters.setRotation(rotation);
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewTexture(surfaceTexture);
            // The same formula applied to the on-screen preview; for example, sensor 90 on an
            // unrotated display gives 90.
            mCamera.setDisplayOrientation((iDisplayOrientation - degree + 360) % 360);
            mCamera.setPreviewCallbackWithBuffer(previewCallback);
            // Sized for the larger of the requested and the chosen preview size, so a larger
            // fallback's frames fit; NV21 is 12 bits per pixel, so 640x480 gives 460800 bytes. Only
            // one buffer is queued, so frames keep arriving only if the callback hands it back.
            mCamera.addCallbackBuffer(new byte[(Math.max(dest_camera_w * dest_camera_h, mPreviewWidth * mPreviewHeight) * ImageFormat.getBitsPerPixel(ImageFormat.NV21)) / 8]);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void releaseCamera() {
        // Clearing the field lets a later openCamera open a camera again.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns null before openCamera and after releaseCamera.
     */
    public Camera getCamera() {
        return mCamera;
    }
}
