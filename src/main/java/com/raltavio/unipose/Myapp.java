/*
 * Application subclass that sets up shared libraries at startup and hands file uploads to
 * WorkManager. onCreate() stores the instance in a static field, creates the static queue, and
 * initialises xUtils, the crash handler and WorkManager. doUpload() depends on that last step,
 * because WorkManager.getInstance() needs WorkManager to be initialised first.
 */
package com.raltavio.unipose;

import android.util.Log;

import androidx.startup.AppInitializer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.application.DCloudApplication;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class Myapp extends DCloudApplication {

    public static  Myapp instance;
    public static WXSDKInstance mWXSDKInstance;

    public static Queue<String> queue;


    @Override
    public void onCreate() {
        super.onCreate();

        org.xutils.x.Ext.init(this);
        org.xutils.x.Ext.setDebug(true);
        instance = this;
        // A PriorityQueue hands out strings in natural (lexicographic) order, not in the order
        // they were added.
        queue = new PriorityQueue<>();
        CrashHandler.getInstance().init(this);
        // As WorkManager's startup provider does, where it has not run, so getInstance() works.
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
    }

    public void  doUpload (String filePath,String taskId,String token){
        Log.e("oss", "upload file ========" + filePath);
        // These three keys must match the ones UploadManager.doWork() reads back. A misspelt key
        // arrives there as null.
        Data data = new Data.Builder()
                .putString("filePath",filePath)
                .putString("taskId",taskId)
                .putString("token",token)
                .build();
        // The work starts no earlier than one second after enqueueing. WorkManager runs it in the
        // background, independent of the caller.
        OneTimeWorkRequest build = new OneTimeWorkRequest.Builder(UploadManager.class)
                .setInitialDelay(1000, TimeUnit.MILLISECONDS)
                .setInputData( data )
                .build();
        WorkManager workManager = WorkManager.getInstance( getApplicationContext() );
        workManager.enqueue( build );
    }

}
