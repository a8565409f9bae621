/*
 * Camera lifecycle: open by facing, preview onto a texture, stop, then release.
 */
package com.raltavio.posesdk.cameraview;

import android.graphics.SurfaceTexture;

public interface ICameraProxy {
    void openCamera(int cameraID);

    void startPreview(int dest_camera_w, int dest_camera_h, SurfaceTexture surfaceTexture);

    void stopPreview();

    void releaseCamera();

}
