/*
 * Robolectric tests for the pose library: the AiView overlay's drawing and update rate, and
 * CameraProxyImpl's camera choice and preview setup. The overlay tests feed PoseBean boxes in a
 * 480x640 model space and read pixels from the view drawn at 320x424, so each expected pixel is a
 * model coordinate scaled by two thirds. The camera tests register cameras with ShadowCamera, then
 * check which one opens, the preview size chosen and the callback buffer added.
 */
package com.raltavio.unipose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.View;

import com.raltavio.posesdk.KeyPoint;
import com.raltavio.posesdk.PoseBean;
import com.raltavio.posesdk.cameraview.CameraProxyImpl;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PoseLibraryTest {
    /**
     * The border colour the overlay is expected to draw.
     */
    private static final int BORDER = Color.parseColor("#36DBD7");

    /** A box from (x1, y1) to (x2, y2) in the 480x640 model space, with points down its middle. */
    private static PoseBean pose(float x1, float y1, float x2, float y2, int points) {
        PoseBean bean = new PoseBean();
        bean.x1 = x1;
        bean.y1 = y1;
        bean.x2 = x2;
        bean.y2 = y2;
        for (int i = 0; i < points; i++) {
            // Points run down the box's middle column 12 model units apart, so 27 points from y1
            // 160 end at y 472.
            bean.keyPoints.add(new KeyPoint((x1 + x2) / 2, y1 + i * 12, 1));
        }
        return bean;
    }

    /** Draws the view as the display would, 320 wide (the screen) and 424 high (3:4). */
    private static Bitmap drawn(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(424, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 424);
        Bitmap bitmap = Bitmap.createBitmap(320, 424, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sleeping past 50 ms lets the next update through the overlay's rate limit.
     */
    private static void pause() throws InterruptedException {
        Thread.sleep(60);
    }

    @Test
    public void overlayDrawsScaledBoxPointsAndSkeleton() throws Exception {
        AiView aiView = new AiView(RuntimeEnvironment.getApplication());
        aiView.isShowBorder(true);
        pause();
        aiView.update(pose(120, 160, 360, 480, 27));
        Bitmap bitmap = drawn(aiView);
        // Model x 120 is view x 80 on a 320 wide screen; the points' skeleton lines are white.
        assertEquals(BORDER, bitmap.getPixel(80, 200));
        // Model x 240, the point column, is view x 160, and model y 300 is view y 200.
        assertEquals(Color.WHITE, bitmap.getPixel(160, 200));
        // View x 120 lies inside the box, away from its border, so the border colour is not there.
        assertNotEquals(BORDER, bitmap.getPixel(120, 200));

        pause();
        // With one point fewer than 27, the pixel that was white is expected to show the border
        // colour instead.
        aiView.update(pose(120, 160, 360, 480, 26));
        assertEquals(BORDER, drawn(aiView).getPixel(160, 200));
    }

    @Test
    public void overlayTakesAtMostOneUpdatePer50msAndNoneWhileHidden() throws Exception {
        AiView aiView = new AiView(RuntimeEnvironment.getApplication());
        aiView.isShowBorder(true);
        aiView.update(pose(0, 0, 480, 640, 0));
        pause();
        // This update follows the pause and is taken; the next one comes within 50 ms and is
        // dropped, so the box still starts at view x 80.
        aiView.update(pose(120, 160, 360, 480, 0));
        aiView.update(pose(0, 0, 480, 640, 0));
        assertEquals(BORDER, drawn(aiView).getPixel(80, 200));

        aiView.isShowBorder(false);
        pause();
        // While hidden, the overlay takes no update, so the full-frame box, whose left edge would
        // be at view x 0, never shows.
        aiView.update(pose(0, 0, 480, 640, 0));
        aiView.isShowBorder(true);
        Bitmap bitmap = drawn(aiView);
        assertEquals(BORDER, bitmap.getPixel(80, 200));
        assertNotEquals(BORDER, bitmap.getPixel(1, 200));
    }

    @Test
    public void cameraOpensByFacingElseIndexZeroAndOpensAgainAfterRelease() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 0 faces back and index 1 faces front.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CameraProxyImpl proxy = new CameraProxyImpl(activity, null);
        // Asking for the front facing is expected to open index 1, the camera registered as front.
        proxy.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera first = proxy.getCamera();
        proxy.releaseCamera();
        proxy.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // After release, opening again gives a new Camera object rather than the freed one.
        assertNotEquals(first, proxy.getCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // 7 matches no registered facing, so index 0 is expected to open.
        new CameraProxyImpl(activity, null).openCamera(7);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void previewTakesTheSizeInEitherOrientationElseTheLastWithOneNv21Buffer() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Orientation 90 is expected back as the display orientation below.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraProxyImpl proxy = new CameraProxyImpl(activity, (data, camera) -> { });
        proxy.openCamera(0);
        Camera camera = proxy.getCamera();
        ShadowCamera.ShadowParameters sizes = shadowOf(camera.getParameters());
        // The shadow's size list is reset and filled, so the choice is made among these three
        // sizes.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 720);
        sizes.addSupportedPreviewSize(480, 640);
        sizes.addSupportedPreviewSize(320, 240);
        // 640x480 is not listed, but its swap 480x640 is, so that size is picked with width 480.
        proxy.startPreview(640, 480, new SurfaceTexture(0));
        assertEquals(480, camera.getParameters().getPreviewSize().width);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // NV21 takes 12 bits a pixel: 640*480*12/8 = 460800 bytes, in exactly one buffer.
        assertEquals(640 * 480 * 12 / 8, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());

        // 800x600 matches neither way, so the last listed size, 320x240, is used.
        proxy.startPreview(800, 600, new SurfaceTexture(0));
        assertEquals(320, camera.getParameters().getPreviewSize().width);

        // A larger fallback size gets a buffer that holds its frames.
        sizes.addSupportedPreviewSize(1280, 960);
        // 1280x960 is now last, so it is chosen and its buffer is 1280*960*12/8 = 1843200 bytes.
        proxy.startPreview(800, 600, new SurfaceTexture(0));
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        assertEquals(1280 * 960 * 12 / 8, buffers.get(buffers.size() - 1).length);
    }
}
