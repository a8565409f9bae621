/*
 * Exercises the training screen's rest button and the app's upload path against a local
 * object-storage server that is started before each test and stopped after it. Some tests drive
 * MainActivity through the training helpers: they check that the camera is released and that the
 * recorded file lands in the bucket. Others call doUpload directly with an id and a token and wait
 * for the stored object. One test stops the server to check that a failed upload is enqueued
 * again, and one lists buckets through an OSS client. Uploads finish asynchronously, so each check
 * polls with waitFor.
 */
package com.raltavio.yk_gym_app;

import static com.raltavio.yk_gym_app.TrainingScreenTest.camera;
import static com.raltavio.yk_gym_app.TrainingScreenTest.recorder;
import static com.raltavio.yk_gym_app.TrainingScreenTest.startTraining;
import static com.raltavio.yk_gym_app.TrainingScreenTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.raltavio.unipose.Myapp;
import com.raltavio.unipose.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String BUCKET = "prod-relax-assets";
    private OssServer server;
    private File root;

    @Before
    public void startStorage() throws Exception {
        // Reuses the training test's camera setup before each upload test.
        new TrainingScreenTest().addCamera();
        // Each test gets a fresh, empty root, so a bucket folder exists only if that test stored
        // something.
        root = Files.createTempDirectory("oss").toFile();
        server = new OssServer(root);
    }

    @After
    public void stopStorage() {
        // Frees the fixed port so that the next test's setup can bind it again.
        server.stop();
    }

    @Test
    public void restStopsRecordingAndUploadsTheVideo() throws Exception {
        MainActivity activity = startTraining(TrainingScreenTest.ITEM);
        Camera camera = camera(activity);
        // Writes content into the recorder's output file so that the rest click has a video to
        // upload.
        File video = new File(recorder(activity).getOutputPath());
        byte[] bytes = "recorded video".getBytes();
        Files.write(video.toPath(), bytes);

        activity.findViewById(R.id.rest).performClick();
        assertTrue(shadowOf(camera).isReleased());
        // The first log line under this tag must report code 0.
        assertTrue(ShadowLog.getLogsForTag("Recoder").get(0).msg.startsWith("code = 0"));
        // The key is the exercise/ prefix, then the id t1, an underscore and the file name, the
        // same pattern by which id 42 and a.mp4 give exercise/42_a.mp4 below.
        File stored = server.object(BUCKET, "exercise/t1_" + video.getName());
        waitFor(stored::exists);
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void restWithoutAVideoUploadsNothing() throws Exception {
        startTraining(TrainingScreenTest.ITEM).findViewById(R.id.rest).performClick();
        // Waits until at least one upload work item tagged with UploadManager's class name exists
        // and all such items have succeeded; the isEmpty check stops an empty list from passing
        // allMatch.
        waitFor(() -> {
            List<WorkInfo> uploads = WorkManager.getInstance().getWorkInfosByTag(UploadManager.class.getName()).get();
            return !uploads.isEmpty() && uploads.stream().allMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED);
        });
        // The extra pause gives a late upload time to arrive before the bucket folder is checked
        // as absent.
        Thread.sleep(500);
        assertFalse(new File(root, BUCKET).exists());
    }

    @Test
    public void doUploadStoresTheFile() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Myapp.instance.doUpload(video.getAbsolutePath(), "42", "tok");
        // The id 42 and the file name a.mp4 give the key exercise/42_a.mp4.
        File stored = server.object(BUCKET, "exercise/42_a.mp4");
        waitFor(stored::exists);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void uploadThatFailsIsLeftForWorkManagerToRetry() throws Exception {
        // With the server stopped, the upload's request cannot succeed.
        server.stop();
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b.mp4");
        Files.write(video.toPath(), new byte[]{4, 5});
        Myapp.instance.doUpload(video.getAbsolutePath(), "43", "tok");
        WorkManager workManager = WorkManager.getInstance();
        // Passes once a work item has run exactly once and is enqueued again for a retry, rather
        // than failed.
        waitFor(() -> workManager.getWorkInfosByTag(UploadManager.class.getName()).get().stream()
                .anyMatch(work -> work.getRunAttemptCount() == 1 && work.getState() == WorkInfo.State.ENQUEUED));
        // Cancels the pending retry so that it cannot run during later tests.
        workManager.cancelAllWorkByTag(UploadManager.class.getName());
    }

    @Test
    public void getListLogsTheBuckets() throws Exception {
        // An empty bucket folder is enough to appear in the server's bucket list.
        new File(root, BUCKET).mkdirs();
        // The endpoint and token service addresses come from system properties set for the test
        // run.
        OSSClient client = new OSSClient(RuntimeEnvironment.getApplication(), System.getProperty("oss.endpoint"),
                new OSSAuthCredentialsProvider(System.getProperty("oss.stsServer")));
        UploadManager.getList(client);
        // The test waits for a log line naming the bucket and the server's fixed location, because
        // getList reports its result only through the log.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(
                "name: " + BUCKET + " location: " + OssServer.LOCATION)));
    }
}
