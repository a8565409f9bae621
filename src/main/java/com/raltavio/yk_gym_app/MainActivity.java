/*
 * Runs one timed exercise session. It reads the exercise from the launching intent and shows a
 * five-second get-ready countdown, then a training countdown. Meanwhile CameraMediaRecorderHelper
 * records a video file and passes each preview frame to onData. Frames go through detect on a
 * single-thread executor, where PoseSDK fills the shared poseBean, a JSON pose message is built
 * into params, and the main thread draws the bounding box onto preImg. The rest button calls stop,
 * which ends recording and enqueues an UploadManager work request. In onCreate, getData must run
 * first because initView shows its fields and init uses actionResultType to pick the training
 * length.
 */
package com.raltavio.yk_gym_app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.raltavio.posesdk.KeyPoint;
import com.raltavio.posesdk.PoseBean;
import com.raltavio.posesdk.PoseSDK;
import com.raltavio.posesdk.camera2.CameraMediaRecorderHelper;
import com.raltavio.posesdk.camera2.PreDataCallback;
import com.raltavio.posesdk.cameraview.BitmapUtil;
import com.raltavio.unipose.TrainInteface;
import com.raltavio.unipose.UploadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PreDataCallback, TrainInteface {

    private TextView txt_start_count;

    private RelativeLayout rl_notice;
    private RelativeLayout rl_doing;
    private TextView action_name;
    TextView pre_action_name;
    TextView action_progress;
    TextView progress;
    TextView total;
    TextView plan_num;
    TextView confirm;
    TextView endCount;
    LinearLayout endLayout;
    TextView endType;
    ImageView rest;
    /**
     * Shared between threads: detect fills it on the executor thread, and runnables posted to the
     * main thread read it and clear its keyPoints.
     */
    private PoseBean poseBean = new PoseBean();
    /**
     * Replaced by startTraning with a timestamped file from getVideoFilePath before the recorder
     * helper is built.
     */
    private String videoPath = "/sdcard/test_123.mp4";

    private PoseSDK poseSDK = new PoseSDK();
    private TextureView textureView;
    /**
     * Read in detect to choose the frame rotation: 0 rotates by 270 in portrait and 180 in
     * landscape, any other id by 90 in portrait and not at all in landscape.
     */
    private int cameraID = 0;
    /**
     * Updated by onConfigurationChanged on the main thread and read on the executor thread when a
     * frame is rotated.
     */
    private int Orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Gates onData, so frames are used only between startTraning and stop; it also makes the
     * teardown in stop and onDestroy run at most once.
     */
    private boolean isRunning = false;
    /**
     * These defaults remain only for fields that getData fails to parse; any field parsed before a
     * failure keeps its parsed value.
     */
    int itemIndex = 1;
    int groupItemCount = 4;
    int actionResultType = 2;
    String actionResultUnit = "个";
    int actionPlanValue = 12;
    int status;
    int count = 0;
    private CameraMediaRecorderHelper recorderHelper;
    private FrameLayout main_layout;
    private ImageView preImg;
    String actionName;
    /**
     * This same size is given to the recorder helper and used to decode each NV21 frame in detect.
     */
    int width = 640;
    int height = 480;
    /**
     * Together with excuting, this keeps at most one frame in detection at a time.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile because detect sets it on the camera callback thread and the posted overlay
     * runnable clears it on the main thread.
     */
    volatile boolean excuting = false;
    /**
     * num counts frames within the current second, and fps takes that count when a second has
     * passed.
     */
    int num = 0;
    long stime = 0;
    int fps = 0;
    private String token;
    private String taskId;
    private Bitmap bitmap = null;
    CountDownTimer startCount;
    CountDownTimer finishCount;
    private MyListener toNative;

    /**
     * Result of initPose. Detection runs only when it is 0, and it stays -1 until startTraning
     * runs.
     */
    int ret = -1;
    // 上传参数
    Map<String, Object> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getData();
        initView();
        init();

        startTraning();
    }

    private void getData() {
        // A missing or malformed item makes the JSONObject constructor throw; the catch below then
        // leaves every field at its default.
        String item = getIntent().getStringExtra("item");
        Log.e("MainActivity", "traing item  =====" + item);
        token = getIntent().getStringExtra("token");
        Log.e("MainActivity", "traing token  =====" + (token == null ? "null" : "***"));

        // getString and getInt throw on a missing key, so parsing stops at the first absent field
        // and later fields keep their defaults.
        try {
            JSONObject jsonObject = new JSONObject(item);
            taskId = jsonObject.getString("id");
            actionName = jsonObject.getString("actionName");
            actionResultUnit = jsonObject.getString("actionResultUnit");
            itemIndex = jsonObject.getInt("itemIndex");
            groupItemCount = jsonObject.getInt("groupItemCount");
            actionResultType = jsonObject.getInt("actionResultType");
            actionPlanValue = jsonObject.getInt("actionPlanValue");
            status = jsonObject.getInt("status");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initView() {
        textureView = findViewById(R.id.surface_camera2);
        main_layout = findViewById(R.id.main_layout);
        preImg = findViewById(R.id.preImg);
        rl_notice = findViewById(R.id.rl_notice);
        txt_start_count = findViewById(R.id.txt_start_count);
        rl_doing = findViewById(R.id.rl_doing);
        action_name = findViewById(R.id.action_name);
        pre_action_name = findViewById(R.id.pre_action_name);
        action_progress = findViewById(R.id.action_progress);
        progress = findViewById(R.id.progress);
        total = findViewById(R.id.total);
        plan_num = findViewById(R.id.plan_num);
        endCount = findViewById(R.id.endCount);
        endLayout = findViewById(R.id.endLayout);
        endType = findViewById(R.id.endType);
        confirm = findViewById(R.id.confirm);
        rest = findViewById(R.id.rest);
        pre_action_name.setText(actionName);
        action_name.setText(actionName);
        // Counters are shown as numbers and amounts get the unit appended; with count 0 the
        // progress reads "0" followed by actionResultUnit.
        progress.setText(itemIndex + "");
        total.setText(groupItemCount + "");
        action_progress.setText(count + actionResultUnit);
        plan_num.setText(actionPlanValue + actionResultUnit);

        // Only closes the activity. onDestroy then releases the camera without uploading.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Ends recording and queues the upload through stop, then switches straight to the
        // training panel.
        rest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop();
                rl_notice.setVisibility(View.GONE);
                rl_doing.setVisibility(View.VISIBLE);
                rl_doing.setBackgroundResource(R.mipmap.doing_bg);
            }
        });
    }

    /**
     * 开始训练
     */
    private void startTraning() {
        videoPath = getVideoFilePath(this);
        // The activity is passed both as the context and as the PreDataCallback that receives
        // frames in onData and recorder results in onFinish.
        recorderHelper = new CameraMediaRecorderHelper(this, textureView, cameraID, width, height, videoPath, this);
        // Loads the pose model from assets. Any non-zero result disables detection in detect, but
        // the overlay is still drawn.
        ret = poseSDK.initPose(getAssets());
        Log.e("MainActivity", "poseSDK Init ret=" + ret);
        //发送给uniapp 开始训练
        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "start");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tells the other side over the "to_uni" channel that training has started, before the
        // camera is opened.
        MyEventManager.postMsg(object.toString(), "to_uni");
        //打开摄像头 和录制
        recorderHelper.openCamera();
        // Set only after openCamera returns, so onData ignores any frame delivered before this
        // point.
        isRunning = true;
        // The listener is kept in toNative so that onDestroy can remove the same instance.
        MyEventManager.getMyEventManager().addListener(toNative = new MyListener() {
            @Override
            public void onChange(Object myEvent) {
                Log.e("PostMsg", "测试互传 收到uniapp消息 data" + myEvent);
            }
        }, "to_native");
    }



    private void init() {
        //准备倒计时
        startCount = new CountDownTimer(5000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                txt_start_count.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                cancel();
                rl_notice.setVisibility(View.GONE);
                rl_doing.setVisibility(View.VISIBLE);
                rl_doing.setBackgroundResource(R.mipmap.doing_bg);
                // finishCount is assigned later in init, but this runs only after five seconds, by
                // which time the field is set.
                finishCount.start();
            }
        }.start();


        //训练倒计时：actionResultType 为 1 时 15 秒，否则 20 秒
        int countDown = 20;
        // Type 1 gets a 15-second session; any other type gets 20 seconds.
        if (actionResultType == 1) {
            countDown = 15;
        }
         finishCount = new CountDownTimer(countDown * 1000, 1000) {

            @Override
            public void onTick(long l) {
                // Whole seconds left decide the warning: 5900 ms gives 5 and shows endCount, while
                // 6100 ms gives 6 and hides it.
                if (l / 1000 <= 5) {
                    endCount.setVisibility(View.VISIBLE);
                    rl_doing.setBackgroundResource(R.mipmap.bg);
                } else {
                    endCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                endCount.setVisibility(View.GONE);
                // Reveals the end panel, whose confirm button closes the activity.
                endLayout.setVisibility(View.VISIBLE);
            }
        };

    }


    private String getVideoFilePath(Context context) {
        final File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when that storage is unavailable, and then only a bare
        // "<millis>.mp4" name is used.
        return (dir == null ? "" : (dir.getAbsolutePath() + "/"))
                + System.currentTimeMillis() + ".mp4";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored for detect, which picks the rotation for later frames from it.
        Orientation = newConfig.orientation;
        Log.e("onConfigurationChanged", "orientation = " + Orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 停止录制
     * 上传文件到oss
     */
    public void stop() {
        Log.e("PosePusher", "stop = ");
        // The guard means a second press of rest, or an onDestroy after stop, does not stop or
        // upload again.
        if (!isRunning) {
            return;
        }
        isRunning = false;
        recorderHelper.stopRecordingVideo();
        recorderHelper.releaseCamera();

        // Lets the detection already queued finish but rejects new tasks; onData has already
        // stopped feeding frames because isRunning is false.
        mExecutorService.shutdown();
        Log.e("oss", "upload file ========" + videoPath);
        // These keys are the only inputs given to UploadManager for this session's video.
        Data data = new Data.Builder()
                .putString("filePath", videoPath)
                .putString("taskId", taskId)
                .putString("token", token)
                .build();
        // The work starts one second after it is enqueued and runs under WorkManager, so it can
        // outlive this activity.
        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadManager.class)
                .setInitialDelay(1000, TimeUnit.MILLISECONDS)
                .setInputData(data).build();
        WorkManager workManager = WorkManager.getInstance();
        workManager.enqueue(workRequest);

    }


    @Override
    public void onData(byte[] bytes) {
        // Frames that arrive after stop, or before startTraning sets isRunning, are dropped here.
        if (isRunning) {
            detect(bytes, width, height);
        }
    }

    /**
     * Recorder results are only logged and do not change the session state.
     */
    @Override
    public void onFinish(int code, String msg) {
        Log.e("Recoder", "code = " + code + "  , msg = " + msg);

    }


    /**
     * Frames are processed one at a time on the single-thread executor, never on the camera
     * callback thread. A frame that arrives while one is still in hand is dropped.
     */
    private void detect(final byte[] bytes, final int width, final int height) {
        // A frame that arrives while the previous one is still being processed or drawn is skipped
        // rather than queued.
        if (excuting) {
            return;
        }
        excuting = true;
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Each NV21 preview frame is decoded to a Bitmap and then rotated according to
                // cameraID and Orientation.
                Bitmap mRotateBitmap = BitmapUtil.nv21ToBitmap(MainActivity.this, bytes, width, height);
                if (cameraID == 0) {
                    if (Orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bitmap = BitmapUtil.rotateBitmap(mRotateBitmap, 270);
                    } else {
                        bitmap = BitmapUtil.rotateBitmap(mRotateBitmap, 180);
                    }
                } else {
                    if (Orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bitmap = BitmapUtil.rotateBitmap(mRotateBitmap, 90);
                    } else {
                        bitmap = mRotateBitmap;
                    }
                }
                BitmapUtil.recycleBitmap(mRotateBitmap);

                // Pose detection and message building are skipped when initPose failed, but the
                // overlay below still runs.
                if (ret == 0) {
                    long time = System.currentTimeMillis();
                    poseSDK.DetectPose(bitmap, poseBean, true);
                    Log.e("Pose", "cost time = " + (System.currentTimeMillis() - time));
                    // Once more than 1000 ms have passed since stime, the last count is logged,
                    // fps takes num and the window restarts; otherwise num grows by one.
                    if (System.currentTimeMillis() - stime > 1000) {
                        stime = System.currentTimeMillis();
                        Log.e("Pose", "FPS " + fps);
                        preImg.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        fps = num;
                        num = 0;

                    } else {
                        num++;
                    }
                    //构造pose
                    try {
                        // Builds
                        // {"pose":{"points":[[x,y,prob],...],"bbox":[x1,y1,x2,y2],"frameSize":[w,h]},"taskId":...,"ts":time},
                        // where ts is the time taken just before DetectPose.
                        JSONObject object = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        JSONArray bboxArray = new JSONArray();
                        JSONArray frameSize = new JSONArray();
                        frameSize.put(bitmap.getWidth());
                        frameSize.put(bitmap.getHeight());
                        bboxArray.put(poseBean.x1);
                        bboxArray.put(poseBean.y1);
                        bboxArray.put(poseBean.x2);
                        bboxArray.put(poseBean.y2);
                        for (KeyPoint keyPoint : poseBean.keyPoints) {
                            JSONArray _res = new JSONArray();
                            _res.put(keyPoint.x);
                            _res.put(keyPoint.y);
                            _res.put(keyPoint.prob);
                            jsonArray.put(_res);
                        }
                        JSONObject _poses = new JSONObject();
                        _poses.put("points", jsonArray);
                        _poses.put("bbox", bboxArray);
                        _poses.put("frameSize", frameSize);
                        object.put("pose", _poses);
                        object.put("taskId", taskId);
                        object.put("ts", time);


                        // Overwritten on every frame, so params holds only the latest pose string.
                        params.clear();
                        params.put("pose", object.toString());

                        textureView.post(new Runnable() {
                            @Override
                            public void run() {

                                poseBean.keyPoints.clear();
                            }

                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("Pose", "poseBean  prob = " + poseBean.toString());
                }

                // Draws a 3-pixel red box from poseBean onto a transparent bitmap the size of the
                // rotated frame, then shows it in preImg.
                preImg.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap rgba = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        rgba.eraseColor(Color.TRANSPARENT);
                        Canvas canvas = new Canvas(rgba);
                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3);
                        paint.setColor(Color.RED);
                        canvas.drawRect(poseBean.x1, poseBean.y1, poseBean.x2, poseBean.y2, paint);
                        poseBean.keyPoints.clear();
                        preImg.setImageBitmap(rgba);
                        // Reset only after this frame's posted work has run on the main thread, so
                        // the next frame cannot change bitmap or poseBean while they are read here.
                        excuting = false;
                    }
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without rest: recording ends and the camera is let go as in stop(), but nothing
        // is uploaded.
        if (isRunning) {
            isRunning = false;
            recorderHelper.stopRecordingVideo();
            recorderHelper.releaseCamera();
            mExecutorService.shutdown();
        }
        // Stops both timers so that neither can touch views or start the other after the activity
        // is gone.
        startCount.cancel();
        finishCount.cancel();
        // Unregisters the listener added in startTraning so the event manager no longer refers to
        // this activity.
        MyEventManager.getMyEventManager().removeListener(toNative, "to_native");
    }



    /**
     * Messages arriving through TrainInteface are only logged.
     */
    @Override
    public void handlerMessage(String msg) {
        Log.d("Training", "msg =============== " + msg);

    }
}
