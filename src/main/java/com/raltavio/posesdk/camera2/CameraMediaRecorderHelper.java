/*
 * Ties one camera session to one recording. The constructor stores the settings, and openCamera
 * opens the camera through the proxy. Once the TextureView has a surface, start begins the preview
 * and a MediaRecorder that writes H.264 MPEG-4 video to videoPath. Preview frames pass through
 * onPreviewFrame to the callback, and each buffer is handed back to the camera. stopRecordingVideo
 * ends and frees the recorder and reports status and duration through the same callback, while
 * releaseCamera stops the preview and frees the camera. openCamera must run before start, since
 * start reads the camera the proxy opened.
 */
package com.raltavio.posesdk.camera2;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import com.raltavio.posesdk.cameraview.CameraProxyImpl;

import java.io.IOException;

/**
 * Previews the camera on a TextureView through CameraProxyImpl, hands each NV21 preview frame to
 * the callback, and records the camera to a video file.
 */
public class CameraMediaRecorderHelper implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraMediaRecorder";
    private final TextureView textureView;
    private final int cameraID;
    private final int width;
    private final int height;
    private final String videoPath;
    private final PreDataCallback callback;
    private final CameraProxyImpl cameraProxy;
    private MediaRecorder mediaRecorder;
    /**
     * Wall-clock milliseconds at which the recorder started; stopRecordingVideo subtracts it to
     * get the length it reports.
     */
    private long startTime;

    public CameraMediaRecorderHelper(Activity activity, TextureView textureView, int cameraID, int width, int height,
                                     String videoPath, PreDataCallback callback) {
        this.textureView = textureView;
        this.cameraID = cameraID;
        this.width = width;
        this.height = height;
        this.videoPath = videoPath;
        this.callback = callback;
        // The helper passes itself as the preview callback, so frames arrive in onPreviewFrame.
        cameraProxy = new CameraProxyImpl(activity, this);
    }

    /**
     * Opens the camera now; preview and recording start once the texture's surface is available.
     */
    public void openCamera() {
        cameraProxy.openCamera(cameraID);
        // If the view already has its surface, start runs now; otherwise onSurfaceTextureAvailable
        // starts it later.
        if (textureView.isAvailable()) {
            start(textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(this);
        }
    }

    private void start(SurfaceTexture surface) {
        cameraProxy.startPreview(width, height, surface);
        Camera camera = cameraProxy.getCamera();
        // When the proxy holds no camera, no recorder is made, and stopRecordingVideo later
        // reports status -1 with 0 ms.
        if (camera == null) {
            return;
        }
        // MediaRecorder can only drive the camera after this process unlocks it.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // The setters follow the order MediaRecorder requires: source, then output format, then
        // encoder and size, then file. Another order throws IllegalStateException.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setOutputFile(videoPath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            startTime = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "record failed", e);
        }
    }

    /**
     * Reports status 0 when the recorder stopped cleanly, else -1, with the recorded milliseconds.
     */
    public void stopRecordingVideo() {
        // These defaults are what gets reported when no recorder exists or stop throws.
        int status = -1;
        long useTime = 0;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                status = 0;
                // Example: started at 1000 and stopped at 16000, the callback gets "15000".
                useTime = System.currentTimeMillis() - startTime;
            } catch (RuntimeException e) {
                Log.e(TAG, "stop failed", e);
            }
            // release runs even after a failed stop, and clearing the field makes a second call
            // report -1 without touching the recorder.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        callback.onFinish(status, String.valueOf(useTime));
    }

    public void releaseCamera() {
        // The preview stops before the camera is freed.
        cameraProxy.stopPreview();
        cameraProxy.releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        callback.onData(data);
        // Only one buffer is queued, so it goes back to the camera for the next frame.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The size passed here is not used; preview and video take the width and height given to
        // the constructor.
        start(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
