/*
 * Robolectric tests for the training screen MainActivity, opened as the host opens it, with an
 * item JSON and a token. Helpers start the activity and fire the texture's availability by hand so
 * the camera and recorder start. They reach the private camera, recorder and executor by
 * reflection and feed NV21 frames through the camera's preview callback. The tests cover the
 * item's texts, the notice and training countdowns, the messages to and from the script, and the
 * pose JSON and overlay made from a frame. They also cover the frame turn by orientation, frame
 * dropping during detection, and release on leaving.
 */
package com.raltavio.yk_gym_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrainingScreenTest {
    /**
     * itemIndex and groupItemCount show as progress and total, actionPlanValue with its unit as
     * the plan, and actionResultType 1 goes with the fifteen-second timer.
     */
    static final String ITEM = "{\"id\":\"t1\",\"actionName\":\"深蹲\",\"actionResultUnit\":\"次\",\"itemIndex\":2,"
            + "\"groupItemCount\":3,\"actionResultType\":1,\"actionPlanValue\":10,\"status\":0}";

    /**
     * Each test registers one back-facing camera at index 0 with orientation 90 before the screen
     * opens it.
     */
    @Before
    public void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = 0;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Opens the training screen as the host does, and plays the display's part for its texture. */
    static ActivityController<MainActivity> training(String item) {
        Intent intent = new Intent().putExtra("item", item).putExtra("token", "tok");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TextureView texture = controller.get().findViewById(R.id.surface_camera2);
        // Robolectric never makes the texture available, so the listener the helper set is called
        // directly, which starts preview and recording.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        return controller;
    }

    static MainActivity startTraining(String item) {
        return training(item).get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static Camera camera(MainActivity activity) throws Exception {
        // The fields are read by name, so renaming recorderHelper, cameraProxy or mCamera breaks
        // these helpers.
        Object cameraProxy = field(field(activity, "recorderHelper"), "cameraProxy");
        return field(cameraProxy, "mCamera");
    }

    static ShadowMediaRecorder recorder(MainActivity activity) throws Exception {
        MediaRecorder recorder = field(field(activity, "recorderHelper"), "mediaRecorder");
        return shadowOf(recorder);
    }

    /** Idles the main looper in small steps until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The real sleep gives the detection thread time to run; after 400 rounds, 20 s of
        // sleeping, the final assert fails.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Idles the main looper in 100 ms steps, so that layout passes hold no countdown tick back. */
    static void idle(long seconds) {
        // Example: idle(11) is 110 steps of 100 ms.
        for (long step = 0; step < seconds * 10; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** An NV21 frame, 640x480, dark with a bright rectangle from (left, top) to (right, bottom). */
    static byte[] frame(int left, int top, int right, int bottom) {
        // 640*480 luma bytes plus half as many interleaved chroma bytes: 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            int x = i % 640;
            int y = i / 640;
            // Rows from 480 on are the chroma plane, set to 128, no colour; luma is 235 inside the
            // rectangle and 16 outside, with right and bottom exclusive.
            nv21[i] = (byte) (y >= 480 ? 128 : (x >= left && x < right && y >= top && y < bottom ? 235 : 16));
        }
        return nv21;
    }

    static JSONObject pose(MainActivity activity, byte[] frame) throws Exception {
        // Clearing params first makes waitFor see only the pose from this frame.
        activity.params.clear();
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        // The one callback buffer goes back to the camera, so frames keep coming.
        assertTrue(shadowOf(camera(activity)).getAddedCallbackBuffers().contains(frame));
        waitFor(() -> activity.params.containsKey("pose"));
        return new JSONObject((String) activity.params.get("pose"));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheItemFromTheHost() {
        MainActivity activity = startTraining(ITEM);
        // The action name fills both the notice panel and the doing panel.
        assertEquals("深蹲", text(activity, R.id.pre_action_name));
        assertEquals("深蹲", text(activity, R.id.action_name));
        assertEquals("2", text(activity, R.id.progress));
        assertEquals("3", text(activity, R.id.total));
        // Progress starts at 0 with the unit appended; the plan is actionPlanValue 10 with the
        // same unit.
        assertEquals("0次", text(activity, R.id.action_progress));
        assertEquals("10次", text(activity, R.id.plan_num));
    }

    @Test
    public void countdownsRunFifteenSecondsForResultTypeOneThenConfirmCloses() {
        // Frames wait for the clock, so the 1 ms preparation ticks keep pace with it.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = startTraining(ITEM);
        // The notice counts down from 5 and reads 3 after 1.5 s.
        assertEquals("5", text(activity, R.id.txt_start_count));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("3", text(activity, R.id.txt_start_count));
        // Five seconds in all end the notice and show the doing panel.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, visibility(activity, R.id.rl_notice));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_doing));
        assertEquals(View.GONE, visibility(activity, R.id.endCount));
        // The training timer starts with the doing panel.
        idle(11);
        // After 11 s of the 15 s timer the end countdown is showing; at 15 s it gives way to the
        // end panel.
        assertEquals(View.VISIBLE, visibility(activity, R.id.endCount));
        idle(4);
        assertEquals(View.GONE, visibility(activity, R.id.endCount));
        assertEquals(View.VISIBLE, visibility(activity, R.id.endLayout));
        // Confirm on the end panel closes the screen.
        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void malformedItemKeepsDefaultsAndTheTwentySecondTimer() {
        ShadowChoreographer.setPaused(true);
        MainActivity activity = startTraining("{not json");
        // With an unparsable item the defaults stay: progress 1 of 4 and a plan of 12 in the
        // default unit.
        assertEquals("1", text(activity, R.id.progress));
        assertEquals("4", text(activity, R.id.total));
        assertEquals("12个", text(activity, R.id.plan_num));
        // 5 s of notice plus the 20 s timer: at 20 s the end panel is still hidden, and by 25 s it
        // shows.
        idle(20);
        assertEquals(View.GONE, visibility(activity, R.id.endLayout));
        idle(5);
        assertEquals(View.VISIBLE, visibility(activity, R.id.endLayout));
    }

    @Test
    public void trainingStartOpensCameraRecordsAndTellsTheScript() throws Exception {
        List<Object> toUni = new ArrayList<>();
        // Messages from the screen to the script arrive on channel to_uni.
        MyEventManager.getMyEventManager().addListener(toUni::add, "to_uni");
        MainActivity activity = startTraining(ITEM);
        assertEquals(1, toUni.size());
        // Starting training sends exactly one message, with cmd start.
        assertEquals("start", new JSONObject((String) toUni.get(0)).getString("cmd"));
        // Camera index 0 was opened, is previewing and is recording.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        ShadowMediaRecorder recorder = recorder(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The video goes to the app's external files directory, named by digits with .mp4.
        assertTrue(recorder.getOutputPath().matches(activity.getExternalFilesDir(null).getAbsolutePath() + "/\\d+\\.mp4"));
        // Messages from the script come in on to_native, and the screen logs each under tag
        // PostMsg with the message at the end.
        MyEventManager.postMsg("{\"cmd\":\"stop\"}", "to_native");
        assertTrue(ShadowLog.getLogsForTag("PostMsg").get(0).msg.endsWith("{\"cmd\":\"stop\"}"));
    }

    @Test
    public void eachFrameBecomesAPoseAndAnOverlay() throws Exception {
        MainActivity activity = startTraining(ITEM);
        JSONObject pose = pose(activity, frame(200, 100, 300, 200));
        // The pose JSON carries the item id as taskId.
        assertEquals("t1", pose.getString("taskId"));
        JSONObject body = pose.getJSONObject("pose");
        // Camera 0 in portrait turns the 640x480 frame by 270 degrees.
        assertEquals("[480,640]", body.getJSONArray("frameSize").toString());
        // Columns 200 to 299 and rows 100 to 199 map by (x, y) to (y, 639 - x), giving x 100 to
        // 199 and y 340 to 439.
        assertEquals("[100,340,199,439]", body.getJSONArray("bbox").toString());
        JSONArray points = body.getJSONArray("points");
        // There are 27 points, each [x, y, confidence]; the first sits at the box top, y 340, with
        // confidence 1.
        assertEquals(27, points.length());
        assertEquals(340, points.getJSONArray(0).getDouble(1), 0.01);
        assertEquals(1, points.getJSONArray(0).getDouble(2), 0.01);

        ImageView preImg = activity.findViewById(R.id.preImg);
        // The overlay is set on preImg after detection, so it is awaited too.
        waitFor(() -> preImg.getDrawable() != null);
        Bitmap overlay = ((BitmapDrawable) preImg.getDrawable()).getBitmap();
        // The overlay matches the turned frame's 480 width, is transparent away from the body, and
        // red at (100, 390) on the box's left edge.
        assertEquals(480, overlay.getWidth());
        assertEquals(Color.TRANSPARENT, overlay.getPixel(10, 10));
        assertEquals(Color.RED, overlay.getPixel(100, 390));
    }

    @Test
    public void landscapeTurnsTheFrameByHalf() throws Exception {
        MainActivity activity = startTraining(ITEM);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Landscape is handed straight to onConfigurationChanged rather than through a real
        // rotation.
        activity.onConfigurationChanged(landscape);
        JSONObject body = pose(activity, frame(200, 100, 300, 200)).getJSONObject("pose");
        assertEquals("[640,480]", body.getJSONArray("frameSize").toString());
        // Turned by 180, (x, y) maps to (639 - x, 479 - y), so columns 200 to 299 become 340 to
        // 439 and rows 100 to 199 become 280 to 379.
        assertEquals("[340,280,439,379]", body.getJSONArray("bbox").toString());
    }

    @Test
    public void framesArrivingDuringDetectionAreDropped() throws Exception {
        MainActivity activity = startTraining(ITEM);
        shadowOf(camera(activity)).invokePreviewCallback(frame(200, 100, 300, 200));
        // The second frame is sent right after the first, while its detection is expected to be
        // still running.
        shadowOf(camera(activity)).invokePreviewCallback(frame(0, 0, 100, 100));
        // mExecutorService is read by name as the screen's detection executor.
        ExecutorService detection = field(activity, "mExecutorService");
        // Shutting down and awaiting the executor lets each accepted frame finish; a single cost
        // time log means only one frame was detected.
        detection.shutdown();
        assertTrue(detection.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals(1, ShadowLog.getLogsForTag("Pose").stream().filter(log -> log.msg.startsWith("cost time")).count());
    }

    @Test
    public void leavingWithoutRestReleasesCameraRecorderTimersAndListener() throws Exception {
        ActivityController<MainActivity> controller = training(ITEM);
        MainActivity activity = controller.get();
        Camera camera = camera(activity);
        ShadowMediaRecorder recorder = recorder(activity);
        // listening counts PostMsg logs while the screen is still registered; after destroy the
        // same post must log one fewer, so the screen's listener is gone.
        MyEventManager.postMsg("{}", "to_native");
        int listening = ShadowLog.getLogsForTag("PostMsg").size();
        ShadowLog.clear();
        // Leaving this way must release both the camera and the recorder.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        MyEventManager.postMsg("{}", "to_native");
        assertEquals(listening - 1, ShadowLog.getLogsForTag("PostMsg").size());
        // Thirty more seconds would outlast any countdown; the end panel stays hidden, so the
        // timers were stopped.
        idle(30);
        assertEquals(View.GONE, visibility(activity, R.id.endLayout));
    }
}
